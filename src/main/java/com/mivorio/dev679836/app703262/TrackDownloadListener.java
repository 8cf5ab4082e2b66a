/*
 * Hands downloaded tags for its item to the owner; on errors -3 or -1 it keeps the returned HTML
 * in the owner's lastBadHtml, and any other error is ignored.
 */
package com.mivorio.dev679836.app703262;

final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener {
	final Audio223756 owner;
	final AudioItem item;
	
	TrackDownloadListener(Audio223756 audio223756, AudioItem item) {
		owner = audio223756;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 tagValues) {
		owner.handleTrackInfo(item, tagValues);
	}
	
	@Override
	public final void onDownloadError(String html, int error) {
		// Only the responses of error codes -3 and -1 are kept
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
		
	}

}
