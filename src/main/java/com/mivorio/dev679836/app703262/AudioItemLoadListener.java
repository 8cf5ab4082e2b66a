package com.mivorio.dev679836.app703262;

/**
 * Passes metadata results for one audio item back to the activity.
 */
final class AudioItemLoadListener implements MetadataTask.DownloadListener {

    @Override
    public final void onDownloaded(TrackInfo2 info2) {
        this.activity.showTrackInfo(audioItem, info2);
    }

    @Override
    public final void onError(String htmlOutput, int metaTitleStreamingError) {
        final int errorNum = -3;
        final int errorNum1 = -1;
        // Only these two error codes keep the stream URL as the last bad one; all other errors are ignored.
        if ((metaTitleStreamingError == errorNum) || (metaTitleStreamingError == errorNum1)) {
            this.activity.lastBadUrl = htmlOutput;
        }
    }

    final Audio223741 activity;
    final AudioItem audioItem;

    AudioItemLoadListener(Audio223741 activity,final com.mivorio.dev679836.app703262.AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
