/*
 * Fills Audio223764's track-info fields from a TrackInfo result for one item, sets the track
 * picture and opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class Audio223764TrackInfoCallback implements TrackInfoCallback {
	final Audio223764 activity;
	final AudioItem item;

	Audio223764TrackInfoCallback(final Audio223764 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.hideTrackInfo();
		activity.trackInfoTitle = item.title;
		// Artist, album and year come from the result; a null result blanks them.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank, and the description always comes from the item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackPicture();
		activity.showingTrackInfo = true;
		// This runs after showingTrackInfo is set and before dialog 2 opens.
		activity.hideFavoriteAddedInfo();
		activity.showDialog(2);
	}
}
