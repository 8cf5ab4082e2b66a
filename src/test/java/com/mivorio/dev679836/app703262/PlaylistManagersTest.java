/*
 * Runs the same jobs against each of 21 IntentService playlist managers, each found by class name
 * from a screen id: load, expand from resource arrays, save, staleness by age, and cancel. Each
 * test builds an explicit intent whose action carries the screen prefix and runs it with
 * Robolectric's IntentServiceController. It then idles the main looper so local broadcasts are
 * delivered and checks the last matching broadcast the receiver recorded. A manager's current
 * playlist is static and reached by reflection, and AudioService.loadedPlaylist is cleared before
 * each test so a result cannot come from an earlier one.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of all 21 playlist managers, each started through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String P = "com.mivorio.dev679836.app703262.";
	/**
	 * Extra keys carry no screen id, unlike actions and broadcasts, so every manager reads the
	 * same extras.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 3600000.
	 */
	private static final long DAY = 86400000L;

	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> all = new ArrayList<Object[]>();
		for (String screen : ("223538 223541 223544 223732 223734 223741 223745 223750 223753 223756 223757"
				+ " 223758 223759 223762 223763 223764 223766 223769 223772 223778 223783").split(" ")) {
			all.add(new Object[] { "Audio" + screen });
		}
		return all;
	}

	private final String screen;
	private final String fileName;
	private final Class<? extends IntentService> manager;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	public PlaylistManagersTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		this.fileName = screen + "_playlist.json";
		// A screen id without a manager class fails the run at construction with
		// ClassNotFoundException.
		this.manager = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
	}

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
			// Each of the five broadcast names gets this screen's prefix, so the receiver hears
			// only this run's manager.
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		}
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so this lets through broadcasts that add the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The save-then-load and stale tests read this static, so it starts each test empty.
		AudioService.loadedPlaylist = null;
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		handle(load(DAY));
		// Nothing has been written under fileName in this test, so the manager answers with
		// NOT_FOUND in the STATUS extra.
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() throws Exception {
		// EXPAND fills the manager's current playlist, so one with this screen's id and a name is
		// set first; the saved file keeps that name.
		setCurrentPlaylist(new Playlist.PlaylistExpander(P + screen, "key/" + screen).build());
		Intent expand = intent("EXPAND");
		// Every run reads the arrays of Audio223538, whatever its own screen is; those arrays give
		// five tracks, the last a live stream.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio223538_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio223538_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio223538_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio223538_track_types);
		expand.putExtra(EXTRA + "FILENAME", fileName);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		handle(expand);

		// PLAYLIST_ID echoes the id of the playlist that was set, not anything taken from the
		// arrays.
		assertEquals(P + screen, assertBroadcast("PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast("PLAYLIST_SAVED", null);
		// A separate loader reads the file back, so the checks that follow see what reached disk.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, fileName);
		Playlist saved = loader.readPlaylist(app);
		assertEquals(5, saved.size());
		assertEquals("key/" + screen, saved.name);
		assertTrue(saved.getItem(4).type.isLiveStream());
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() {
		Playlist playlist = new Playlist.PlaylistExpander(P + screen, "key")
				.addTracks(new String[] { "audio/chime.wav", "http://localhost:8765/live" },
						new String[] { "Chime", "Live" }, new String[] { "", "" }, new String[] { "asset", "stream" })
				.build();
		setCurrentPlaylist(playlist);
		Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", fileName);
		handle(save);
		assertBroadcast("PLAYLIST_SAVED", null);

		// With the current playlist cleared, only the load can give back a playlist with the same
		// order.
		setCurrentPlaylist(null);
		// A one-day limit is far above the age of a file written moments before.
		handle(load(DAY));
		assertEquals(P + screen, assertBroadcast("PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load puts its result both in AudioService.loadedPlaylist and in the
		// manager's current playlist.
		assertTrue(AudioService.loadedPlaylist.hasSameOrder(playlist));
		assertTrue(getCurrentPlaylist().hasSameOrder(playlist));
	}

	@Test
	public void aFileSavedTwentyFiveHoursAgoIsStale() throws Exception {
		// 25 hours is one hour past the one-day limit, so the load must report STALE and set
		// nothing.
		saveFile(System.currentTimeMillis() - 25 * 3600000L);
		handle(load(DAY));
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
		assertNull(AudioService.loadedPlaylist);
	}

	@Test
	public void cancelWinsOverALoad() throws Exception {
		saveFile(System.currentTimeMillis());
		// create() builds the service without running it, so CANCEL reaches onStartCommand before
		// handleIntent runs the waiting LOAD.
		IntentServiceController<? extends IntentService> loading = Robolectric.buildIntentService(manager, load(0)).create();
		loading.get().onStartCommand(intent("CANCEL"), 0, 1);
		loading.handleIntent();
		// Idling the main looper delivers the queued local broadcasts to the receiver.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertBroadcast("ERROR", "CANCELLED_LOADING");
	}

	@Test
	public void cancelWinsOverAnExpand() {
		setCurrentPlaylist(new Playlist.PlaylistExpander(P + screen, "key").build());
		IntentServiceController<? extends IntentService> expanding = Robolectric.buildIntentService(manager, intent("EXPAND")).create();
		expanding.get().onStartCommand(intent("CANCEL"), 0, 1);
		expanding.handleIntent();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast: the cancelled expand sends only its error, with no
		// PLAYLIST_EXPANDED or PLAYLIST_SAVED.
		assertEquals("one broadcast: " + received, 1, received.size());
		assertBroadcast("ERROR", "CANCELLED_EXPANDING");
	}

	private Intent intent(String action) {
		// Explicit intent: the action holds this screen's prefix and the component is this run's
		// manager class.
		return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
	}

	private Intent load(long maxAge) {
		Intent load = intent("LOAD");
		load.putExtra(EXTRA + "FILENAME", fileName);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return load;
	}

	private void handle(Intent intent) {
		// A fresh service runs just this one intent, and the looper idle then flushes the
		// broadcasts it sent.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last broadcast, checked for its action and, when given, its STATUS extra. */
	private Intent assertBroadcast(String name, String status) {
		Intent last = null;
		// Every recorded broadcast is scanned and a later match replaces an earlier one; the
		// assertion message lists all broadcasts when none matched.
		for (Intent intent : received) {
			if (intent.getAction().endsWith(".broadcast." + name)) {
				last = intent;
			}
		}
		assertNotNull(name + " in " + received, last);
		if (status != null) {
			assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
		}
		return last;
	}

	/** A saved one-track playlist whose recorded save time is the one given. */
	private void saveFile(long savedAt) throws Exception {
		Playlist playlist = new Playlist.PlaylistExpander(P + screen, "key")
				.addTracks(new String[] { "audio/hum.wav" }, new String[] { "Hum" }, new String[] { "" },
						new String[] { "asset" })
				.build();
		// Saved through the loader, then the JSON "timestamp" field is rewritten, so the load's
		// age check sees the file as saved at savedAt.
		new Playlist.PlaylistLoader(playlist).save(app, fileName);
		File file = app.getFileStreamPath(fileName);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", savedAt);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Each manager has one static setter and one static getter of its current playlist. */
	private void setCurrentPlaylist(Playlist playlist) {
		try {
			// The static method returning void that takes one Playlist, whatever its name.
			staticMethod(void.class, Playlist.class).invoke(null, playlist);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Playlist getCurrentPlaylist() {
		try {
			// The static method with no parameters that returns Playlist.
			return (Playlist) staticMethod(Playlist.class).invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Method staticMethod(Class<?> returns, Class<?>... parameters) {
		// Takes the first declared static method whose return type and parameter types match
		// exactly; setAccessible lets private ones be called too.
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), parameters)) {
				method.setAccessible(true);
				return method;
			}
		}
		// A manager without such a method fails the test with an assertion naming the class.
		throw new AssertionError("no static " + returns + " method in " + manager);
	}
}
