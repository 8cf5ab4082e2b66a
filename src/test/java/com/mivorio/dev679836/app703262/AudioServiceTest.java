/*
 * Drives AudioService through start intents and its binder over ShadowMediaPlayer, checking the
 * broadcasts it sends and the state of its playlist. setUp registers media info for three URLs, so
 * preparation and completion depend only on main-looper time, which idle advances. Each broadcast
 * is turned into a "NAME extra" string, and events() drains them, so each assertion covers only
 * what happened since the last one. Tests first set a playlist and then send actions such as PLAY,
 * PAUSE or NEXT with new start ids.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven through its intents and its binder, over ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev679836.app703262.";
	/**
	 * No server runs on these URLs. Playback relies only on the media info registered for them.
	 */
	private static final String URL_ONE = "http://localhost:8765/audio/one.wav";
	private static final String URL_TWO = "http://localhost:8765/audio/two.wav";
	private static final String URL_BAD = "http://localhost:8765/audio/bad.wav";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Strips the shared prefix, so "...broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
			String name = intent.getAction().substring((P + "broadcast.").length());
			// The first extra present wins, in the order STATE, SEEK_POSITION, NOW_PLAYING_TEXT,
			// then ERROR_MESSAGE. The -9 default cannot appear because hasExtra is checked first.
			// A broadcast with none of these extras, such as TRACK_CHANGED, is recorded by name
			// alone.
			String extra = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
					: intent.hasExtra(P + "extra.SEEK_POSITION") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -9)
					: intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
					: intent.getStringExtra(P + "extra.ERROR_MESSAGE");
			events.add(extra == null ? name : name + " " + extra);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private int startId;

	@Before
	public void setUp() {
		// URL_ONE lasts 3000 ms and prepares in 100 ms, which is why the tests idle 100 ms to
		// reach Playing and 3000 ms to reach completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_ONE), new ShadowMediaPlayer.MediaInfo(3000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_TWO), new ShadowMediaPlayer.MediaInfo(2000, 100));
		// With a preparation delay of -1 the track does not reach Playing during the 1000 ms that
		// test idles.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_BAD), new ShadowMediaPlayer.MediaInfo(2000, -1));
		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// loadedPlaylist is static, so it is cleared in case a previous test left a playlist
		// behind.
		AudioService.loadedPlaylist = null;

		controller = Robolectric.buildService(AudioService.class).create();
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(P + "audio.action.START"));
		service = (AudioService) binder.serviceReference.get();
		playlist = build("test.Screen", URL_ONE, URL_TWO);
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	private static Playlist build(String id, String... urls) {
		// Titles follow the URLs. A first URL of URL_BAD gives "Bad", and copyOf trims the titles
		// to the URL count, so a single URL_BAD gives ["Bad"].
		String[] titles = { URL_BAD.equals(urls[0]) ? "Bad" : "One", "Two" };
		String[] types = new String[urls.length];
		Arrays.fill(types, "remote");
		return new Playlist.PlaylistExpander(id, "test").addTracks(urls, Arrays.copyOf(titles, urls.length),
				new String[urls.length], types).build();
	}

	private Intent intent(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
		// An index of -1 leaves TRACK_INDEX out for actions that take none.
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		return intent;
	}

	private void send(String action, int index) {
		send(intent(action, index));
	}

	private void send(Intent intent) {
		// Each send uses a new start id and then runs only the main-looper tasks that are already
		// due.
		controller.withIntent(intent).startCommand(0, ++startId);
		idle(0);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts since the last call, as "ACTION extra". */
	private List<String> events() {
		List<String> copy = new ArrayList<String>(events);
		events.clear();
		return copy;
	}

	private void playFirstTrack() {
		send("PLAY", 0);
		idle(100);
		events();
	}

	@Test
	public void playsATwoTrackPlaylistThenStopsAtTheEnd() {
		send("PLAY", 0);
		// These three events arrive before preparation ends, so the player is not yet prepared.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED Preparing"), events());
		assertFalse(service.isPrepared());
		idle(100);
		assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 0"), events());
		assertTrue(service.isPlaying() && service.isPrepared() && service.isStreaming());
		assertEquals(3000, service.getDuration());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		assertEquals("One", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

		// After 3000 ms track One completes and track Two starts preparing.
		idle(3000);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing"), events());
		// 100 ms to prepare plus 2000 ms of play reach the end of the list. Playback then stops
		// and the index becomes -1.
		idle(100 + 2000);
		assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 0", "STATE_CHANGED Stopped", "POSITION_CHANGED 0"), events());
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCachedCopyPlaysFromItsFile() throws Exception {
		AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		File file = new File(context.getCacheDir(), "one.wav");
		assertTrue(file.createNewFile());
		cacheService.cache.setFilePath(URL_ONE, file.getAbsolutePath());
		cacheService.setItemFlag(URL_ONE, true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 100));
		// Bound requests for AudioCacheService get this instance's binder. The AudioService is
		// rebuilt after this is set up and is expected to play the file, not stream.
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
				new ComponentName(context, AudioCacheService.class), cacheService.onBind(null));
		controller.destroy();
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		service.setPlaylist(playlist);
		playFirstTrack();
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}

	@Test
	public void completionRepeatsOneTrackOrStartsOverWithAllTracks() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playFirstTrack();
		idle(3000);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED Preparing"), events());
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// This covers One again (100 + 3000), then Two (100 + 2000), then 100 ms to prepare One,
		// ending on index 0 while it plays.
		idle(100 + 3000 + 100 + 2000 + 100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void pausesResumesSeeksAndStops() {
		playFirstTrack();
		idle(1000);
		send("PAUSE", -1);
		// After 1000 ms of play the pause reports 1000. The position holds at 1000 during the next
		// 1000 ms of idling.
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 1000"), events());
		idle(1000);
		send("PLAY", 0);
		assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 1000"), events());

		service.seekTo(2500);
		idle(0);
		assertEquals(Arrays.asList("POSITION_CHANGED 2500"), events());
		assertEquals(2500, service.getCurrentPosition());

		send("STOP", -1);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "POSITION_CHANGED 0"), events());
		assertFalse(service.isPrepared());
		// After a stop, both duration and position read -1.
		assertEquals(-1, service.getDuration());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousWrapAtBothEnds() {
		playFirstTrack();
		// PREVIOUS from index 0 wraps to 1, and NEXT from 1 wraps back to 0. Only the final track
		// reaches Playing because 100 ms are idled only after NEXT.
		send("PREVIOUS", -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Two", service.getNowPlayingText());
		send("NEXT", -1);
		idle(100);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two", "STATE_CHANGED Preparing",
				"TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing", "POSITION_CHANGED 0"), events());
	}

	@Test
	public void aTrackThatFailsToPrepareStopsWithAnError() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener keeps each player's shadow so the test can fire an error on the
		// first one.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		service.setPlaylist(build("test.Screen", URL_BAD));
		send("PLAY", 0);
		idle(1000);
		// The error is fired while the bad track is still preparing.
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Bad", "STATE_CHANGED Preparing",
				"STATE_CHANGED Stopped", "POSITION_CHANGED 0", "ERROR Unable to play Bad"), events());
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndStartsWhenItIsLoaded() {
		// A PLAY for an unloaded playlist id starts the service in the PendingIntent and sends no
		// broadcasts. Once onPlaylistLoaded passes that playlist in, it plays from index 1, and
		// the old playlist is left Stopped.
		Intent load = new Intent("load", null, context, AudioCacheService.class);
		Intent play = intent("PLAY", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "other.Screen")
				.putExtra(P + "extra.TITLE", "Two")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
		send(play);
		List<String> started = new ArrayList<String>();
		for (Intent i : shadowOf(context).getAllStartedServices()) {
			started.add(i.getAction());
		}
		assertTrue(started.contains("load"));
		assertTrue(events().isEmpty());

		Playlist other = build("other.Screen", URL_ONE, URL_TWO);
		AudioService.onPlaylistLoaded(other);
		idle(100);
		assertSame(other, service.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, other.playerState);
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
	}
}
