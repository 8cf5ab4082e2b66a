/*
 * Checks three small view and intent parts under Robolectric. It checks the mail intent Email25257
 * starts, that DetachingRecyclerView lets go of its adapter once it leaves the window, and how
 * AspectRatioImageView sizes itself from its drawable for each arAdjust setting. Each test builds
 * its part from a fresh activity and asserts only on what the part produced.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BasePartsTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own set-up activity
	 * and nothing carries over.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void emailOpensMailtoWithTheAppStrings() {
		// The shadow activity records started activities instead of resolving them, so
		// getNextStartedActivity hands back exactly the intent runIntent sent.
		new Email25257().runIntent(activity);
		Intent sent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto", sent.getData().getScheme());
		// The address is the scheme-specific part of the mailto data, and it must equal the app's
		// string resource.
		assertEquals(activity.getString(R.string.Email25257_address), sent.getData().getSchemeSpecificPart());
		assertEquals(activity.getString(R.string.Email25257_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.Email25257_text), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void detachingRecyclerViewReleasesItsAdapter() {
		FrameLayout root = new FrameLayout(activity);
		// The recycler goes into a root inside the activity's window, so that removing it later is
		// a real detach from a window.
		activity.setContentView(root);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		};
		recycler.setAdapter(adapter);
		// Attaching sets nothing new: the adapter given before attaching is still there
		// afterwards, as the next assertion checks.
		root.addView(recycler);
		assertSame(adapter, recycler.getAdapter());
		root.removeView(recycler);
		// Null after removeView shows that leaving the window, and not any call of the test,
		// cleared the adapter.
		assertNull(recycler.getAdapter());
	}

	/**
	 * Sets only the arAdjust attribute and gives the view a blank bitmap of the given size, so the
	 * drawable's aspect ratio is drawableWidth to drawableHeight.
	 */
	private AspectRatioImageView imageView(String adjust, int drawableWidth, int drawableHeight) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.arAdjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888));
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsDrawable() {
		int at300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
		// Both flags: a 200x100 drawable in 300x300 scales by 1.5.
		AspectRatioImageView both = imageView("height|width", 200, 100);
		// Width is the tighter limit here: at 2:1, filling 300 in height would need 600 in width.
		both.measure(at300, at300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// Height only: a 100x50 drawable under a width limit of 300 is 150 high.
		AspectRatioImageView height = imageView("height", 100, 50);
		// The width is fixed at 300, and the height follows from the 2:1 ratio: 300 × 50 / 100 =
		// 150, which fits the AT_MOST limit of 300.
		height.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), at300);
		assertEquals(150, height.getMeasuredHeight());
		// Width only: a 100x50 drawable under a height limit of 300 is 600 wide.
		AspectRatioImageView width = imageView("width", 100, 50);
		// The height is fixed at 300, and the width follows: 300 × 100 / 50 = 600, which fits
		// under the AT_MOST limit of 1000.
		width.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		assertEquals(600, width.getMeasuredWidth());
	}
}
