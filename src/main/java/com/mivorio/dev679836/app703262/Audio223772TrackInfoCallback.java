/*
 * Receives fetched tags for an item and shows them in the owner's dialog 2, with the title and
 * description always from the item and blank tags when the fetch returned none.
 */
package com.mivorio.dev679836.app703262;

final class Audio223772TrackInfoCallback implements TrackInfoCallback {
	final Audio223772 owner;
	private final AudioItem item;

	Audio223772TrackInfoCallback(Audio223772 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio223772.clearTrackInfo(owner);
		// A null TrackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio223772.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio223772.stopRefreshProgress(owner);
		owner.showDialog(2);
	}
}
