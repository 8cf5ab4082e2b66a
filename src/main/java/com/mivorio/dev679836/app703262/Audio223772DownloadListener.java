/*
 * Forwards a downloaded TrackInfo2 for one item to Audio223772.handleDownloadedTrackInfo, and
 * records some error html in lastBadHtml.
 */
package com.mivorio.dev679836.app703262;

final class Audio223772DownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio223772 owner;
	private final AudioItem item;

	Audio223772DownloadListener(Audio223772 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo2) {
		Audio223772.handleDownloadedTrackInfo(owner, item, trackInfo2);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the html; any other code falls out of the switch and changes
		// nothing.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}

	}
}
