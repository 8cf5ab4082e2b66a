/*
 * Fills the activity's track-info fields from a loaded TrackInfo and the item, then shows the info
 * dialog.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio223758 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio223758 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio223758.cancelTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        // A null result leaves album, artist and year as empty strings.
        if (trackinfo != null) {
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        // Genre is always cleared, whatever the result holds.
        activity.trackInfoGenre = "";
        activity.trackInfoUrl = item.uri;
        Audio223758.prepareTrackInfoDialog(activity);
        activity.trackInfoAvailable = true;
        // The loader is released only after the dialog is prepared, right before it is shown.
        Audio223758.releaseTrackInfoLoader(activity);
        activity.showDialog(2);
    }
}
