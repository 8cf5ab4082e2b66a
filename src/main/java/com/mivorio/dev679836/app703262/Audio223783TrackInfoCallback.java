/*
 * Shows fetched tags for an item in dialog 2: the title and url come from the item, artist, album
 * and genre from the TrackInfo, and the notes stay blank as for a file.
 */
package com.mivorio.dev679836.app703262;

final class Audio223783TrackInfoCallback implements TrackInfoListener {
    final Audio223783 activity;
    final AudioItem item;

    Audio223783TrackInfoCallback(Audio223783 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio223783.clearTrackInfo(this.activity);
        this.activity.audioTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with blank tags.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackNotes = "";
        this.activity.trackUrl = this.item.uri;
        Audio223783.updateTrackInfoViews(this.activity);
        // Must precede showDialog(2); onPrepareDialog fills the rows only while it is true.
        this.activity.infoLoaded = true;
        Audio223783.stopRefreshProgress(this.activity);
        this.activity.showDialog(2);
    }
}
