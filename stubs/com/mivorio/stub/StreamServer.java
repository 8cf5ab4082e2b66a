/*
 * STAND-IN, not part of the app. It stands in for the remote hosts the app's tracks point at:
 * a web server for downloadable audio files and a Shoutcast radio server for the live stream.
 * It runs on localhost, plain Java (no Android classes), so tests and the README's start can
 * serve the remote and live tracks that the data arrays name (http://localhost:8765/...).
 *
 *   GET /audio/<file>  a file of the folder (Range requests answered)
 *   GET /live          an endless live WAV stream: the folder's .wav files in turn, in real time,
 *                      on one shared timeline, as a radio plays them
 *   GET /7.html        the Shoutcast status page, computed from this server's own /live
 *                      connections and from what it is playing:
 *                      current listeners, stream status, peak, max, unique listeners,
 *                      bitrate (kbit/s), current song ("artist - title" from the file's RIFF
 *                      INFO tags, or the title, or the file name)
 *
 * Run: java -cp target/classes [-Dstream.port=8765] [-Dstream.folder=src/main/assets/audio]
 *           [-Dstream.maxListeners=32] com.mivorio.stub.StreamServer
 */
package com.mivorio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StreamServer
{
	public static final int DEFAULT_PORT = 8765;
	public static final String DEFAULT_FOLDER = "src/main/assets/audio";
	public static final int DEFAULT_MAX_LISTENERS = 32;

	/** One WAV file of the live timeline: its PCM bytes and the song name it goes by. */
	static final class Track
	{
		final String song;
		final byte[] pcm;

		Track(String song, byte[] pcm)
		{
			this.song = song;
			this.pcm = pcm;
		}
	}

	private final File folder;
	private final int maxListeners;
	private final HttpServer server;
	private final ExecutorService executor;
	private final List<Track> tracks = new ArrayList<Track>();
	/** The fmt chunk the live tracks share (the first readable .wav file's), or null. */
	private byte[] format;
	private int byteRate;
	private int blockAlign = 1;
	private long timelineLength;
	private final long startMillis = System.currentTimeMillis();
	/** Open /live connections and the address each comes from. */
	private final Map<HttpExchange, InetAddress> listeners = new IdentityHashMap<HttpExchange, InetAddress>();
	private int peakListeners;
	private volatile boolean running;

	/**
	 * A server on localhost:port (0 picks a free port) for the files of folder, accepting at
	 * most maxListeners connections to /live. The folder's .wav files are read now.
	 */
	public StreamServer(int port, File folder, int maxListeners) throws IOException
	{
		this.folder = folder;
		this.maxListeners = maxListeners;
		loadLiveTracks();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		executor = Executors.newCachedThreadPool(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, "stream-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/audio/", this::serveFile);
		server.createContext("/live", this::serveLive);
		server.createContext("/7.html", this::serveStatus);
		server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found\n"));
	}

	/** A server configured by the system properties stream.port, stream.folder, stream.maxListeners. */
	public static StreamServer fromSystemProperties() throws IOException
	{
		int port = Integer.getInteger("stream.port", DEFAULT_PORT);
		File folder = new File(System.getProperty("stream.folder", DEFAULT_FOLDER));
		int max = Integer.getInteger("stream.maxListeners", DEFAULT_MAX_LISTENERS);
		return new StreamServer(port, folder, max);
	}

	public void start()
	{
		running = true;
		server.start();
	}

	/** Stops at once; open /live connections are closed. */
	public void stop()
	{
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException
	{
		StreamServer streamServer = fromSystemProperties();
		streamServer.start();
		System.out.println("Stream stand-in on http://localhost:" + streamServer.getPort()
				+ "/ (/audio/<file>, /live, /7.html), folder " + streamServer.folder.getAbsolutePath()
				+ ", " + streamServer.tracks.size() + " live track(s)");
	}

	// ---- /audio/<file>

	private void serveFile(HttpExchange exchange) throws IOException
	{
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/audio/".length()), "UTF-8");
		File file = new File(folder, name);
		if (name.length() == 0 || name.startsWith(".") || name.contains("/") || name.contains("\\") || !file.isFile())
		{
			send(exchange, 404, "text/plain", "Not found\n");
			return;
		}
		long length = file.length();
		long first = 0;
		long last = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=") && !range.contains(","))
		{
			String[] ends = range.substring("bytes=".length()).trim().split("-", -1);
			try
			{
				if (ends[0].length() == 0)
				{
					first = Math.max(0, length - Long.parseLong(ends[1]));
				}
				else
				{
					first = Long.parseLong(ends[0]);
					if (ends[1].length() > 0) last = Math.min(last, Long.parseLong(ends[1]));
				}
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
			{
				first = length;
			}
			if (first > last)
			{
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				send(exchange, 416, "text/plain", "Range not satisfiable\n");
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		long count = last - first + 1;
		if ("HEAD".equals(exchange.getRequestMethod()))
		{
			exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody())
		{
			in.seek(first);
			byte[] buffer = new byte[8192];
			while (count > 0)
			{
				int read = in.read(buffer, 0, (int)Math.min(buffer.length, count));
				if (read < 0) break;
				out.write(buffer, 0, read);
				count -= read;
			}
		}
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase(java.util.Locale.ROOT);
		if (lower.endsWith(".wav")) return "audio/wav";
		if (lower.endsWith(".mp3")) return "audio/mpeg";
		if (lower.endsWith(".ogg")) return "audio/ogg";
		if (lower.endsWith(".m4a") || lower.endsWith(".mp4")) return "audio/mp4";
		return "application/octet-stream";
	}

	// ---- /live

	private boolean isOnAir()
	{
		return running && timelineLength > 0;
	}

	private void serveLive(HttpExchange exchange) throws IOException
	{
		if (!isOnAir())
		{
			send(exchange, 404, "text/plain", "Stream offline\n");
			return;
		}
		synchronized (listeners)
		{
			if (listeners.size() >= maxListeners)
			{
				send(exchange, 503, "text/plain", "Server full\n");
				return;
			}
			listeners.put(exchange, exchange.getRemoteAddress().getAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			exchange.getResponseHeaders().set("icy-name", "Stream stand-in");
			exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate()));
			exchange.sendResponseHeaders(200, 0);
			if ("HEAD".equals(exchange.getRequestMethod())) return;
			OutputStream out = exchange.getResponseBody();
			out.write(wavHeader());
			// A second at once to fill the player's buffer, then a tenth of a second every tenth.
			int chunk = Math.max(blockAlign, byteRate / 10 / blockAlign * blockAlign);
			long position = timelinePosition();
			long sent = 0;
			long clientStart = System.currentTimeMillis();
			byte[] buffer = new byte[chunk];
			while (running)
			{
				copyTimeline(position, buffer);
				out.write(buffer);
				out.flush();
				position = (position + chunk) % timelineLength;
				sent += chunk;
				long due = clientStart + (sent - byteRate) * 1000 / byteRate;
				long wait = due - System.currentTimeMillis();
				if (wait > 0) Thread.sleep(wait);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the listener left, or the server stops
		}
		finally
		{
			synchronized (listeners)
			{
				listeners.remove(exchange);
			}
			exchange.close();
		}
	}

	/** Where the radio is on its timeline now, in bytes, on a sample frame boundary. */
	private long timelinePosition()
	{
		long elapsed = (System.currentTimeMillis() - startMillis) * byteRate / 1000;
		return (elapsed - elapsed % blockAlign) % timelineLength;
	}

	private void copyTimeline(long position, byte[] buffer)
	{
		int filled = 0;
		while (filled < buffer.length)
		{
			long offset = position;
			for (Track track : tracks)
			{
				if (offset < track.pcm.length)
				{
					int count = (int)Math.min(buffer.length - filled, track.pcm.length - offset);
					System.arraycopy(track.pcm, (int)offset, buffer, filled, count);
					filled += count;
					position = (position + count) % timelineLength;
					break;
				}
				offset -= track.pcm.length;
			}
		}
	}

	private Track currentTrack()
	{
		long offset = timelinePosition();
		for (Track track : tracks)
		{
			if (offset < track.pcm.length) return track;
			offset -= track.pcm.length;
		}
		return null;
	}

	private int bitrate()
	{
		return byteRate * 8 / 1000;
	}

	/** A WAV header whose sizes say "unknown" (0xFFFFFFFF), as streamed WAV does. */
	private byte[] wavHeader()
	{
		byte[] header = new byte[20 + format.length + 8];
		int at = 0;
		at = put(header, at, "RIFF");
		at = putInt(header, at, -1);
		at = put(header, at, "WAVE");
		at = put(header, at, "fmt ");
		at = putInt(header, at, format.length);
		System.arraycopy(format, 0, header, at, format.length);
		at += format.length;
		at = put(header, at, "data");
		putInt(header, at, -1);
		return header;
	}

	// ---- /7.html

	private void serveStatus(HttpExchange exchange) throws IOException
	{
		int current;
		int peak;
		int unique;
		synchronized (listeners)
		{
			current = listeners.size();
			peak = peakListeners;
			unique = new HashSet<InetAddress>(listeners.values()).size();
		}
		Track track = isOnAir() ? currentTrack() : null;
		String song = track != null ? track.song : "";
		String line = current + "," + (isOnAir() ? 1 : 0) + "," + peak + "," + maxListeners + ","
				+ unique + "," + bitrate() + "," + escape(song);
		send(exchange, 200, "text/html; charset=UTF-8",
				"<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>");
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- the folder's WAV files

	private void loadLiveTracks() throws IOException
	{
		File[] files = folder.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files)
		{
			if (!file.isFile() || !file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".wav")) continue;
			readWav(file);
		}
	}

	/** Adds the file to the live timeline when it is PCM WAV in the timeline's format. */
	private void readWav(File file) throws IOException
	{
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (bytes.length < 12 || !"RIFF".equals(text(bytes, 0, 4)) || !"WAVE".equals(text(bytes, 8, 4))) return;
		byte[] fmt = null;
		byte[] pcm = null;
		String title = null;
		String artist = null;
		int at = 12;
		while (at + 8 <= bytes.length)
		{
			String id = text(bytes, at, 4);
			int size = getInt(bytes, at + 4);
			int body = at + 8;
			if (size < 0 || body + size > bytes.length) size = bytes.length - body;
			if ("fmt ".equals(id)) fmt = Arrays.copyOfRange(bytes, body, body + size);
			else if ("data".equals(id)) pcm = Arrays.copyOfRange(bytes, body, body + size);
			else if ("LIST".equals(id) && size >= 4 && "INFO".equals(text(bytes, body, 4)))
			{
				int tag = body + 4;
				while (tag + 8 <= body + size)
				{
					String tagId = text(bytes, tag, 4);
					int tagSize = Math.min(getInt(bytes, tag + 4), body + size - tag - 8);
					if (tagSize < 0) break;
					String value = text(bytes, tag + 8, Math.max(0, tagSize)).replace("\0", "").trim();
					if ("INAM".equals(tagId)) title = value;
					else if ("IART".equals(tagId)) artist = value;
					tag += 8 + tagSize + (tagSize & 1);
				}
			}
			at = body + size + (size & 1);
		}
		if (fmt == null || fmt.length < 16 || pcm == null || pcm.length == 0) return;
		if (format == null)
		{
			if (getInt(fmt, 8) <= 0) return;
			format = fmt;
			byteRate = getInt(fmt, 8);
			blockAlign = Math.max(1, (fmt[12] & 0xff) | (fmt[13] & 0xff) << 8);
		}
		else if (!Arrays.equals(Arrays.copyOf(format, 16), Arrays.copyOf(fmt, 16)))
		{
			System.err.println("StreamServer: " + file + " is in another format than the first WAV; not on the live stream");
			return;
		}
		String name = file.getName().substring(0, file.getName().length() - 4);
		String song = title != null && title.length() > 0 ? title : name;
		if (artist != null && artist.length() > 0) song = artist + " - " + song;
		pcm = Arrays.copyOf(pcm, pcm.length - pcm.length % blockAlign);
		tracks.add(new Track(song, pcm));
		timelineLength += pcm.length;
	}

	// ---- helpers

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String text(byte[] bytes, int at, int count)
	{
		return new String(bytes, at, Math.min(count, bytes.length - at), StandardCharsets.ISO_8859_1);
	}

	private static int getInt(byte[] bytes, int at)
	{
		return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
	}

	private static int put(byte[] bytes, int at, String text)
	{
		for (int i = 0; i < text.length(); i++)
			bytes[at + i] = (byte)text.charAt(i);
		return at + text.length();
	}

	private static int putInt(byte[] bytes, int at, int value)
	{
		for (int i = 0; i < 4; i++)
			bytes[at + i] = (byte)(value >>> (8 * i));
		return at + 4;
	}
}
