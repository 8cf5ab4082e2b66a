/*
 * Builds a tagged one-second WAV in a temporary folder, serves it through a local StreamServer,
 * and checks what Downloader and AssetMetadataTask hand to their listeners. Each test starts a
 * task with execute. finish then blocks on the background result and drains the main looper, so
 * the listener has already run when the assertions check it. The @Before and @After pair rebuilds
 * the server for every test, so listener counts and the peak start from zero. readInfoTags parses
 * RIFF INFO tags itself, so the asset test knows which values to register with Robolectric's
 * metadata retriever and expect back.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.stub.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Downloader against the stream stand-in, its error codes, and the tags of an asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * A fresh directory for each test that becomes the server's folder, so song.wav is the only
	 * file on the live timeline.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StreamServer server;
	private String liveUrl;

	/** What a Downloader reported. */
	static final class Report implements MetadataTask.DownloadListener
	{
		/**
		 * Stays null when onError fires instead, as the unreachable-host assertion expects.
		 */
		TrackInfo2 info;
		String url;
		int code;

		@Override
		public void onDownloaded(TrackInfo2 info)
		{
			this.info = info;
		}

		@Override
		public void onError(String url, int code)
		{
			this.url = url;
			this.code = code;
		}
	}

	@Before
	public void startStandIn() throws Exception
	{
		// One second of 8 kHz 8-bit mono (64 kbit/s) tagged "Test Band - Test Song".
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write("INFO".getBytes(StandardCharsets.US_ASCII));
		chunk(info, "INAM", "Test Song\0".getBytes(StandardCharsets.US_ASCII));
		chunk(info, "IART", "Test Band\0".getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream wave = new ByteArrayOutputStream();
		wave.write("WAVE".getBytes(StandardCharsets.US_ASCII));
		chunk(wave, "fmt ", new byte[] {1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0});
		chunk(wave, "LIST", info.toByteArray());
		// 8000 zero bytes are one second at the byte rate above, and the server's bitrate() turns
		// 8000 bytes per second into 8000*8/1000 = 64.
		chunk(wave, "data", new byte[8000]);
		try (OutputStream out = new FileOutputStream(folder.newFile("song.wav")))
		{
			// The RIFF size written here covers everything after it: the WAVE id and all chunks.
			chunk(out, "RIFF", wave.toByteArray());
		}
		// Port 0 takes a free port, and 5 caps /live connections and is the maximum the status
		// page reports. The constructor reads song.wav, so it must run after the file is closed
		// above.
		server = new StreamServer(0, folder.getRoot(), 5);
		server.start();
		liveUrl = "http://localhost:" + server.getPort() + "/live";
	}

	@After
	public void stopStandIn()
	{
		server.stop();
	}

	@Test
	public void downloaderReadsTheStatusComputedFromLiveConnections() throws Exception
	{
		// Each listen returns only after audio bytes arrive, and the server counts a connection
		// before it sends headers, so both sockets are current listeners when the status is
		// fetched.
		Socket first = listen();
		Socket second = listen();
		TrackInfo2 info = download(liveUrl).info;
		assertEquals(2, info.currentListeners);
		assertEquals(1, info.uniqueListeners); // both from 127.0.0.1
		assertEquals(2, info.peakListeners);
		assertEquals(5, info.maxListeners);
		// 1 because the server is running and its timeline holds song.wav's samples.
		assertEquals(1, info.streamStatus);
		assertEquals(64, info.bitrate);
		// The server joins the IART and INAM tags as artist, a dash, then title.
		assertEquals("Test Band - Test Song", info.getSongTitle());

		// The server notices a closed socket only when a later write to it fails, so the count is
		// polled for up to five seconds rather than read once.
		second.close();
		long end = System.currentTimeMillis() + 5000;
		while (info.currentListeners != 1 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			info = download(liveUrl).info;
		}
		assertEquals(1, info.currentListeners);
		// The server's peak only ever rises, so it stays 2 after a listener leaves.
		assertEquals(2, info.peakListeners);
		first.close();
	}

	@Test
	public void downloaderReportsTheUrlAndAnErrorCode() throws Exception
	{
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the connection is refused.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			freePort = socket.getLocalPort();
		}
		String unreachable = "http://localhost:" + freePort + "/live";
		Report report = download(unreachable);
		assertNull(report.info);
		assertEquals(unreachable, report.url);
		assertEquals(MetadataTask.ERROR_NETWORK, report.code);

		// A plain web server whose /7.html is an ordinary page with none of the comma-separated
		// status fields.
		HttpServer notShoutcast = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		notShoutcast.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		notShoutcast.start();
		try
		{
			String malformed = "http://localhost:" + notShoutcast.getAddress().getPort() + "/stream";
			report = download(malformed);
			assertEquals(malformed, report.url);
			assertEquals(MetadataTask.ERROR_NOT_STATUS_PAGE, report.code);
		}
		finally
		{
			notShoutcast.stop(0);
		}

		// Text that is not a URL at all.
		assertEquals(MetadataTask.ERROR_BAD_URL, download("stream at localhost").code);
	}

	@Test
	public void assetMetadataTaskReadsTheTagsOfAnAsset() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		String path = null;
		Map<Integer, String> tags = new HashMap<Integer, String>();
		// Takes the first asset, in the order list returns, whose bytes hold at least one of the
		// five mapped tags.
		for (String name : context.getAssets().list("audio"))
		{
			try (InputStream in = context.getAssets().open("audio/" + name))
			{
				readInfoTags(in, tags);
			}
			if (!tags.isEmpty())
			{
				path = "audio/" + name;
				break;
			}
		}
		assertNotNull("an asset under audio/ with RIFF INFO tags", path);
		// Robolectric has no media parser: its retriever answers what is registered for the data
		// source the task sets, here the tags the asset's own bytes carry.
		AssetFileDescriptor descriptor = context.getAssets().openFd(path);
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(),
				descriptor.getStartOffset(), descriptor.getLength());
		for (Map.Entry<Integer, String> tag : tags.entrySet())
			ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());

		// A one-element array lets the anonymous listener hand back the TrackInfo.
		final TrackInfo[] received = new TrackInfo[1];
		AssetMetadataTask task = new AssetMetadataTask(new TrackInfoListener()
		{
			@Override
			public void onTrackInfo(TrackInfo info)
			{
				received[0] = info;
			}
		});
		task.execute(descriptor);
		finish(task);

		TrackInfo info = received[0];
		// tag gives an empty string for a tag the asset lacks, so the test expects missing tags as
		// empty strings, not null.
		assertEquals(tag(tags, MediaMetadataRetriever.METADATA_KEY_TITLE), info.title);
		assertEquals(tag(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST), info.artist);
		assertEquals(tag(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM), info.album);
		assertEquals(tag(tags, MediaMetadataRetriever.METADATA_KEY_YEAR), info.year);
		assertEquals(tag(tags, MediaMetadataRetriever.METADATA_KEY_GENRE), info.genre);
	}

	/** A connection to the live stream that has received its first bytes. */
	private Socket listen() throws Exception
	{
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
		socket.getOutputStream().write("GET /live HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// readFully blocks until 200 bytes arrive. The server writes its first second of audio at
		// once, so this returns quickly and proves the connection is being served.
		new DataInputStream(socket.getInputStream()).readFully(new byte[200]);
		return socket;
	}

	private static Report download(String url) throws Exception
	{
		// Runs a Downloader for url and returns its Report once the result has been delivered.
		Report report = new Report();
		Downloader task = new Downloader(report);
		task.execute(url);
		finish(task);
		return report;
	}

	/** Waits for the background work, then runs the delivery posted to the main thread. */
	private static void finish(MetadataTask task) throws Exception
	{
		// Waiting is bounded at 20 seconds, and get rethrows what the background work threw.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a RIFF chunk: four-byte id, body length as a little-endian 32-bit value, body, and
	 * one zero pad byte when the length is odd, not counted in the size. For the 10-byte "Test
	 * Song\0" that is INAM, 10 0 0 0, the text and no pad.
	 */
	private static void chunk(OutputStream out, String id, byte[] body) throws Exception
	{
		int size = body.length;
		out.write(id.getBytes(StandardCharsets.US_ASCII));
		out.write(new byte[] {(byte)size, (byte)(size >> 8), (byte)(size >> 16), (byte)(size >> 24)});
		out.write(body);
		if (size % 2 != 0) out.write(0);
	}

	/** The title, artist, album, year and genre tags of a RIFF WAV file's LIST INFO chunk. */
	static void readInfoTags(InputStream in, Map<Integer, String> tags) throws Exception
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			all.write(buffer, 0, n);
		byte[] file = all.toByteArray();
		String[] ids = {"INAM", "IART", "IPRD", "ICRD", "IGNR"};
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR,
				MediaMetadataRetriever.METADATA_KEY_GENRE};
		// Only the WAVE form type at offset 8 is checked, and a shorter or other file leaves tags
		// untouched.
		if (file.length < 12 || !"WAVE".equals(ascii(file, 8))) return;
		// at + 12 keeps room for a chunk header plus a four-byte list type, so the ascii reads
		// below stay inside the array.
		for (int at = 12; at + 12 <= file.length; )
		{
			// The declared size is clamped to the bytes that remain. A size with the top bit set
			// reads as negative, makes end fall below at + 8 and stops the walk.
			int end = at + 8 + Math.min(littleEndian(file, at + 4), file.length - at - 8);
			if (end < at + 8) return;
			if ("LIST".equals(ascii(file, at)) && "INFO".equals(ascii(file, at + 8)))
			{
				for (int tag = at + 12; tag + 8 <= end; )
				{
					// The same clamp applies to each subchunk, ending the INFO walk on a negative
					// size.
					int size = Math.min(littleEndian(file, tag + 4), end - tag - 8);
					if (size < 0) break;
					// NULs and surrounding spaces are stripped. An empty value is not stored, and
					// a later tag with the same id overwrites an earlier one.
					String value = new String(file, tag + 8, size, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
					// ids and keys are parallel by index: INAM title, IART artist, IPRD album,
					// ICRD year, IGNR genre.
					for (int i = 0; i < ids.length; i++)
						if (ids[i].equals(ascii(file, tag)) && value.length() > 0) tags.put(keys[i], value);
					tag += 8 + size + (size & 1);
				}
			}
			// end - at is 8 plus the size, so its low bit is the size's, and an odd chunk skips
			// its pad byte. For the test file's fmt chunk at 12 with size 16, end is 36 and so is
			// the next at.
			at = end + ((end - at) & 1);
		}
	}

	private static String ascii(byte[] bytes, int at)
	{
		return new String(bytes, at, 4, StandardCharsets.US_ASCII);
	}

	private static int littleEndian(byte[] bytes, int at)
	{
		// Little-endian: the byte at at is the lowest, and a set top bit in the last byte makes
		// the result negative.
		return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
	}

	private static String tag(Map<Integer, String> tags, int key)
	{
		return tags.containsKey(key) ? tags.get(key) : "";
	}
}
