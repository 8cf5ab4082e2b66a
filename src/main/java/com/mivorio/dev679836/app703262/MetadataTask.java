package com.mivorio.dev679836.app703262;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info tasks: Downloader (a live stream's Shoutcast status),
 * AssetMetadataTask and UrlMetadataTask (a file's tags). The screens keep the running task in a
 * MetadataTask field and only cancel it; a cancelled task calls no listener.
 * execute() takes Object...: the URL (Downloader, UrlMetadataTask) or the AssetFileDescriptor
 * (AssetMetadataTask), so a call through a MetadataTask variable passes it just the same.
 */
public abstract class MetadataTask extends AsyncTask<Object, Void, Object>
{
	/** Error code: the URL names no host whose status page could be asked for. */
	public static final int ERROR_BAD_URL = -1;
	/** Error code: the status page could not be fetched (host unreachable, timeout, server error). */
	public static final int ERROR_NETWORK = -2;
	/** Error code: the server answered, but not with a Shoutcast status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	/**
	 * Receives what Downloader fetched, on the main thread. On error, url is the stream URL the
	 * task was executed with (the one the screens compare with their last bad URL) and code is
	 * ERROR_BAD_URL, ERROR_NETWORK or ERROR_NOT_STATUS_PAGE. -1 and -3 will fail again for the
	 * same URL; -2 may not.
	 */
	public interface DownloadListener
	{
		void onDownloaded(TrackInfo2 info);

		void onError(String url, int code);
	}

	/** Frees a retriever's native side; a failure to do so changes nothing for the result. */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (Exception e)
		{
			// already released, or the platform failed to: nothing to undo
		}
	}
}
