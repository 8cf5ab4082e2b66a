/*
 * Fills Audio223757's track-info fields from a TrackInfo result for one item, refreshes the views
 * and opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class Audio223757TrackInfoCallback implements TrackInfoCallback {
	  final Audio223757 audio;
	  final AudioItem item;

	  Audio223757TrackInfoCallback(Audio223757 audio,AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfo(TrackInfo result) {
	    audio.removeDialog(3);

	    Audio223757.clearTrackInfo(audio);
	    audio.trackInfoTitle = item.title;

	    // Artist, album and year come from the result; a null result blanks them.
	    if (result != null) {
	      audio.trackInfoArtist = result.artist;
	      audio.trackInfoAlbum = result.album;
	      audio.trackInfoYear = result.year;
	    } else {
	      audio.trackInfoArtist = "";
	      audio.trackInfoAlbum = "";
	      audio.trackInfoYear = "";
	    }
	    // The shoutcast field is always blank for a tag result.
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;

	    Audio223757.updateTrackInfoViews(audio);
	    audio.showingTrackInfo = true;
	    // Unlike the show task, the refresh progress is stopped only after showingTrackInfo is
	    // set.
	    Audio223757.stopRefreshProgress(audio);

	    audio.showDialog(2);
	  }
	}
