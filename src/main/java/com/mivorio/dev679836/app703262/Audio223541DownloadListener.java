package com.mivorio.dev679836.app703262;

/**
 * Receives the result of a track info download for the item captured at construction and forwards
 * it to the outer activity.
 */
final class Audio223541DownloadListener implements Downloader.DownloadListener {
	final Audio223541 activity;
	final AudioItem item;

	Audio223541DownloadListener(final Audio223541 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called when the track info was downloaded.
	 */
	@Override
	public final void onDownloaded(final TrackInfo2 trackInfo) {
	 	this.activity.showTrackInfo(this.item, trackInfo);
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
			this.activity.lastBadHtml = partialHtml;
			break;
		case -1:
			this.activity.lastBadHtml = partialHtml;
			break;
		default:
			break;
		}
	}
}
