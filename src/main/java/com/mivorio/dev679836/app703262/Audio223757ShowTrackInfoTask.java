/*
 * Opens dialog 2 for an item without tag data. After dialog 3 is removed and the lookup is
 * cleared, title and description come from the item, and artist, album, year and shoutcast are
 * blanked.
 */
package com.mivorio.dev679836.app703262;

final class Audio223757ShowTrackInfoTask implements Runnable {
	  final Audio223757 audio;
	  final AudioItem item;

	  Audio223757ShowTrackInfoTask(Audio223757 audio,AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    audio.removeDialog(3);

	    // stopRefreshProgress runs here before showingTrackInfo is set to true.
	    Audio223757.clearTrackInfo(audio);
	    Audio223757.stopRefreshProgress(audio);
	    audio.trackInfoTitle = item.title;
	    // Blank strings, not null, stand in for every field that no tag lookup filled.
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    // The views are refreshed only after every field is set.
	    Audio223757.updateTrackInfoViews(audio);
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	  }
	}
