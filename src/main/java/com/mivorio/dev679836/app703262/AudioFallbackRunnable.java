/*
 * Fills the Audio223741 screen's track info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast blank, then opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class AudioFallbackRunnable implements Runnable {

    /**
     * Produces the same result as AudioInfoCallback when no track info is available.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed and the pending request cleared before the fields are set.
        this.activity.removeDialog(3);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    final Audio223741 activity;
    final AudioItem audioItem;

    AudioFallbackRunnable(Audio223741 activity, final com.mivorio.dev679836.app703262.AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
