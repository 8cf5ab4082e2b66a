/*
 * Drives PlaylistAdapter inside a real RecyclerView laid out at 480x800. It checks that rows show
 * each track's title and description, that the current row is activated and shows the player
 * state, that a tap reaches the click listener, and that a row's context menu holds the adapter's
 * items next to the screen's own. The two listeners only record into clicks and menus, and the
 * tests compare those lists. Rows are read only after a layout, so each change to the playlist is
 * followed by notifyDataSetChanged or setPlaylist and then layout().
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * Positions handed to the click listener, in the order of the taps.
	 */
	private final List<Integer> clicks = new ArrayList<Integer>();

	/** Per context menu handed to the screen: {position, items already in the menu}. */
	private final List<int[]> menus = new ArrayList<int[]>();

	private Playlist playlist;

	private PlaylistAdapter adapter;

	private RecyclerView recycler;

	@Before
	public void showPlaylist() {
		// Three tracks, one of each type; the remote one has an empty description, whose view the
		// row hides.
		playlist = new Playlist.PlaylistExpander("test", "test").addTracks(
				new String[] { "audio/a.wav", "http://localhost:8765/audio/b.wav", "http://localhost:8765/live" },
				new String[] { "Asset", "Remote", "Live" },
				new String[] { "An asset track", "", "A stream" },
				new String[] { "asset", "remote", "stream" }).build();
		adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				clicks.add(position);
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				menus.add(new int[] { position, menu.size() });
				// The screen's single item goes in group 6 and carries the row position as its
				// item id, which contextMenuGroups checks on every item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
		}, playlist, R.layout.audio_list_row_audio223741);
		recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		layout();
	}

	/**
	 * Each test calls this after a change, so that the recycler rebinds its holders before any row
	 * is read.
	 */
	private void layout() {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
	}

	private View row(int position) {
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private ImageView state(int position) {
		return (ImageView) row(position).findViewById(R.id.row_state);
	}

	@Test
	public void rowsShowTheTracksAndMarkTheCurrentOneWithThePlayerState() {
		// The RecyclerView has one child per track, so all three rows are laid out within the 800
		// pixels.
		assertEquals(3, recycler.getChildCount());
		assertEquals("Asset", text(0, R.id.row_title));
		assertEquals("An asset track", text(0, R.id.row_description));
		assertEquals(View.GONE, row(1).findViewById(R.id.row_description).getVisibility());
		assertFalse(row(1).isActivated());
		assertEquals(View.INVISIBLE, state(1).getVisibility());

		// Setting the index and the state alone redraws nothing; the rows change only after
		// notifyDataSetChanged and a new layout.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Paused;
		adapter.notifyDataSetChanged();
		layout();
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertEquals(View.VISIBLE, state(1).getVisibility());
		// In the paused state, the state icon's content description is the paused text.
		assertEquals(activity.getString(R.string.row_state_paused), state(1).getContentDescription());

		playlist.playerState = AudioService.PlayerState.Playing;
		// setPlaylist also rebinds the rows, so the same row now reads as playing.
		adapter.setPlaylist(playlist);
		layout();
		assertEquals(activity.getString(R.string.row_state_playing), state(1).getContentDescription());
		assertEquals("Live", adapter.getItem(2).title);
		// An index past the end gives null rather than throwing.
		assertNull(adapter.getItem(3));
	}

	@Test
	public void aTapGoesToTheClickListener() {
		row(2).performClick();
		assertEquals(Arrays.asList(2), clicks);
	}

	private List<Integer> contextMenuGroups(int position) {
		// The row's own context-menu listeners fill a fresh menu; the groups are collected in the
		// menu's order.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
			// Every item's id is the row position, so a selected item alone tells which row it
			// came from.
			assertEquals(position, menu.getItem(i).getItemId());
		}
		return groups;
	}

	@Test
	public void theContextMenuGetsTheCacheAndPlayerItemsBeforeTheScreensOwn() {
		// Row 1, the remote track, becomes current and playing, so it gets the player items as
		// well as the cache items.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Playing;
		adapter.notifyDataSetChanged();
		layout();
		// The screen's items (order 0) come first; the adapter's were there when it was called.
		assertEquals(Arrays.asList(6, 11, 12, 13, 14, 15, 16, 17, 18, 19), contextMenuGroups(1));
		// Row 0, the asset, gets only groups 14 and 18 from the adapter, and row 2, the live
		// stream, gets only group 14.
		assertEquals(Arrays.asList(6, 14, 18), contextMenuGroups(0));
		assertEquals(Arrays.asList(6, 14), contextMenuGroups(2));
		// The screen's listener ran once for each of the three menus, in the order rows 1, 0, 2.
		assertEquals(3, menus.size());
		// When the screen's listener ran for row 1, the adapter had already added 9 items (groups
		// 11 to 19); for the stream row it had added just 1.
		assertEquals(Arrays.asList(1, 9), Arrays.asList(menus.get(0)[0], menus.get(0)[1]));
		assertEquals(Arrays.asList(2, 1), Arrays.asList(menus.get(2)[0], menus.get(2)[1]));

		playlist.playerState = AudioService.PlayerState.Paused;
		// With the player paused, group 16 is left out and the other groups stay in the same
		// order.
		assertEquals(Arrays.asList(6, 11, 12, 13, 14, 15, 17, 18, 19), contextMenuGroups(1));
	}
}
