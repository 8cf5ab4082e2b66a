package com.mivorio.dev679836.app703262;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {

	final Audio223769 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio223769 audio223769, AudioItem audioitem)
	{
		activity = audio223769;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Audio223769.handleDownloadedTrackInfo(activity, item, trackinfo2);
	}

	/**
	 * Only codes -3 and -1 record the message on activity; any other code is ignored.
	 */
	@Override
	public final void onError(String message, int code)
	{
		switch (code) {
			case -3:
			case -1:
				(activity).metadataErrorMessage = message;
				break;
		}
	}
}
