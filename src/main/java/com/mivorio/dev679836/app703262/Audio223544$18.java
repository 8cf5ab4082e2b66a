package com.mivorio.dev679836.app703262;

final class Audio223544$18 implements Runnable {
	final Audio223544 outer;
	final AudioItem val$item;

	Audio223544$18(final Audio223544 audio223544, final AudioItem val$item) {
		this.outer = audio223544;
		this.val$item = val$item;
	}

	/**
	 * Shows the dialog with only the item's title and description. Artist, album, year and
	 * shoutcast are always empty here.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();

		this.outer.stopRefreshProgress();

		/* Capture track info */
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = val$item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;

		this.outer.showDialog(2);
	}
}
