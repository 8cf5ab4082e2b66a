/*
 * Passes downloaded track info to the activity and keeps selected error messages on it.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio223758 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio223758 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        // Hands the item and its downloaded result to the activity's static handler.
        Audio223758.handleDownloadedTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two codes keep the message for later display.
        if (code != -3 && code != -1) {
            return;
        }
        // The stored message replaces any earlier one.
        activity.trackInfoErrorMessage = message;
    }
}
