/*
 * Checks the app's small shared UI helpers under Robolectric, each test standing alone. They cover
 * formatted millisecond counts, theme lookups on the app theme and on a platform theme without the
 * app's attributes, main-looper timing, concurrent code generation, and label and ad calls on a
 * bare activity.
 */
package com.mivorio.dev679836.app703262;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** The small shared helpers of the screens: time text, theme colours, blinking, codes, labels, ads. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
	@Test
	public void timeFormatterGivesMinutesAndSecondsThenHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		// Negative input gives the same text as zero.
		assertEquals("0:00", TimeFormatter.format(-1));
		// Seconds are truncated: 65999 ms is 65 whole seconds, 1 minute 5.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		// The hour field appears from 3600000 ms, and 36125000 ms is 36125 s, 10 hours plus 125 s,
		// hence 10:02:05.
		assertEquals("10:02:05", TimeFormatter.format(36125000));
	}

	@Test
	public void themeUtilsReadsTheAppAndToolbarThemes() {
		Context app = RuntimeEnvironment.getApplication();
		Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
		assertEquals(app.getColor(R.color.primary), ThemeUtils.getAttrColor(themed, R.attr.colorPrimary));
		int toolbar = ThemeUtils.resolveResourceId(themed, R.attr.toolbar_theme);
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbar);
		Context toolbarContext = ThemeUtils.getThemedContext(themed, toolbar);
		int foreground = ThemeUtils.getTextColor(toolbarContext);
		// OR-ing in 0xFF000000 forces full alpha, so only the red, green and blue parts are
		// compared.
		assertEquals(Color.WHITE, foreground | 0xFF000000);
		int dimmed = ThemeUtils.getSecondaryColor(toolbarContext, foreground);
		// With RGB equal to the foreground's, the dimmed colour can only differ in alpha.
		assertNotEquals(foreground, dimmed);
		assertEquals(Color.WHITE, dimmed | 0xFF000000);
		// A theme without the app's attributes gives 0.
		Context platform = new ContextThemeWrapper(app, android.R.style.Theme_Material);
		assertEquals(0, ThemeUtils.resolveResourceId(platform, R.attr.toolbar_theme));
		assertEquals(0, ThemeUtils.getAttrColor(platform, R.attr.toolbar_theme));
	}

	@Test
	public void blinkerTicksEveryHalfSecondUntilStopped() {
		final int[] ticks = new int[1];
		Blinker blinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				ticks[0]++;
			}
		});
		blinker.start();
		// A second start must not add a second chain, so one idle yields one tick.
		blinker.start();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ticks[0]);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		// 1000 ms brings two more ticks, one every 500 ms.
		assertEquals(3, ticks[0]);
		blinker.stop();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
		// No tick arrives after stop.
		assertEquals(3, ticks[0]);
	}

	@Test
	public void idGeneratorNeverRepeatsAcrossThreads() throws Exception {
		final Set<Integer> codes = ConcurrentHashMap.newKeySet();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 500; i++) {
						int code = IdGenerator.next();
						// A failure here ends only this thread, but its lost codes still show up
						// in the size check.
						assertTrue(code >= 0);
						codes.add(code);
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// 4 threads times 500 calls, so a duplicate would leave the set below 2000.
		assertEquals(2000, codes.size());
	}

	@Test
	public void appLabelsGiveTheAppNameAndTheAdStandInLoadsNothing() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String name = activity.getString(R.string.app_name);
		assertEquals(name, AppLabels.getLabel(activity, AppLabels.getLabelId(activity)));
		// An id of -1 falls back to the app name.
		assertEquals(name, AppLabels.getLabel(activity, -1));
		LinearLayout adLayout = new LinearLayout(activity);
		AdHelper.loadContentAd(activity, adLayout);
		AdHelper.refresh();
		assertEquals(0, adLayout.getChildCount());
	}
}
