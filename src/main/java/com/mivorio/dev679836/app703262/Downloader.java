package com.mivorio.dev679836.app703262;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches the Shoutcast status page /7.html from the host of a live stream and parses it into a
 * TrackInfo2. Execute it with the stream's URL (for example http://localhost:8765/live); the
 * status page is asked for on the same scheme, host and port.
 */
public class Downloader extends MetadataTask
{
	static final int TIMEOUT_MILLIS = 10000;
	/** A status page is one short line; anything longer is not one (a stream, for instance). */
	static final int MAX_PAGE_BYTES = 16 * 1024;

	private final DownloadListener downloadListener;
	private final MetadataListener metadataListener;
	// Written by doInBackground, read by onPostExecute (AsyncTask orders the two).
	private String url;
	private int errorCode;

	/** Reports the status, or the URL and an error code, to a DownloadListener. */
	public Downloader(DownloadListener listener)
	{
		this.downloadListener = listener;
		this.metadataListener = null;
	}

	/** Reports the status to a MetadataListener, or null when there is none to report. */
	public Downloader(MetadataListener listener)
	{
		this.downloadListener = null;
		this.metadataListener = listener;
	}

	@Override
	protected Object doInBackground(Object... urls)
	{
		url = urls.length > 0 && urls[0] instanceof String ? (String)urls[0] : null;
		URL statusUrl;
		try
		{
			statusUrl = statusPageUrl(url);
		}
		catch (MalformedURLException e)
		{
			errorCode = ERROR_BAD_URL;
			return null;
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)statusUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer /7.html only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				errorCode = status >= 500 ? ERROR_NETWORK : ERROR_NOT_STATUS_PAGE;
				return null;
			}
			String page = readPage(connection.getInputStream(), charset(connection.getContentType()));
			TrackInfo2 info = page != null ? TrackInfo2.parse(page) : null;
			if (info == null) errorCode = ERROR_NOT_STATUS_PAGE;
			return info;
		}
		catch (IOException e)
		{
			errorCode = ERROR_NETWORK;
			return null;
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		TrackInfo2 info = (TrackInfo2)result;
		if (downloadListener != null)
		{
			if (info != null)
				downloadListener.onDownloaded(info);
			else
				downloadListener.onError(url, errorCode);
		}
		if (metadataListener != null)
			metadataListener.onTrackInfo(info);
	}

	/**
	 * The status page of the stream at streamUrl: same scheme, host and port, path /7.html.
	 */
	static URL statusPageUrl(String streamUrl) throws MalformedURLException
	{
		if (streamUrl == null) throw new MalformedURLException("no URL");
		URL stream = new URL(streamUrl);
		String scheme = stream.getProtocol();
		if (!"http".equals(scheme) && !"https".equals(scheme))
			throw new MalformedURLException("not http: " + streamUrl);
		if (stream.getHost() == null || stream.getHost().length() == 0)
			throw new MalformedURLException("no host: " + streamUrl);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	/** The charset a Content-Type names; Shoutcast pages are Latin-1 unless told otherwise. */
	private static String charset(String contentType)
	{
		if (contentType != null)
		{
			for (String param : contentType.split(";"))
			{
				String[] pair = param.trim().split("=", 2);
				if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset"))
				{
					String name = pair[1].trim().replace("\"", "");
					try
					{
						if (Charset.isSupported(name)) return name;
					}
					catch (IllegalArgumentException e)
					{
						// an illegal charset name: keep the default
					}
				}
			}
		}
		return "ISO-8859-1";
	}

	/** The page as text, or null when it is longer than a status page can be. */
	private static String readPage(InputStream in, String charset) throws IOException
	{
		try
		{
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				page.write(buffer, 0, count);
				if (page.size() > MAX_PAGE_BYTES) return null;
			}
			return page.toString(charset);
		}
		finally
		{
			in.close();
		}
	}
}
