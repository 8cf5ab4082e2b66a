/*
 * Passes a finished TrackInfo2 for one item straight to Audio223764.showTrackInfo.
 */
package com.mivorio.dev679836.app703262;

final class Audio223764DownloadListener implements MetadataTask.DownloadListener {
	final Audio223764 activity;
	final AudioItem item;

	Audio223764DownloadListener(final Audio223764 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(final TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String content, int statusCode) {
		// Only status codes -3 and -1 store the content in lastBadHtml; any other code is ignored.
		if (statusCode == -3 || statusCode == -1)
			activity.lastBadHtml = content;
	}
}
