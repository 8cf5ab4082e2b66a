package com.mivorio.dev679836.app703262;

/**
 * Fallback with the same outcome as a null track info: only the title and url are kept, then
 * dialog 2 is shown.
 */
final class Audio223783$18 implements Runnable {
    final /* synthetic */ Audio223783 this$0;
    final /* synthetic */ AudioItem val$aid;

    Audio223783$18(Audio223783 this$0, AudioItem val$aid) {
        this.this$0 = this$0;
        this.val$aid = val$aid;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio223783.access$5300(this.this$0);
        // Unlike Audio223783$17, access$5500 runs here before the fields are filled.
        Audio223783.access$5500(this.this$0);
        this.this$0.audioTitle = this.val$aid.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackNotes = "";
        this.this$0.trackUrl = this.val$aid.uri;
        Audio223783.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
