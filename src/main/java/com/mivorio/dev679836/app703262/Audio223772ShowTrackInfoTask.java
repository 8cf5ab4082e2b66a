/*
 * Fills the owner's track-info fields from the item alone, title and description, with artist,
 * album, year and shoutcast blank, then replaces progress dialog 3 with dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class Audio223772ShowTrackInfoTask implements Runnable {
	final Audio223772 owner;
	private final AudioItem item;

	Audio223772ShowTrackInfoTask(Audio223772 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio223772.clearTrackInfo(owner);
		Audio223772.stopRefreshProgress(owner);
		owner.trackInfoTitle = item.title;
		// Blanks, so no earlier track's tags remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio223772.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
