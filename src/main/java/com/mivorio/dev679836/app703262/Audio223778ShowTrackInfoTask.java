/*
 * Fills the owner's track info from the AudioItem alone, with artist, album, genre and comment
 * left empty. It then marks the info loaded and replaces dialog 3 with dialog 2. Unlike the
 * listener, it resets the track-info state before the fields are set.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Audio223778         owner;
    final AudioItem audioItem;
    
    TrackInfoFallbackRunnable(Audio223778 owner, AudioItem audio) {
		this.owner = owner;
		audioItem = audio;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.resetTrackInfoState();

        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
