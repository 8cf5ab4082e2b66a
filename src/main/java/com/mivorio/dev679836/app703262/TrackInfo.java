package com.mivorio.dev679836.app703262;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file (ID3, RIFF INFO, ...), as AssetMetadataTask and UrlMetadataTask read
 * them. A tag the file lacks is "", never null. A listener that gets a null TrackInfo instead
 * knows the file could not be read at all.
 */
public class TrackInfo
{
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String genre = "";

	/**
	 * Reads the tags of the retriever's current data source.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value.trim() : "";
	}
}
