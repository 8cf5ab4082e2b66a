/*
 * Tests AudioCacheService end to end over a loopback HttpServer. The server answers a whole track,
 * an HTML page and a slow 4 MiB stream. Every cache broadcast is collected into one list through a
 * LocalBroadcastManager receiver, and find, loaded and statuses search that list. Tests call
 * onStartCommand on one directly built instance. pumpUntil and pumpFor then poll pump, which runs
 * the main looper and hands recorded service starts to instances kept in running. State lives in
 * the test fields, which JUnit recreates for each test.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioCacheService with FileDownloader and the cache file services against a local HTTP server.
 * Robolectric only records startService, so deliver() plays the system: it starts the recorded
 * intents on one instance per service class and destroys an instance that stopped itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheServiceTest {
	/**
	 * This is the package prefix used to build both broadcast actions and service class names.
	 */
	private static final String P = "com.mivorio.dev679836.app703262.";
	/**
	 * The track is 49152 bytes, each equal to i*31 truncated to a byte. For example, i = 9 gives
	 * 279, stored as 23. Because the pattern is not constant, a shifted or shortened copy fails
	 * assertArrayEquals.
	 */
	private static final byte[] TRACK = new byte[48 * 1024];

	static {
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) (i * 31);
		}
	}

	private Application app;
	private HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private String base;
	/**
	 * The slow handler counts this down exactly once, in finally, whether it finished or the
	 * client dropped.
	 */
	private final CountDownLatch slowClosed = new CountDownLatch(1);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private BroadcastReceiver receiver;
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final List<Intent> otherStarts = new ArrayList<Intent>();
	/**
	 * Holds one controller per service class name, created on that class's first delivered start.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Records the latest start id delivered to each class, which pump compares with the id passed
	 * to stopSelf.
	 */
	private final Map<String, Integer> lastStartId = new HashMap<String, Integer>();
	/**
	 * This counter is shared by all classes and starts at 0, so the first delivered id is 1.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Port 0 asks for a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets the slow handler run without blocking other requests.
		server.setExecutor(pool);
		server.createContext("/audio/track.mp3", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, "audio/mpeg", TRACK);
			}
		});
		server.createContext("/page.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
			}
		});
		// 4 MiB at about 400 KiB/s: still running when the test cancels it.
		server.createContext("/slow.mp3", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				// The declared length equals 512 writes of 8 KiB. At 20 ms per write the body
				// takes about 10 s, well beyond the moment the test cancels.
				exchange.sendResponseHeaders(200, 4 * 1024 * 1024);
				OutputStream out = exchange.getResponseBody();
				try {
					for (int i = 0; i < 512; i++) {
						out.write(new byte[8 * 1024]);
						out.flush();
						Thread.sleep(20);
					}
					out.close();
				} catch (IOException | InterruptedException e) {
					// the client went away
				} finally {
					// Counting down in finally lets the cancel test see the handler end even when
					// the write failed.
					slowClosed.countDown();
					exchange.close();
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR", "DELETED",
				"SAVED", "LOADED", "ALREADY_IN_CACHE" }) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The tests call this instance directly. It is not in running, so pump never restarts or
		// destroys it.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a process-wide singleton: receivers must not outlive the test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		// Destroys each instance that pump started and that had not stopped itself.
		for (ServiceController<? extends Service> started : running.values()) {
			started.destroy();
		}
		server.stop(0);
		// shutdownNow interrupts handler threads, including the slow one while it sleeps.
		pool.shutdownNow();
	}

	@Test
	public void downloadStoresTheFileAndMarksItDownloaded() throws Exception {
		String uri = base + "/audio/track.mp3";
		Intent done = download(uri, false, null);

		// STATUS_CHANGE broadcasts are filtered by EXTRA_FILE, and their order must be exactly
		// this.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
		assertNotNull(find(AudioCacheService.BROADCAST_DOWNLOADING, uri));
		String path = done.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		CacheItem item = service.getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(path, service.getFilePath(uri));
		// Looking up by the item's file name gives the same path as looking up by its URI.
		assertEquals(path, service.getFilePath(item.fileName));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked again, the cached copy answers at once, and the service leaves the foreground again.
		service.onStartCommand(downloadIntent(uri, false, null), 0, 2);
		// Start id 2 differs from the first download's id 1.
		pump();
		assertNotNull(find(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadWithAutoplayFiresThePendingIntentOnce() throws Exception {
		// The class name does not begin with the FileDownloader or AudioCache prefix, so pump
		// records its start in otherStarts.
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
		download(base + "/audio/track.mp3", true, autoplay);
		// The extra 300 ms after DOWNLOADED leaves room for a second firing, which the count of 1
		// rules out.
		pumpFor(300);

		assertEquals(1, otherStarts.size());
		assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String uri = base + "/slow.mp3";
		service.onStartCommand(downloadIntent(uri, false, null), 0, 1);
		assertTrue(pumpUntil(new Condition() {
			public boolean met() {
				return find(AudioCacheService.BROADCAST_DOWNLOADING, uri) != null;
			}
		}));
		// The path is read while the download runs so that, after the cancel, both it and its
		// ".part" file can be checked.
		String path = service.getFilePath(uri);

		service.cancelDownload(uri);
		assertTrue(pumpUntil(new Condition() {
			public boolean met() {
				return slowClosed.getCount() == 0;
			}
		}));
		// After the server handler ends, 300 ms more lets the service finish cleaning up.
		pumpFor(300);

		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
		assertFalse(service.isCached(uri));
		// A null URI means any ERROR broadcast fails the test.
		assertTrue(find(AudioCacheService.BROADCAST_DOWNLOADED, uri) == null && find(AudioCacheService.BROADCAST_ERROR, null) == null);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void deleteRemovesTheCachedCopy() throws Exception {
		final String uri = base + "/audio/track.mp3";
		String path = download(uri, false, null).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
		assertTrue(pumpUntil(new Condition() {
			public boolean met() {
				return find(AudioCacheService.BROADCAST_DELETED, uri) != null;
			}
		}));

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// After a delete the item stays known, but its state goes back to READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
	}

	@Test
	public void cacheMapIsLoadedMergedAndSaved() throws Exception {
		// Two maps are written: one to audio_cache.dat with a cached entry, and one to
		// A1_cache.dat with a queued entry.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setFilePath("http://a/1.mp3", "1.mp3");
		shared.setCached("http://a/1.mp3", true);
		shared.save(app.getFileStreamPath("audio_cache.dat"));
		AudioCacheMap local = new AudioCacheMap(null);
		local.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
		local.save(app.getFileStreamPath("A1_cache.dat"));
		// Gathered before any file is selected: the first selection keeps it.
		service.setItemStatus("http://a/3.mp3", CacheItem.CacheState.QUEUED);

		service.selectCacheFile("audio_cache.dat");
		assertTrue(pumpUntil(loaded("audio_cache.dat")));
		assertTrue(service.isCached("http://a/1.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/3.mp3").state);
		// The merge must load A1_cache.dat, delete the file and set the notfound_A1_cache.dat
		// preference checked below.
		service.mergeAndDelete("A1_cache.dat");
		assertTrue(pumpUntil(loaded("A1_cache.dat")));
		assertTrue(pumpUntil(new Condition() {
			public boolean met() {
				return !app.getFileStreamPath("A1_cache.dat").exists();
			}
		}));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/2.mp3").state);
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_A1_cache.dat", false));

		service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
		assertTrue(pumpUntil(new Condition() {
			public boolean met() {
				return find(AudioCacheService.BROADCAST_SAVED, null) != null;
			}
		}));
		// Reading the file back checks that the save kept both the original entry and the merged
		// one.
		AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"));
		assertTrue(saved.isCached("http://a/1.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, saved.getStatus("http://a/2.mp3"));
		// The cache map for audio_cache.dat is set to null through a static method, so this state
		// is held beyond this service instance.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@Test
	public void htmlAnswerIsRefusedWithAnError() throws Exception {
		final String uri = base + "/page.html";
		service.onStartCommand(downloadIntent(uri, false, null), 0, 1);
		assertTrue(pumpUntil(new Condition() {
			public boolean met() {
				return find(AudioCacheService.BROADCAST_ERROR, null) != null;
			}
		}));

		// For the error broadcast, EXTRA_FILE carries text that includes the refused content type.
		assertTrue(find(AudioCacheService.BROADCAST_ERROR, null).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		assertFalse(service.isCached(uri));
		// The service still reports a path for the URI, but no file may exist there.
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	private interface Condition {
		boolean met();
	}

	/**
	 * Content-Length is taken from body.length before the body is written, and close ends the
	 * exchange.
	 */
	private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Intent downloadIntent(String uri, boolean autoplay, PendingIntent autoplayIntent) {
		Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		// The PendingIntent extra is added only when one is given.
		if (autoplayIntent != null) {
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		return intent;
	}

	/** Runs a DOWNLOAD to its end and returns the service's DOWNLOADED broadcast. */
	private Intent download(final String uri, boolean autoplay, PendingIntent autoplayIntent) throws Exception {
		service.onStartCommand(downloadIntent(uri, autoplay, autoplayIntent), 0, 1);
		assertTrue(pumpUntil(new Condition() {
			public boolean met() {
				return find(AudioCacheService.BROADCAST_DOWNLOADED, uri) != null;
			}
		}));
		return find(AudioCacheService.BROADCAST_DOWNLOADED, uri);
	}

	/**
	 * Matches only a LOADED broadcast whose EXTRA_FILENAME equals the given name.
	 */
	private Condition loaded(final String fileName) {
		return new Condition() {
			public boolean met() {
				for (Intent intent : broadcasts) {
					if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())
							&& fileName.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME))) {
						return true;
					}
				}
				return false;
			}
		};
	}

	/**
	 * Returns the first match in arrival order. A null uri matches a broadcast for any URI.
	 */
	private Intent find(String action, String uri) {
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())
					&& (uri == null || uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Status broadcasts carry the URI in EXTRA_FILE rather than EXTRA_FROM_URI.
	 */
	private List<String> statuses(String uri) {
		List<String> result = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
					&& uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
				result.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		}
		return result;
	}

	/**
	 * Pumps before every check, so a condition already true returns after one pump. It returns
	 * false once 10 s have passed.
	 */
	private boolean pumpUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.met()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	private void pumpFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			Thread.sleep(10);
		}
		// A final pump after the deadline delivers work queued during the last sleep.
		pump();
	}

	private void pump() throws Exception {
		// Idling first runs main-looper work that may call startService, so those starts can be
		// delivered below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Starts for any other class are kept in otherStarts and not run.
			if (!name.startsWith(P + "FileDownloader") && !name.startsWith(P + "AudioCache")) {
				otherStarts.add(intent);
				continue;
			}
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				running.put(name, controller);
			}
			// Each delivery gets a new global id, which is stored as that class's latest.
			controller.withIntent(intent).startCommand(0, ++startId);
			lastStartId.put(name, startId);
		}
		// stopSelf() stops at once, stopSelf(id) only when id is the latest start.
		for (String name : new ArrayList<String>(running.keySet())) {
			ServiceController<? extends Service> controller = running.get(name);
			int stopId = shadowOf(controller.get()).getStopSelfId();
			if (shadowOf(controller.get()).isStoppedBySelf() && (stopId == 0 || stopId == lastStartId.get(name))) {
				controller.destroy();
				running.remove(name);
			}
		}
		// A second idle runs work queued by the start commands and the destroys.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
