/*
 * Fallback that shows dialog 2 without any fetched track info: title and description come from the
 * item, and artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev679836.app703262;

final class Audio223764ShowTrackInfoTask implements Runnable {
	final Audio223764 activity;
	final AudioItem item;

	Audio223764ShowTrackInfoTask(final Audio223764 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideTrackInfo();
		// Unlike the callback path, hideFavoriteAddedInfo runs here before the fields are filled.
		activity.hideFavoriteAddedInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackPicture();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
