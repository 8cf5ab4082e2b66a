package com.mivorio.dev679836.app703262;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {

	final Audio223769 this$0;
	final AudioItem item;

	TrackInfoDownloadListener(Audio223769 audio223769, AudioItem audioitem)
	{
		this$0 = audio223769;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		Audio223769.access$3300(this$0, item, trackinfo2);
	}

	/**
	 * Only codes -3 and -1 record the message on this$0; any other code is ignored.
	 */
	@Override
	public final void onError(String message, int code)
	{
		switch (code) {
			case -3:
			case -1:
				(this$0).metadataErrorMessage = message;
				break;
		}
	}
}
