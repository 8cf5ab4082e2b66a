/*
 * Passes a downloaded TrackInfo2 to Audio223763.handleDownloadedTrackInfo, which clears the
 * current task and item and posts the stream-status display to the handler. Errors with code -1 or
 * -3 store the url in downloadErrorUrl.
 */
package com.mivorio.dev679836.app703262;

final class Audio223763DownloadListener
        implements Downloader.DownloadListener
{
    Audio223763DownloadListener(Audio223763 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackMetadata)
    {
        Audio223763.handleDownloadedTrackInfo(audio, item, trackMetadata);
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        switch (statusCode)
        {
            case -1 :
            case -3 :
                audio.downloadErrorUrl = url;
                break;

            // Code -2 is named, but it does the same as any other code: nothing is stored.
            case -2 :
            default:
                break;
        }
    }

    private final Audio223763 audio;
    private final AudioItem item;
}
