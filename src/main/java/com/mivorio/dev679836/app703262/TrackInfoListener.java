package com.mivorio.dev679836.app703262;

/**
 * Receives the tags that AssetMetadataTask or UrlMetadataTask read, on the main thread. The info
 * is null when the file could not be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
