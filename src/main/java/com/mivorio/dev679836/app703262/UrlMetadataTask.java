package com.mivorio.dev679836.app703262;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the file at a URL (http, https, or a local path) through
 * MediaMetadataRetriever. Execute it with the URL.
 */
public class UrlMetadataTask extends MetadataTask
{
	private final TrackInfoListener trackInfoListener;
	private final MetadataListener metadataListener;

	/** Reports the tags, or null when the file cannot be read. */
	public UrlMetadataTask(TrackInfoListener listener)
	{
		this.trackInfoListener = listener;
		this.metadataListener = null;
	}

	/** Reports TrackInfo2.empty(): a file has no stream status. The file is not read. */
	public UrlMetadataTask(MetadataListener listener)
	{
		this.trackInfoListener = null;
		this.metadataListener = listener;
	}

	@Override
	protected Object doInBackground(Object... urls)
	{
		String url = urls.length > 0 && urls[0] instanceof String ? (String)urls[0] : null;
		if (url == null || trackInfoListener == null) return null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (url.startsWith("http://") || url.startsWith("https://"))
				retriever.setDataSource(url, new HashMap<String, String>());
			else
				retriever.setDataSource(url);
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException e)
		{
			// unreachable, or not a media file the platform can read
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object info)
	{
		if (trackInfoListener != null)
			trackInfoListener.onTrackInfo((TrackInfo)info);
		if (metadataListener != null)
			metadataListener.onTrackInfo(TrackInfo2.empty());
	}
}
