/*
 * TrackInfoCallback for one Audio223734 item. On load it removes progress dialog 3 and writes the
 * item's title and description plus the tags' artist, album and year into the screen's fields. It
 * then blanks the status field and opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class Audio223734TrackInfoCallback implements TrackInfoCallback {
    final Audio223734 activity;
    final AudioItem item;
    Audio223734TrackInfoCallback(Audio223734 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio223734.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, so the dialog shows only the item's
        // title and description.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio223734.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio223734.stopRefreshProgress(this.activity);
        this.activity.showDialog(2);
    }
}
