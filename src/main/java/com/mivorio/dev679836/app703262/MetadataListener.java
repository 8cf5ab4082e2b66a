package com.mivorio.dev679836.app703262;

/**
 * Receives a stream's Shoutcast status on the main thread, from any MetadataTask.
 * Downloader delivers the parsed status page, or null when the page could not be fetched or
 * parsed. AssetMetadataTask and UrlMetadataTask deliver TrackInfo2.empty(): a file has no
 * stream status.
 */
public interface MetadataListener
{
	void onTrackInfo(TrackInfo2 info);
}
