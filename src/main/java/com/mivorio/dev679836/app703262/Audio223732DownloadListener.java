package com.mivorio.dev679836.app703262;

// Receives track info for an audio item, remembers the message of certain errors
final class Audio223732DownloadListener implements 
TrackInfoDownloader.DownloadListener 
{
	final Audio223732 activity;
	final AudioItem item;
	
	Audio223732DownloadListener(Audio223732 activity, AudioItem item)
	{
		activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
	    // Passes the info on together with the item it was requested for.
	    Audio223732.handleDownloadedTrackInfo(activity, item, info);
	}
	
	@Override
	public final void onError(String statusMsg, int statusCode) {
		// Only status codes -3 and -1 keep their message in lastBadHtml. Other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {
	    	activity.lastBadHtml = statusMsg;
		}
	}
}
