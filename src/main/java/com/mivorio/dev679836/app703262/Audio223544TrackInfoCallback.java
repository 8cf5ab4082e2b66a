/*
 * TrackInfoListener from tagsListener that puts read tags into Audio223544's fields and opens
 * dialog 2. Title and description come from the item, and the stream-status row stays blank.
 */
package com.mivorio.dev679836.app703262;

final class Audio223544TrackInfoCallback implements TrackInfoListener {
	final Audio223544 activity;
	final AudioItem item;

	Audio223544TrackInfoCallback(final Audio223544 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();

		// Capture track info
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo, as AssetMetadataTask gives for an unreadable asset, blanks artist,
		// album and year rather than keeping an earlier track's values.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;

		this.activity.stopRefreshProgress();

		this.activity.showDialog(2);
	}
}
