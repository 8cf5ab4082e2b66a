/*
 * Copies TrackInfo for an AudioItem into the Audio223741 screen's track info fields, with blanks
 * when none arrived, then opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class AudioInfoCallback implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending request cleared before any field changes.
        this.activity.removeDialog(3);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year empty, giving the same fields as
        // AudioFallbackRunnable.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always empty here; the description comes from the AudioItem.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // As in the screen's showTrackInfo: the request is cleared, the dialog opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true; 
        this.activity.showDialog(2); 
    }

    final Audio223741 activity;
    final AudioItem audioItem;

    AudioInfoCallback(Audio223741 activity, final com.mivorio.dev679836.app703262.AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
