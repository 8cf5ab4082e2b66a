package com.mivorio.dev679836.app703262;

/**
 * Receives the result of a track info download for the item captured at construction and forwards
 * it to the outer activity.
 */
final class Audio223544$16 implements Downloader.DownloadListener {
	final Audio223544 outer;
	final AudioItem val$item;

	Audio223544$16(final Audio223544 audio223544, final AudioItem val$item) {
		this.outer = audio223544;
		this.val$item = val$item;
	}

	/**
	 * Called when the track info was downloaded.
	 */
	@Override
	public final void onDownloaded(final TrackInfo2 trackInfo) {
	 	this.outer.showTrackInfo(this.val$item, trackInfo);
	}

	/**
	 * Called when the request fails. Keeps the partial html for the status
	 * codes -3 and -1.
	 * 
	 * @param partialHtml
	 *            the html received so far
	 * @param statusCode
	 *            the code that tells why the request failed
	 */
	@Override
	public final void onError(final String partialHtml, final int statusCode) {
		// Only codes -3 and -1 overwrite lastBadHtml. Any other code leaves the earlier html in
		// place, so it may belong to a previous request.
		switch (statusCode) {
		case -3:
			this.outer.lastBadHtml = partialHtml;
			break;
		case -1:
			this.outer.lastBadHtml = partialHtml;
			break;
		default:
			break;
		}
	}
}
