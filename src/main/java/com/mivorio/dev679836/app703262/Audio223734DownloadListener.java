/*
 * Listener bound to one Audio223734 item. Besides passing results on, it records the html of some
 * failed requests in the screen's lastBadHtml.
 */
package com.mivorio.dev679836.app703262;

/**
 * Download callback for one audio item. Successful results are handed to handleDownloadedTrackInfo.
 */
final class Audio223734DownloadListener implements Downloader.DownloadListener {
    final Audio223734 activity;
    final AudioItem item;
    Audio223734DownloadListener(Audio223734 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio223734.handleDownloadedTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // -3 falls through to -1, so both store the html; any other code, such as -2, keeps the
        // earlier value.
        switch(error) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
            default:
        }
    }
}
