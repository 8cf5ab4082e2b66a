/*
 * Checks Playlist and AudioItem on their own: building through PlaylistExpander from resource
 * arrays or plain string arrays, track kinds, item matching and parceling, index bounds, next and
 * previous under each repeat mode, identity versus order, shuffling, and a PlaylistLoader round
 * trip with its failure and cancel states. The playlist helper makes lists in which each uri is
 * also its title and any uri starting with "http" is remote.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The Playlist, AudioItem and loader rules the screens and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each uri serves as its own title, and no descriptions are given; a uri starting with "http"
	 * is typed remote and any other asset.
	 */
	private static Playlist playlist(String id, String... uris) {
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			types[i] = uris[i].startsWith("http") ? "remote" : "asset";
		}
		return new Playlist.PlaylistExpander(id, "key").addTracks(uris, uris, new String[0], types).build();
	}

	@Test
	public void screenArraysBuildExpandablePlaylistsOfAllThreeKinds() {
		// Audio223772's type and file arrays are accepted as expandable.
		assertTrue(Playlist.isExpandable(app, R.array.Audio223772_track_types, R.array.Audio223772_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// With the context constructor, the id becomes the application's class name and the name
		// comes from path.
		expander.path = "Audio223538/key";
		Playlist list = expander.addTracks(app, R.array.Audio223538_track_files, R.array.Audio223538_track_titles,
				R.array.Audio223538_track_descriptions, R.array.Audio223538_track_types).build();
		assertEquals(app.getClass().getName(), list.id);
		assertEquals("Audio223538/key", list.name);
		assertEquals(5, list.size());
		// A new playlist has no current track (index −1) and a stopped player.
		assertEquals(-1, list.getCurrentIndex());
		assertSame(AudioService.PlayerState.Stopped, list.playerState);
		// Indexes 0, 1 and 4 of these arrays are the asset, a remote file and the live stream.
		AudioItem asset = list.getItem(0), remote = list.getItem(1), live = list.getItem(4);
		assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
		assertTrue(remote.isDownloadable() && remote.isRemote() && !remote.type.isLiveStream());
		assertTrue(live.type.isLiveStream() && live.isRemote() && !live.isDownloadable());
		assertEquals("Chime", asset.title);
	}

	@Test
	public void aCancelledExpanderBuildsNothingAndStaysCancelled() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "key");
		assertTrue(expander.isPending());
		expander.cancel();
		// Once cancelled, build gives null even with a track added, and the expander stays
		// cancelled rather than going back to pending.
		assertNull(expander.addTracks(new String[] { "a" }, null, null, null).build());
		assertTrue(expander.isCancelled());
	}

	@Test
	public void sameTrackAndEmptyItem() {
		Playlist a = playlist("id", "x.wav", "http://h/y.wav"), b = playlist("id", "x.wav", "http://h/y.wav");
		assertTrue(a.getItem(0).matches(b.getItem(0)));
		assertFalse(a.getItem(0).matches(b.getItem(1)));
		assertFalse(a.getItem(0).matches(AudioItem.empty()));
		// An empty item does not match anything, not even another empty item.
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));
		// areSame takes a null and answers false rather than throwing.
		assertFalse(AudioItem.areSame(null, a.getItem(0)));
		assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
	}

	@Test
	public void itemsSurviveAParcel() {
		AudioItem item = playlist("id", "http://h/y.wav").getItem(0);
		item.artist = "Band";
		Parcel parcel = Parcel.obtain();
		// Written, rewound to the start and read back; the artist set after building must survive
		// as well as the track.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader(), AudioItem.class);
		assertTrue(copy.matches(item));
		assertEquals("Band", copy.artist);
		parcel.recycle();
	}

	@Test
	public void indexesAndLookups() {
		Playlist list = playlist("id", "a", "b", "c");
		assertNull(list.getItem(3));
		assertFalse(list.isValidIndex(-1));
		// Setting an index outside 0..2 leaves it at −1.
		list.setCurrentIndex(7);
		assertEquals(-1, list.getCurrentIndex());
		list.setCurrentIndex(1);
		assertTrue(list.isCurrentIndex(1));
		assertEquals("b", list.getCurrentItem().uri);
		assertEquals("c", list.getUrl(2));
		// A matching item from another playlist is found, so indexOf compares tracks, not
		// references.
		assertEquals(2, list.indexOf(playlist("other", "c").getItem(0)));
		assertEquals(0, list.indexOfUri("a"));
		assertEquals(-1, list.indexOfUri("z"));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = playlist("id", "a", "b");
		// From −1, a manual next goes to 0; previous from 0 wraps to the last, 1; a manual next
		// from 1 wraps to 0.
		list.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(1, list.getCurrentIndex());
		list.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(1);
		// With no repeat, an automatic next from the last track ends play at −1, while ALL_TRACKS
		// wraps to 0.
		list.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(1);
		list.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps an automatic next on track 0, but a manual next still moves on, to 1.
		list.next(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, list.getCurrentIndex());
		list.next(Playlist.AdvanceMode.MANUAL);
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void identityOrderAndTracks() {
		// Eight tracks have 40320 orders, so a shuffle rarely gives back the same one; the loop
		// shuffles again when it does.
		Playlist list = playlist("id", "a", "b", "c", "d", "e", "f", "g", "h");
		Playlist copy = playlist("id", "a", "b", "c", "d", "e", "f", "g", "h");
		assertTrue(list.isSamePlaylist(copy));
		assertFalse(list.isSamePlaylist(playlist("other", "a")));
		assertFalse(list.isSamePlaylist(null));
		assertTrue(list.isEqualTo(list));
		// isEqualTo is identity: a copy with the same id and tracks is the same playlist but not
		// equal.
		assertFalse(list.isEqualTo(copy));
		assertTrue(list.hasSameOrder(copy));

		list.setCurrentIndex(2);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertTrue("setting the mode does not reorder", list.hasSameOrder(copy));
		do {
			list.shuffle();
		} while (list.hasSameOrder(copy));
		// Shuffling keeps the current item, not the current position: "c" is still current
		// wherever it moved.
		assertEquals("c", list.getCurrentItem().uri);
		// hasSameTracks ignores order, and a list with other tracks fails it.
		assertTrue(list.hasSameTracks(copy));
		assertFalse(list.hasSameTracks(playlist("id", "a")));
	}

	@Test
	public void loaderKeepsTracksModesIndexMetadataAndTheSaveTime() throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "key");
		expander.author = "Someone";
		expander.autoDownloadEnabled = true;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Index 1 is the live stream, which the loaded current item must still be.
		expander.currentIndex = 1;
		Playlist list = expander.addTracks(new String[] { "a", "http://h/live" }, new String[] { "A", "Live" },
				new String[] { "d", "" }, new String[] { "asset", "stream" }).build();
		// Taken before the save, so the saved timestamp can be bounded from below; the upper bound
		// is read after the load.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(list).save(app, "t.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "t.json");
		Playlist loaded = loader.readPlaylist(app);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.hasSameOrder(list) && loaded.isSamePlaylist(list));
		assertEquals("key", loaded.name);
		assertEquals("Someone", loaded.author);
		assertTrue(loaded.autoDownloadEnabled);
		assertSame(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertSame(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(loaded.getCurrentItem().type.isLiveStream());
	}

	@Test
	public void loaderFailuresAndCancel() throws IOException {
		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try {
			missing.load(app, "none.json");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(missing.isFailed());
		}

		// A file holding text that is not JSON, so the load fails while parsing.
		try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		try {
			bad.load(app, "bad.json");
			fail();
		} catch (IOException e) {
			assertTrue(bad.isFailed());
		}

		new Playlist.PlaylistLoader(playlist("id", "a")).save(app, "ok.json");
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// Cancelled before loading: load returns without throwing and stays cancelled, and
		// readPlaylist gives null even though the file is valid.
		cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		cancelled.load(app, "ok.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.readPlaylist(app));
	}
}
