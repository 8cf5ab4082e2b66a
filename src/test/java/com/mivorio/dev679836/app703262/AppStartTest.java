/*
 * Runs the app's launch path under Robolectric and checks that tapping a launcher entry opens the
 * matching screen. The launcher activity is built from the package's launch intent, and the first
 * ListView in its window is searched for an entry that fits the "screen" property. The clicked
 * entry's started intent is compared with the launcher's private "screens" list and then built
 * into a real activity. The test pumps the AppHost until that screen's list has rows, and it can
 * then tap one row. The server from AppHost.startStandIn stays up for the whole run.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: the launcher, then a screen chosen by -Dscreen=AudioNNN (default: the first one
 * listed) and a row tapped by -Drow=N. Each screen shown is saved as a PNG under target/screens and
 * its visible text is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	@Test
	public void launcherOpensTheChosenScreen() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost(app);
		// The server may be null, so the finally block stops it only when one was returned, even
		// if start throws.
		com.mivorio.stub.StreamServer server = AppHost.startStandIn();
		try {
			start(app, host);
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private void start(android.app.Application app, AppHost host) throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show(home, "home");
		ListView list = (ListView) findFirst(home.getWindow().getDecorView(), ListView.class);
		// An empty value makes wanted.isEmpty() true for every entry, so the first non-null entry
		// is chosen.
		String wanted = System.getProperty("screen", "");
		int position = -1;
		for (int i = 0; i < list.getCount(); i++) {
			// The position < 0 guard keeps the first match and ignores later ones. With wanted
			// "Audio12", an entry matches if its title contains "Audio12" or its screen class ends
			// in ".Audio12". A class ending in ".MyAudio12" does not match.
			if (position < 0 && list.getItemAtPosition(i) != null) {
				String title = list.getItemAtPosition(i).toString();
				if (wanted.isEmpty() || title.contains(wanted) || screenClass(home, list, i).endsWith("." + wanted)) {
					position = i;
				}
			}
		}
		// The empty-list case is tested after the loop, so an empty launcher passes when it shows
		// its home_empty text.
		if (list.getCount() == 0) {
			assertTrue(visibleText(home.getWindow().getDecorView()).contains(home.getString(R.string.home_empty)));
			return;
		}
		assertTrue("no screen " + wanted, position >= 0);
		// The clicked view is a fresh adapter view for that position, and the position doubles as
		// the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Robolectric only records the started activity, so the test builds it itself below.
		Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(screenClass(home, list, position), opened.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
		RecyclerView recycler = (RecyclerView) findFirst(screen.getWindow().getDecorView(), RecyclerView.class);
		// A track-info screen lists its tracks in a ListView.
		ListView rows = (ListView) findFirst(screen.getWindow().getDecorView(), ListView.class);
		// The screen's playlist manager loads the list on its own thread.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && (recycler != null
				? recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0 : rows.getCount() == 0);) {
			// The loop ends after 10 s or once the recycler's adapter, or else the ListView, has
			// rows. It calls host.pump between 10 ms sleeps.
			host.pump();
			Thread.sleep(10);
		}
		// One more pump applies anything queued during the last pass before the screen is drawn.
		host.pump();
		// Dots are removed from the short class name, so ".ui.Audio12" becomes "uiAudio12" and
		// works as a file name.
		String name = opened.getComponent().getShortClassName().replace(".", "");
		show(screen, name);
		String row = System.getProperty("row");
		if (row != null && recycler != null) {
			// For a RecyclerView, the row number is an adapter position.
			recycler.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
			host.pump();
			show(screen, name + "-row" + row);
		} else if (row != null) {
			// A track-info screen's row offers Track info in its context menu (a long press).
			rows.showContextMenuForChild(rows.getChildAt(Integer.parseInt(row)));
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
			// Waiting ends when the newest dialog contains a title_text view, or after 10 s.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
					&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null;) {
				host.pump();
				Thread.sleep(10);
			}
			show(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name + "-row" + row);
		}
	}

	/**
	 * The expected class name is the toString of the launcher's private "screens" element at the
	 * same position as the list row.
	 */
	private static String screenClass(Activity home, ListView list, int position) throws Exception {
		java.lang.reflect.Field screens = home.getClass().getDeclaredField("screens");
		screens.setAccessible(true);
		return ((java.util.List<?>) screens.get(home)).get(position).toString();
	}

	private static void show(Activity activity, String name) throws Exception {
		show(activity.getWindow().getDecorView(), name);
	}

	private static void show(View root, String name) throws Exception {
		// Both sides are clamped to at least 1 because createBitmap rejects a zero width or
		// height, as an unlaid-out view would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The mkdirs result is ignored because the directory may already exist.
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " (target/screens/" + name + ".png)\n" + visibleText(root));
	}

	/**
	 * Searches depth-first in pre-order, root included. It returns the first view of the type, or
	 * null when there is none.
	 */
	private static View findFirst(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findFirst(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String visibleText(View view) {
		// A view that is not VISIBLE cuts off its whole subtree, so the children of hidden groups
		// are never read.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder text = new StringBuilder();
		// Empty texts are skipped, and each non-empty text ends with a newline.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(visibleText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
