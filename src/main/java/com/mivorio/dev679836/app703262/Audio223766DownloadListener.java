/*
 * Passes a downloader's callbacks for one audio item to the activity: track info is handed to
 * showTrackInfo together with the item, and HTML results are stored on the activity only for two
 * status codes.
 */
package com.mivorio.dev679836.app703262;

final class Audio223766DownloadListener implements Downloader.DownloadListener {
    final Audio223766 activity;
    final AudioItem item;
    
    Audio223766DownloadListener(Audio223766 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public void onHtmlResult(String html, int status) {
        // Keep the html only for these two result codes
        switch (status) {
            case -3:
            case -1:
                // A later result with either code overwrites the stored html; any other code
                // leaves lastBadHtml as it was.
                activity.lastBadHtml = html;
                break;
            default:
                return;
        }
    }
}
