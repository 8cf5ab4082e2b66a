/*
 * Runnable from the screen's itemRunnable that shows an item without tags or status: dialog 2 gets
 * the item's title and description, and artist, album, year and status are blank.
 */
package com.mivorio.dev679836.app703262;

final class Audio223541ShowTrackInfoTask implements Runnable {
	final Audio223541 activity;
	final AudioItem item;

	Audio223541ShowTrackInfoTask(final Audio223541 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();

		this.activity.stopRefreshProgress();

		/* Capture track info */
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.updateTrackInfoViews();
		// Set before showDialog(2) because onPrepareDialog fills dialog 2 from these fields only
		// while this flag is true.
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
