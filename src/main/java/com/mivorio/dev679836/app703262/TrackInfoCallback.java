/*
 * Receives fetched track info for one item and clears the activity's pending request. It copies
 * the item's title and description, plus artist, album and year (blank when info is null), into
 * the activity's fields. It then resets the scroll position and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio223538 audio;
	final AudioItem item;

	TrackInfoCallback(Audio223538 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);

		this.audio.currentTask = null; this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;

		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.trackInfoScrollY = 0;

		this.audio.showingTrackInfo = true;

		this.audio.showDialog(2);
	}
}
