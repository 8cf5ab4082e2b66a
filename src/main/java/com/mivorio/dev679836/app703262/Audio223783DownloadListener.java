/*
 * Hands a fetched stream status to Audio223783.handleDownloadedTrackInfo, which drops the running
 * fetch at once and posts the dialog 2 update to the owner's handler.
 */
package com.mivorio.dev679836.app703262;

final class Audio223783DownloadListener implements Downloader.DownloadListener {
    final Audio223783 activity;
    final AudioItem item;

    Audio223783DownloadListener(Audio223783 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 result) {
        Audio223783.handleDownloadedTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -3 and -1 keep the failed text for lastFailedUrl; any other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.activity.lastErrorText = str;
                return;
            default:
                return;
        }
    }
}
