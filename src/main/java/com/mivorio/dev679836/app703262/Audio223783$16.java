package com.mivorio.dev679836.app703262;

/**
 * Download listener bound to one audio item.
 */
final class Audio223783$16 implements Downloader.DownloadListener {
    final /* synthetic */ Audio223783 this$0;
    final /* synthetic */ AudioItem val$aid;

    Audio223783$16(Audio223783 this$0, AudioItem val$aid) {
        this.this$0 = this$0;
        this.val$aid = val$aid;
    }

    @Override
    public final void onDownloaded(TrackInfo2 result) {
        Audio223783.access$3300(this.this$0, this.val$aid, result);
    }

    @Override
    public final void onError(String str, int i) {
        switch (i) {
            // Only codes -3 and -1 store the message as lastErrorText. Every other code is
            // ignored.
            case -3:
            case -1:
                this.this$0.lastErrorText = str;
                return;
            default:
                return;
        }
    }
}
