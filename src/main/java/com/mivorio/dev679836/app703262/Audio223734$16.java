package com.mivorio.dev679836.app703262;

/**
 * Download callback for one audio item. Successful results are handed to access$3300.
 */
final class Audio223734$16 implements Downloader.DownloadListener {
    final Audio223734 activity;
    final AudioItem item;
    Audio223734$16(Audio223734 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio223734.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        switch(error) {
            // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is
            // ignored.
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
            default:
        }
    }
}
