/*
 * Fills Audio223745's now-playing fields for one item from a TrackInfo result, updates the
 * now-playing widget and description, and then opens dialog 2. The title and description always
 * come from the item, and the comment is always blank.
 */
package com.mivorio.dev679836.app703262;

final class Audio223745TrackInfoCallback implements TrackInfoListener {
	final Audio223745 audio;
	final AudioItem item;

	Audio223745TrackInfoCallback(Audio223745 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed and the progress dialog is dismissed before any field is set.
    	audio.removeDialog(3);
    	audio.dismissProgressDialog();
    	audio.nowPlayingItemName = item.title;
    	
    	// A null result leaves title, artist and album as empty strings, not null.
    	if (trackInfo != null) {
    		audio.nowPlayingTitle = trackInfo.title;
    		audio.nowPlayingArtist = trackInfo.artist;
    		audio.nowPlayingAlbum = trackInfo.album;
    	}
    	else {
    		audio.nowPlayingTitle = "";
    		audio.nowPlayingArtist = "";
    		audio.nowPlayingAlbum = "";
    	}
    	
    	audio.nowPlayingComment = "";
    	audio.nowPlayingDescription = item.description;
    	audio.updateNowPlayingWidget();
    	
    	// The controls are marked visible before the description is refreshed and dialog 2 is
    	// opened.
    	audio.controlsVisible = true;
    	
    	audio.updateNowPlayingDescription();
    	audio.showDialog(2);
    }
}
