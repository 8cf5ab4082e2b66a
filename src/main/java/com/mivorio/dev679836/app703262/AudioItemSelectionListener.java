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
	public final void onSelected(DownloadResult result) {
		Audio223538.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onFileResolved(String fileName, int fileSize) {
		// Only sizes -3 and -1 record the file name. Any other size is ignored.
		switch (fileSize) {
			case -3 :
			case -1 :
				audio.lastBadHtml = fileName;
				break;
		}

	}
}
