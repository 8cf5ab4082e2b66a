/*
 * Passes a downloaded TrackInfo2 for one item to Audio223762.applyTrackInfo. A failed download may
 * keep its content in lastBadHtml.
 */
package com.mivorio.dev679836.app703262;

final class Audio223762DownloadListener
implements MetadataTask.DownloadListener
{
	final Audio223762 activity;
	final AudioItem item;
	
	Audio223762DownloadListener(Audio223762 audio223762, AudioItem audioitem)
	{
		activity = audio223762;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackinfo2)
	{
		activity.applyTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onDownloadFailed(String content, int errorCode)
	{
		// Only these error codes keep the returned content
		switch (errorCode)
		{
		// The default branch is written first, but any code other than -3 or -1 lands here and
		// returns without storing.
		default:
			return;

		case -3: 
		case -1: 
			break;
		}
		activity.lastBadHtml = content;
	}
}
