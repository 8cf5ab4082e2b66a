/*
 * Resets the activity's track-info fields to the item's title and URI with empty metadata, then
 * shows the info dialog.
 */
package com.mivorio.dev679836.app703262;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio223758 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio223758 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clears dialog 3 and any pending request and loader before the fields are overwritten.
        activity.removeDialog(3);
        Audio223758.cancelTrackInfoRequest(activity);
        Audio223758.releaseTrackInfoLoader(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoGenre = "";
        activity.trackInfoUrl = item.uri;
        Audio223758.prepareTrackInfoDialog(activity);
        // Marked available only after the dialog is prepared, just before showing it.
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
