package com.mivorio.dev679836.app703262;

final class Audio223544$17 implements TrackInfoListener {
	final Audio223544 outer;
	final AudioItem val$item;

	Audio223544$17(final Audio223544 audio223544, final AudioItem val$item) {
		this.outer = audio223544;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the fields cleared first. Dialog 2 is shown only after
		// updateTrackInfoViews, so it opens with the new values.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();

		// Capture track info
		this.outer.trackInfoTitle = this.val$item.title;
		// A null result still opens the dialog, with artist, album and year blank rather than
		// null.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;

		this.outer.stopRefreshProgress();

		this.outer.showDialog(2);
	}
}
