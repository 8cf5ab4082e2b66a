/*
 * Shows dialog 2 for an item alone: progress dialog 3 is removed, the finished fetch dropped, the
 * title and url taken from the item, and every tag and the notes left blank.
 */
package com.mivorio.dev679836.app703262;

final class Audio223783ShowTrackInfoTask implements Runnable {
    final Audio223783 activity;
    final AudioItem item;

    Audio223783ShowTrackInfoTask(Audio223783 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio223783.clearTrackInfo(this.activity);
        // Unlike Audio223783TrackInfoCallback, stopRefreshProgress runs here before the fields are filled.
        Audio223783.stopRefreshProgress(this.activity);
        this.activity.audioTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackNotes = "";
        this.activity.trackUrl = this.item.uri;
        Audio223783.updateTrackInfoViews(this.activity);
        // Set before showDialog(2) because onPrepareDialog only fills the rows while infoLoaded is
        // true.
        this.activity.infoLoaded = true;
        this.activity.showDialog(2);
    }
}
