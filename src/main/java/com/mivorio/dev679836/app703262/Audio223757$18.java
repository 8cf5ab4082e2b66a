package com.mivorio.dev679836.app703262;

/**
 * Shows dialog 2 with only the item's title and description; all other track-info fields are
 * cleared.
 */
final class Audio223757$18 implements Runnable {
	  final Audio223757 audio;
	  final AudioItem item;

	  Audio223757$18(Audio223757 audio,AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    audio.removeDialog(3);

	    // access$5500 runs here before showingTrackInfo is set to true.
	    Audio223757.access$5300(audio);
	    Audio223757.access$5500(audio);
	    audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    Audio223757.access$5100(audio);
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	  }
	}
