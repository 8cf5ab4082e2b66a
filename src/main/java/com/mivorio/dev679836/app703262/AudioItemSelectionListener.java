package com.mivorio.dev679836.app703262;

/**
 * Receives download events for one track and forwards the selection result to the track info
 * display.
 */
final class AudioItemSelectionListener implements Downloader.DownloadListener {
	final Audio223538 audio;
	final AudioItem item;

	AudioItemSelectionListener(Audio223538 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String fileName, int fileSize) {
		// Only error codes -3 and -1 record the stream URL as the last bad one. Any other code is ignored.
		switch (fileSize) {
			case -3 :
			case -1 :
				audio.lastBadHtml = fileName;
				break;
		}

	}
}
