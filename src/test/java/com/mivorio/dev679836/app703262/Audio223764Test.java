package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.stub.StreamServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The track-info jobs that Audio223764 and Audio223766 do otherwise than Audio223741: without a
 * pending track the progress dialog just closes (their code has no error toast), and a file's info
 * shows title and description only (showTrackInfo blanks artist, album and year).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio223764Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio223764" }, { "Audio223766" } });
	}

	private static StreamServer server;
	private final String screen;
	private AppHost host;
	private Activity activity;
	private String[] titles;

	public Audio223764Test(String screen) {
		this.screen = screen;
	}

	@BeforeClass
	public static void startStandIn() throws IOException {
		server = AppHost.startStandIn();
	}

	@AfterClass
	public static void stopStandIn() {
		if (server != null) {
			server.stop();
		}
	}

	@Before
	public void openFromTheHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		host = new AppHost(app);
		titles = app.getResources().getStringArray(id(screen + "_track_titles", "array"));
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = find(home.getWindow().getDecorView());
		String title = app.getString(id(screen + "_activity_title", "string"));
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent opened = shadowOf(home).getNextStartedActivity();
		activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
				.asSubclass(Activity.class), opened).setup().get();
		waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == titles.length);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void withoutAPendingTrackTheProgressClosesWithoutAToast() throws Exception {
		activity.showDialog(3);
		assertTrue(shadowOf(activity).getDialogById(3) != null);
		shadowOf(Looper.getMainLooper()).idle();
		// removeDialog(3) ran (Robolectric's removeDialog forgets the dialog without dismissing it).
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRemoteFileShowsTitleAndDescriptionOnly() throws Exception {
		int remote = Arrays.asList(activity.getResources().getStringArray(id(screen + "_track_types", "array")))
				.indexOf("remote");
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler().findViewHolderForAdapterPosition(remote).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == 6) {
				activity.onContextItemSelected(item);
			}
		}
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(titles[remote], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(activity.getResources().getStringArray(id(screen + "_track_descriptions", "array"))[remote],
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
		for (int blank : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text }) {
			assertEquals(View.GONE, info.findViewById(blank).getVisibility());
		}
	}

	private RecyclerView recycler() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.pump();
			Thread.sleep(10);
		}
	}

	private int id(String name, String type) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type,
				RuntimeEnvironment.getApplication().getPackageName());
	}

	private static ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
