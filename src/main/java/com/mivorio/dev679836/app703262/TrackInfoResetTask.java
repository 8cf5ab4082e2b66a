package com.mivorio.dev679836.app703262;

final class TrackInfoResetTask implements Runnable {
	final Audio223538 audio;
	final AudioItem item;

	TrackInfoResetTask(Audio223538 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same result as a null TrackInfo, except prepareTrackDisplay runs before the fields are
	 * filled, not after the views are refreshed.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);

		Audio223538.clearTrackState(this.audio);
		Audio223538.prepareTrackDisplay(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio223538.refreshTrackInfoViews(this.audio);

		this.audio.trackInfoShowing = true;

		this.audio.showDialog(2);
	}
}
