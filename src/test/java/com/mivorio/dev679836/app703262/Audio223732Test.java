package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The track-info jobs Audio223732 does its own way: a file's info shows its title and description
 * only (its listener takes a stream status, which files do not have), and a progress dialog with
 * no track asked for just closes, without a message.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio223732Test {
	private AppHost host;
	private Activity activity;
	private RecyclerView recycler;

	@Before
	public void openTheScreen() throws Exception {
		host = new AppHost(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Audio223732.class).setup().get();
		recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0);) {
			host.pump();
			Thread.sleep(10);
		}
		recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 720, 4000);
	}

	@Test
	public void showsTitleAndDescriptionOfAFile() throws Exception {
		int asset = Arrays.asList(activity.getResources().getStringArray(R.array.Audio223732_track_types)).indexOf("asset");
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.findViewHolderForAdapterPosition(asset).itemView.createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6 && menu.getItem(i).getItemId() == asset) {
				info = menu.getItem(i);
			}
		}
		activity.onContextItemSelected(info);
		Dialog dialog = null;
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (dialog == null || dialog.findViewById(R.id.title_text) == null);) {
			host.pump();
			Thread.sleep(10);
			dialog = ShadowDialog.getLatestDialog();
		}
		String title = activity.getResources().getStringArray(R.array.Audio223732_track_titles)[asset];
		String description = activity.getResources().getStringArray(R.array.Audio223732_track_descriptions)[asset];
		assertTrue(dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void closesTheProgressDialogWhenNoTrackIsPending() {
		activity.showDialog(3);
		assertTrue(shadowOf(activity).getDialogById(3) != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getDialogById(3)); // removeDialog(3)
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
