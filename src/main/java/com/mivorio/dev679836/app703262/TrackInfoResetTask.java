package com.mivorio.dev679836.app703262;

final class TrackInfoResetTask implements Runnable {
	final Audio223538 audio;
	final AudioItem item;

	TrackInfoResetTask(Audio223538 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same result as a null TrackInfo: the request is cleared, the fields are blanked and the
	 * dialog opens scrolled to the top.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);

		this.audio.currentTask = null; this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;

		this.audio.showingTrackInfo = true;

		this.audio.showDialog(2);
	}
}
