package com.mivorio.dev679836.app703262;

/**
 * Track info callback for one item. It closes dialog 3, fills the track fields, marks info as
 * loaded, and shows dialog 2.
 */
final class Audio223783$17 implements TrackInfoListener {
    final /* synthetic */ Audio223783 this$0;
    final /* synthetic */ AudioItem val$aid;

    Audio223783$17(Audio223783 this$0, AudioItem val$aid) {
        this.this$0 = this$0;
        this.val$aid = val$aid;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio223783.access$5300(this.this$0);
        this.this$0.audioTitle = this.val$aid.title;
        // A null trackInfo blanks artist, album and genre, so values from a previous item are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        // Notes are always cleared because track info never supplies them.
        this.this$0.trackNotes = "";
        this.this$0.trackUrl = this.val$aid.uri;
        Audio223783.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        Audio223783.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
