/*
 * Runs once per screen activity listed in the manifest, each opened from HomeActivity's list and
 * then driven through playback, modes, sharing, sound settings, track info, downloads, refresh,
 * rebinding and rotation. Setup starts one StreamServer for the whole class on a free port and
 * sends requests for its default port there through the default ProxySelector. It also records the
 * cache and ringtone broadcasts and reads the screen's arrays by resource name. Each wait goes
 * through waitFor, which pumps AppHost so started services run, and close undoes setup so that
 * static registries do not carry state into the next screen.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.stub.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every job of each screen, started from the home screen and driven through the screen itself:
 * its views, options menu and row context menus, the broadcasts and the intents it sends. The
 * services it starts are run by AppHost as the system would run them. Every screen of the manifest
 * runs; the tests use what all screens share (layouts, ids, menus, arrays, intents), and where a
 * screen's code does a job its own way (track info), the expectation is read from that code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreensTest.PlatformManagedDialogs.class)
public class ScreensTest {
	/**
	 * The "{0}" name shows each run's screen class in the results.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws IOException {
		// Every full screen the manifest declares, as the home screen lists them; the screens that
		// offer track info alone follow them and are run by TrackInfoScreensTest.
		return manifestScreens(false);
	}

	/** The manifest's screens above its TRACK INFO SCREENS marker, or (trackInfo) below it. */
	static List<Object[]> manifestScreens(boolean trackInfo) throws IOException {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Resolved against the working directory, and the manifest must hold the marker, because
		// with indexOf at −1 either substring call throws.
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		int marker = manifest.indexOf("<!-- TRACK INFO SCREENS");
		// Counts only activity names made of a dot, "Audio" and digits, in manifest order.
		Matcher m = Pattern.compile("<activity android:name=\"\\.(Audio\\d+)\"")
				.matcher(trackInfo ? manifest.substring(marker) : manifest.substring(0, marker));
		while (m.find()) {
			screens.add(new Object[] { m.group(1) });
		}
		return screens;
	}

	private static final String P = "com.mivorio.dev679836.app703262.";
	/** The screens whose file-info task has a TrackInfoListener; the others' MetadataListener gets no tags. */
	private static final List<String> FILE_TAGS = Arrays.asList("Audio223538", "Audio223741", "Audio223750",
			"Audio223759", "Audio223762");
	/**
	 * The screens with a helper set: their error runnable also shows a toast, and a stream status
	 * page that fails leaves the progress dialog until it is cancelled.
	 */
	private static final List<String> HELPER_SET = Arrays.asList("Audio223538", "Audio223741");
	/**
	 * Shared by every run of the class: started by the first setup and stopped after the last
	 * test.
	 */
	private static StreamServer server;
	/** Where the requests for localhost:8765 go: the stand-in, or a server with no status page. */
	private static volatile int port;

	private final String screen;
	private Application app;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private String[] titles;
	private String[] files;
	private List<String> types;
	/** The system's part: bindings, the services the screen starts (run by host.pump()). */
	private AppHost host;
	/** The broadcasts of the actions listened to. */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	/**
	 * The data arrays point the remote and live tracks at the stand-in on localhost:8765. Each run
	 * starts its own on a free port and sends the requests for localhost:8765 there, through an
	 * HTTP proxy setting, so that runs in parallel neither share nor stop one another's stand-in.
	 */
	private static final ProxySelector TO_STAND_IN = new ProxySelector() {
		@Override
		public List<Proxy> select(URI uri) {
			// Only requests to localhost on StreamServer.DEFAULT_PORT go through an HTTP proxy to
			// the current port, and all others go direct. port is read on each request, so
			// changing it within a test redirects the next request.
			return Collections.singletonList("localhost".equals(uri.getHost()) && uri.getPort() == StreamServer.DEFAULT_PORT
					? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port))
					: Proxy.NO_PROXY);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	};
	/**
	 * The default selector in force before this test, put back in close.
	 */
	private ProxySelector proxySelector;

	@AfterClass
	public static void stopStandIn() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Before
	public void openFromTheHomeScreen() throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port; getPort then gives the one bound.
			server = new StreamServer(0, new File(StreamServer.DEFAULT_FOLDER), StreamServer.DEFAULT_MAX_LISTENERS);
			server.start();
		}
		// Set on every setup, because the status-page test points port at another server.
		port = server.getPort();
		proxySelector = ProxySelector.getDefault();
		ProxySelector.setDefault(TO_STAND_IN);
		app = RuntimeEnvironment.getApplication();
		host = new AppHost(app);
		IntentFilter filter = new IntentFilter();
		// Only these three broadcasts are recorded; count and last read from them.
		for (String action : new String[] { "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
				"SetRingtoneService.RINGTONE_SET" }) {
			filter.addAction(P + action);
		}
		// The filter must hold every category an intent carries, so this lets through broadcasts
		// that add the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// The screen's own arrays, found by name; id fails the test when a name is missing.
		titles = app.getResources().getStringArray(id(screen + "_track_titles", "array"));
		files = app.getResources().getStringArray(id(screen + "_track_files", "array"));
		types = Arrays.asList(app.getResources().getStringArray(id(screen + "_track_types", "array")));

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = find(home.getWindow().getDecorView(), ListView.class);
		String title = app.getString(id(screen + "_activity_title", "string"));
		int position = -1;
		// Takes the last list entry whose text equals the screen's title.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
				position = i;
			}
		}
		assertTrue(screen + " is on the home screen", position >= 0);
		list.performItemClick(null, position, position);
		// The shadow records the activity the home screen started, so its intent can be checked
		// and reused.
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(P + screen, opened.getComponent().getClassName());
		// Starts the screen with the very intent the home screen sent, so whatever that intent
		// carries reaches the screen.
		controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), opened).setup();
		activity = controller.get();
		// The list fills later, so setup waits until every title has an adapter item.
		waitFor("the list", () -> rows() == titles.length);
	}

	/**
	 * LocalBroadcastManager and the cache service's registry of maps are static and outlive a test:
	 * the screen's and the services' receivers, and the maps they registered, go with it.
	 */
	@After
	public void close() throws Exception {
		controller.pause().stop().destroy();
		host.stop();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap(screen + "_cache.dat", null);
		// Restored last, after the screen and the services have been stopped.
		ProxySelector.setDefault(proxySelector);
	}

	@Test
	public void showsTheList() {
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], rowTitle(i));
		}
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(activity.getString(id(screen + "_activity_title", "string")),
				String.valueOf(((Toolbar) view(R.id.toolbar)).getTitle()));
	}

	@Test
	public void playsARow() throws Exception {
		row(1).performClick();
		// The tap starts AudioService with PLAY and the row's index as TRACK_INDEX.
		assertEquals(1, ran(P + "audio.action.PLAY").getIntExtra(P + "extra.TRACK_INDEX", -1));
		waitPlaying(1);
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		// In every screen's data, row 1 lasts one minute, shown as 1:00.
		assertEquals("1:00", text(R.id.time_total));
	}

	@Test
	public void playPauseStopPreviousNextAndSeek() throws Exception {
		row(0).performClick();
		waitPlaying(0);
		click(R.id.pause);
		// Pausing swaps the buttons: play is shown and pause is hidden.
		waitFor("paused", () -> visible(R.id.play) && !visible(R.id.pause));
		click(R.id.play);
		waitPlaying(0);
		click(R.id.next);
		waitPlaying(1);
		click(R.id.prev);
		waitPlaying(0);
		seek(3000);
		// Stop is reached through the options menu, not through a button.
		menu().performIdentifierAction(R.id.stop, 0);
		waitFor("stopped", () -> visible(R.id.play) && "0:00".equals(text(R.id.time_current)));
		// The last service intent run is STOP, so nothing was started after it.
		assertEquals(P + "audio.action.STOP", host.ran.get(host.ran.size() - 1).getAction());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
		// One tap turns shuffle on, shows the "on" toast and checks the menu's shuffle-on item.
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		List<String> shown = new ArrayList<String>();
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
		for (int i = 0; i < rows(); i++) {
			shown.add(rowTitle(i));
			// Rows follow the shuffled order the adapter holds, and together they still show every
			// title.
			assertEquals("row " + i + " shows the shuffled playlist's track", adapter.getItem(i).title, shown.get(i));
		}
		assertTrue(shown.containsAll(Arrays.asList(titles)));
		menu().performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
		// From off, the first tap turns shuffle on and the second turns it off, so the latest
		// toast is the off text.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// The running AudioService, so its repeat mode can be read directly.
		AudioService audio = (AudioService) host.service(AudioService.class);
		// Repeat goes from off to one track on a tap, the menu then sets all tracks, and a tap
		// from all tracks turns it off.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		menu().performIdentifierAction(R.id.repeat_mode_all, 0);
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void sharesFromTheMenuAndFromARow() {
		// listening_to with an empty argument gives the prefix that every share text starts with.
		String prefix = app.getString(R.string.listening_to, "");
		menu().performIdentifierAction(R.id.share, 0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(prefix));
		int remote = types.indexOf("remote");
		// Group 4 in a remote row's menu shares that track: its title follows the prefix, and the
		// text ends with a space and the track's file string.
		rowMenu(remote, 4);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", sent.getType());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(prefix + titles[remote]) && text.endsWith(" " + files[remote]));
	}

	@Test
	public void setsRingtoneNotificationAndAlarmFromARow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric has no MediaStore: SetRingtoneServiceTest's stand-in takes the sounds' rows.
		ShadowContentResolver.registerProviderInternal("0@media",
				Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media"));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int asset = types.indexOf("asset");
		// Not yet allowed to write settings: the screen asks, OK opens the system's screen, whose answer resumes it.
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 1 asks for the ringtone; with settings writes refused, the screen first shows a
		// dialog.
		rowMenu(asset, 1);
		ok(ShadowDialog.getLatestDialog());
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		// Groups 2 and 3 ask for the notification and alarm sounds.
		rowMenu(asset, 2);
		rowMenu(asset, 3);
		// pump runs the queued starts and returns the intents it ran, in order; the ringtone
		// service's intents must come in the order ringtone, notification, alarm.
		List<Intent> run = host.pump();
		int[] wanted = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int found = 0;
		for (Intent intent : run) {
			if (intent.getComponent().getClassName().equals(P + "SetRingtoneService")) {
				assertEquals(wanted[found++], intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
				AudioItem item = intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM");
				assertEquals(titles[asset], item.title);
			}
		}
		assertEquals(3, found);
		// Each SetRingtoneService run broadcasts RINGTONE_SET, so a count of three means all three
		// have finished.
		waitFor("three sounds set", () -> count(P + "SetRingtoneService.RINGTONE_SET") == 3);
		for (int type : wanted) {
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteTrackAndALiveStream() throws Exception {
		int remote = types.indexOf("remote");
		// Only the remote file gets an artist tag in the shadow retriever, keyed by its data
		// source with no headers.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[remote], new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		String[] descriptions = app.getResources().getStringArray(id(screen + "_track_descriptions", "array"));
		// A file's tags show where the screen has a tags receiver (TrackInfoListener); the others give
		// the file task a MetadataListener, which gets no tags, and leave the tag rows out.
		boolean tags = FILE_TAGS.contains(screen);
		// For the asset and the remote file: no stream status row, the array's description, and
		// tag rows as FILE_TAGS decides.
		for (int file : new int[] { types.indexOf("asset"), remote }) {
			Dialog info = trackInfo(file);
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(descriptions[file], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
			if (tags && file == remote) {
				assertEquals("Remote Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
			}
			// Without tags, the artist, album and year rows must be hidden; with tags, only the
			// remote artist is checked.
			for (int row : tags ? new int[0] : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text }) {
				assertEquals(View.GONE, info.findViewById(row).getVisibility());
			}
			ok(info);
			assertFalse(info.isShowing());
		}
		// The stream's dialog shows a status line that starts with the online or the offline text,
		// depending on what the server answered.
		Dialog info = trackInfo(types.indexOf("stream"));
		TextView status = info.findViewById(R.id.shoutcast_text);
		assertEquals(View.VISIBLE, status.getVisibility());
		String shown = status.getText().toString();
		assertTrue(shown, shown.startsWith(app.getString(R.string.metadata_status_online))
				|| shown.startsWith(app.getString(R.string.metadata_status_offline)));
	}

	@Test
	public void asksForAFailedStreamStatusPageOnce() throws Exception {
		AtomicBoolean asked = new AtomicBoolean();
		HttpServer noStatusPage = AppHost.startNoStatusPage(asked);
		try {
			// The proxy reads port on each request, so requests for the default port now reach the
			// server without a status page.
			port = noStatusPage.getAddress().getPort();
			int stream = types.indexOf("stream");
			// Helper-set screens open track info through the row menu, wait for the request, pump,
			// and then cancel the progress dialog the failure leaves open; the other screens close
			// their info dialog with OK.
			if (HELPER_SET.contains(screen)) {
				rowMenu(stream, 6);
				waitFor("the failed status page", asked::get);
				Thread.sleep(200);
				host.pump();
				ShadowDialog.getLatestDialog().cancel();
			} else {
				ok(trackInfo(stream));
			}
			// getAndSet(false) checks the first request and clears the flag, so the flag can then
			// show whether the status page was asked for a second time.
			assertTrue(asked.getAndSet(false));
			Dialog info = trackInfo(stream);
			assertFalse("the status page is asked for again", asked.get());
			// The failure is remembered: the second showing has no status row.
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			noStatusPage.stop(0);
		}
	}

	@Test
	public void bindsThePlayerAgainAfterItsServiceWentAway() throws Exception {
		ServiceConnection player = null;
		// Takes the activity's ServiceConnection field whose name has no "cache" in it as the
		// player connection; if several match, the last one wins.
		for (Field field : activity.getClass().getDeclaredFields()) {
			if (field.getType() == ServiceConnection.class && !field.getName().toLowerCase().contains("cache")) {
				field.setAccessible(true);
				player = (ServiceConnection) field.get(activity);
			}
		}
		// Acts as if the player service went away, which the screen must answer by binding again
		// on its next start.
		player.onServiceDisconnected(new ComponentName(app, AudioService.class));
		controller.pause().stop();
		// The shadow application lists the live bindings, so stopping must remove this connection
		// from them and starting must add it back.
		assertFalse("unbound when stopped", shadowOf(app).getBoundServiceConnections().contains(player));
		controller.start().resume();
		assertTrue("bound again", shadowOf(app).getBoundServiceConnections().contains(player));
		row(1).performClick();
		waitPlaying(1);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void removesTheProgressDialogWhenNoTrackIsPending() throws Exception {
		activity.showDialog(3); // the progress dialog, with no track asked for
		Dialog progress = ShadowDialog.getLatestDialog();
		// Idling lets the screen see that no track is pending and take the dialog down.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		activity.showDialog(3);
		// A second showDialog builds a new dialog, because removeDialog drops a managed dialog
		// while dismissDialog would keep it for reuse.
		assertNotSame("removed, not kept", progress, ShadowDialog.getLatestDialog());
		// A helper set's error runnable also shows a toast; the others' inline code only removes it.
		assertEquals(HELPER_SET.contains(screen) ? app.getString(R.string.unable_to_get_track_info) : null,
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsDeletesPlaysRewindsAndCancelsFromARow() throws Exception {
		int remote = types.indexOf("remote");
		// Group 12 starts FileDownloader with the track's file as FROM_URI.
		rowMenu(remote, 12);
		assertEquals(files[remote], ran(P + "FileDownloader").getStringExtra(P + "extra.FROM_URI"));
		waitFor("the download", () -> count(P + "AudioCache.broadcast.DOWNLOADED") == 1);
		// The DOWNLOADED broadcast's TO_PATH names the cached copy on disk.
		File copy = new File(last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertTrue(copy.length() > 0);
		// Group 19 deletes the cached copy, which must then be gone from disk.
		rowMenu(remote, 19);
		waitFor("the deletion", () -> count(P + "AudioCache.broadcast.DELETED") == 1);
		assertFalse(copy.exists());

		// Group 11 downloads and plays, so the wait needs a second DOWNLOADED and the row playing.
		rowMenu(remote, 11);
		waitFor("download and play", () -> count(P + "AudioCache.broadcast.DOWNLOADED") == 2 && isPlaying(remote));
		assertEquals(remote, ran(P + "audio.action.PLAY").getIntExtra(P + "extra.TRACK_INDEX", -1));
		seek(5000);
		// Group 18 rewinds; a position under one second counts as back at the start.
		rowMenu(remote, 18);
		waitFor("the rewind", () -> position() < 1000);

		// Last, as a cancel ends the downloader: another remote track, or this one deleted again.
		int other = types.lastIndexOf("remote");
		// With one remote track, its copy is deleted first, so that group 12 starts a new download
		// for group 13 to cancel.
		if (other == remote) {
			rowMenu(remote, 19);
			waitFor("the deletion", () -> count(P + "AudioCache.broadcast.DELETED") == 2);
		}
		rowMenu(other, 12);
		// Group 13 cancels the download just started, and the cancel carries the same FROM_URI.
		rowMenu(other, 13);
		assertEquals(files[other], ran(P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));
		AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
		// The wait ends once the cache item leaves QUEUED and DOWNLOADING, whatever state it ends
		// in.
		waitFor("the end of the cancelled download", () -> cache.getItem(files[other]).state != CacheItem.CacheState.QUEUED
				&& cache.getItem(files[other]).state != CacheItem.CacheState.DOWNLOADING);
	}

	@Test
	public void refreshesThePlaylist() throws Exception {
		Menu menu = menu();
		menu.performIdentifierAction(R.id.refresh, 0);
		// The refresh item's action view stays expanded while the manager runs EXPAND and
		// collapses when the list is back.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertTrue(ran(P + screen + ".PlaylistManager.action.EXPAND") != null);
		waitFor("the refreshed list", () -> !menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(titles.length, rows());
	}

	@Test
	public void keepsItsStateAcrossARotation() throws Exception {
		row(1).performClick();
		waitPlaying(1);
		click(R.id.indicator_repeat);
		int asset = types.indexOf("asset");
		// The info dialog is still open at the rotation, so it must be saved and shown again.
		trackInfo(asset);
		controller.recreate();
		// recreate builds a new activity instance, so the field is read again.
		activity = controller.get();
		waitFor("the list", () -> rows() == titles.length);
		waitPlaying(1);
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(titles[asset]));
	}

	// ---- shared helpers ----

	private int id(String name, String type) {
		// getIdentifier gives 0 for an unknown name, and the assertion then fails with that name
		// as its message.
		int id = app.getResources().getIdentifier(name, type, app.getPackageName());
		assertNotEquals(name, 0, id);
		return id;
	}

	private void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Allows up to 20 seconds, pumping the services and sleeping 10 ms between checks; the
		// condition is tried once before any pump.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			host.pump();
			Thread.sleep(10);
		}
	}

	/** The last service intent run with that action, or to that service. */
	private Intent ran(String actionOrService) throws Exception {
		// Pumps first, so intents just started are run and listed before the search.
		host.pump();
		// Searches newest first, matching the action or the component class name; fail throws, so
		// the return after it is never reached.
		for (int i = host.ran.size() - 1; i >= 0; i--) {
			Intent intent = host.ran.get(i);
			if (actionOrService.equals(intent.getAction()) || actionOrService.equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		fail("no service was started with " + actionOrService);
		return null;
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// A fixed 720 by 4000 size, tall enough to lay out many rows at once so that row() finds
		// their holders.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 4000);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// Lays out before each lookup, so views and rows reflect the latest changes.
		layout(activity);
		return (T) activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean visible(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		view(id).performClick();
	}

	private int rows() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) view(R.id.recycler)).getAdapter();
		// Zero while the screen has no adapter yet, so waitFor can poll before the list exists.
		return adapter != null ? adapter.getItemCount() : 0;
	}

	private View row(int position) {
		RecyclerView.ViewHolder holder = ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position);
		assertNotNull("row " + position, holder);
		return holder.itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	/** Opens a row's context menu (adapter items, then the screen's) and picks its item of a group. */
	private void rowMenu(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items carry the row position as their id, so the group and the id together pick one
			// item.
			if (item.getGroupId() == group && item.getItemId() == position) {
				// Hands the item to the screen as the system would when it is selected.
				activity.onContextItemSelected(item);
				return;
			}
		}
		fail("row " + position + " has no menu item of group " + group);
	}

	/** The options menu in the toolbar, as the screen has just prepared it. */
	private Menu menu() {
		// invalidateOptionsMenu only posts the rebuild; idling the looper for 50 ms lets the
		// screen prepare the menu before its checks are read.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return ((Toolbar) view(R.id.toolbar)).getMenu();
	}

	/** Pause shown, and the title shown is this row's (the longest title it holds: "Hum" is in "Hum (remote)"). */
	private boolean isPlaying(int position) {
		String shown = text(R.id.track_title);
		String title = "";
		for (String each : titles) {
			// Keeps the longest title that the shown text contains, so a shorter title that is
			// part of another does not count.
			title = shown.contains(each) && each.length() > title.length() ? each : title;
		}
		return visible(R.id.pause) && !visible(R.id.play) && title.equals(titles[position]);
	}

	private void waitPlaying(int position) throws Exception {
		waitFor("playing row " + position, () -> isPlaying(position));
	}

	/** Drags the seek bar as a user would; the player follows. */
	private void seek(int ms) throws Exception {
		SeekBar bar = view(R.id.seekbar);
		// fromUser is true, as in a drag; the time label must show the new time at once, before
		// the player has caught up.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
		assertEquals(TimeFormatter.format(ms), text(R.id.time_current));
		// The player's position must end between ms and ms + 1000, the upper bound left out.
		waitFor("the seek", () -> position() >= ms && position() < ms + 1000);
	}

	private int position() {
		return ((AudioService) host.service(AudioService.class)).getCurrentPosition();
	}

	/** Asks a row for its track info and waits for the info dialog. */
	private Dialog trackInfo(int position) throws Exception {
		rowMenu(position, 6);
		waitFor("the track info of row " + position, () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		Dialog info = ShadowDialog.getLatestDialog();
		// The dialog's title must begin with the row's title.
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(titles[position]));
		return info;
	}

	/** Presses a dialog's positive button. */
	static void ok(Dialog dialog) {
		// button1 is the id of an AlertDialog's positive button; idling afterwards runs its click
		// handler.
		dialog.findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The platform's managed dialogs: ShadowActivity keeps its own, which skips onPrepareDialog when
	 * a dialog is shown again and saves none across a rotation; the screens rely on both.
	 */
	@Implements(Activity.class)
	public static class PlatformManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// A reflector call marked @Direct runs Activity's own method and goes around this
			// shadow, so the platform's managed-dialog code runs.
			return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	/**
	 * A depth-first search that returns the first view of the type, the root included, or null
	 * when there is none.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
