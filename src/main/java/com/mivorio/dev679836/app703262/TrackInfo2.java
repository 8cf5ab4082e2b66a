package com.mivorio.dev679836.app703262;

/**
 * A live stream's Shoutcast status, as its server's status page /7.html gives it:
 * the comma-separated line "current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate, current song" in the page's body.
 */
public class TrackInfo2
{
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	/** Listeners connected now. */
	public final int currentListeners;
	/** 1 while the stream's source is on the air, 0 otherwise. */
	public final int streamStatus;
	/** Most listeners connected at once since the server started. */
	public final int peakListeners;
	/** Listeners the server accepts at most. */
	public final int maxListeners;
	/** Distinct listener addresses among the connected ones. */
	public final int uniqueListeners;
	/** Bitrate of the stream, in kbit/s. */
	public final int bitrate;
	private final String songTitle;

	public TrackInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared "no status" value. Always compare it by identity: {@code info != TrackInfo2.empty()}.
	 */
	public static TrackInfo2 empty()
	{
		return EMPTY;
	}

	/** The song on the air, "" when the server names none. Never null. */
	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Parses a Shoutcast status page (/7.html). Returns null when the page does not hold a
	 * status line: at least six whole numbers, then the song title, which may contain commas.
	 */
	public static TrackInfo2 parse(String page)
	{
		if (page == null) return null;
		String body = page;
		int start = indexOfIgnoreCase(body, "<body");
		if (start >= 0)
		{
			start = body.indexOf('>', start);
			int end = indexOfIgnoreCase(body, "</body");
			body = body.substring(start + 1, end > start ? end : body.length());
		}
		body = body.replaceAll("<[^>]*>", "").trim();
		String[] parts = body.split(",", 7);
		if (parts.length < 6) return null;
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(parts[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		String song = parts.length > 6 ? unescape(parts[6].trim()) : "";
		return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], song);
	}

	private static int indexOfIgnoreCase(String text, String part)
	{
		for (int i = 0; i + part.length() <= text.length(); i++)
			if (text.regionMatches(true, i, part, 0, part.length())) return i;
		return -1;
	}

	private static String unescape(String text)
	{
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}
}
