package com.mivorio.dev679836.app703262;

/**
 * Same effect as Audio223745TrackInfoCallback with null track info. Title, artist, album and comment are all
 * cleared.
 */
final class Audio223745ShowTrackInfoTask implements Runnable {
	final Audio223745 audio;
	final AudioItem item;
	
	Audio223745ShowTrackInfoTask(Audio223745 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Removes the dialog with ID 3 before showing the dialog with ID 2.
		audio.removeDialog(3);
    	audio.dismissProgressDialog();
    	audio.updateNowPlayingDescription();
    	audio.nowPlayingItemName = item.title;
    	audio.nowPlayingTitle = "";
    	audio.nowPlayingArtist = "";
    	audio.nowPlayingAlbum = "";
    	audio.nowPlayingComment = "";
    	audio.nowPlayingDescription = item.description;
    	audio.updateNowPlayingWidget();
    	audio.controlsVisible = true;
    	audio.showDialog(2);
    }
}
