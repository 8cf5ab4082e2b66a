/*
 * Fills the activity's track info fields from a TrackInfo result and shows the track info dialog.
 * Title and description always come from the item, and artist, album and year come from the result
 * when there is one.
 */
package com.mivorio.dev679836.app703262;

final class Audio223766TrackInfoCallback implements TrackInfoCallback {
    final Audio223766 activity;
    final AudioItem item;
    
    Audio223766TrackInfoCallback(Audio223766 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the track info progress, dialog 2 the track info
        activity.removeDialog(3);
        activity.stopTrackInfoProgress();
        activity.clearTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing just the item's title and description with
        // empty artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
