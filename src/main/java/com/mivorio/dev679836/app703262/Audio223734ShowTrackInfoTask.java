/*
 * Runnable that shows an Audio223734 item without tags. Once the progress dialog and the pending
 * info are cleared, the fields get the item's title and description, the others are blanked, and
 * dialog 2 opens.
 */
package com.mivorio.dev679836.app703262;

final class Audio223734ShowTrackInfoTask implements Runnable {
    final Audio223734 activity;
    final AudioItem item;
    Audio223734ShowTrackInfoTask(Audio223734 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio223734.clearTrackInfo(this.activity);
        Audio223734.stopRefreshProgress(this.activity);
        // All six fields are rewritten, so nothing of a previously shown track remains.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio223734.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
