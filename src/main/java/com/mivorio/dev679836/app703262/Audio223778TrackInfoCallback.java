/*
 * Fills the owner's track info from the delivered TrackInfo, or leaves artist, album and genre
 * empty when it is null, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio223778         owner;
    final AudioItem audioItem;
    
    TrackInfoLoadedListener(Audio223778 owner, AudioItem audio) {
        this.owner = owner;
        audioItem = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackData) {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.trackTitle = audioItem.title;

        // Title and description always come from the AudioItem; only artist, album and genre come
        // from trackData.
        if (trackData != null) {
            owner.trackArtist = trackData.artist;
            owner.trackAlbum = trackData.album;
            owner.trackGenre = trackData.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.trackInfoLoaded = true;

        // Called after the views are updated and trackInfoLoaded is set, which is the reverse of
        // the fallback runnable's order.
        owner.resetTrackInfoState();

        owner.showDialog(2);
    }
}
