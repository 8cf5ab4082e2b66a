package com.mivorio.dev679836.app703262;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass's layout, its toolbar, Up to the parent screen, and a
 * delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			setUpToolbar();
		}
		// Runs once the creation has finished, after the first layout pass is queued.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && !isDestroyed()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	private void setUpToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}
		setSupportActionBar(toolbar);
		ActionBar bar = getSupportActionBar();
		if (bar != null && isParentReachable()) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		int background = themeColor(this, R.attr.colorPrimary);
		int foreground = -1;
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.toolbar_theme });
		int toolbarTheme = a.getResourceId(0, 0);
		a.recycle();
		if (toolbarTheme != 0) {
			foreground = themeColor(new ContextThemeWrapper(this, toolbarTheme), android.R.attr.textColorPrimary);
		}
		if (background != -1) {
			toolbar.setBackgroundColor(background);
		}
		if (foreground != -1) {
			toolbar.setTitleTextColor(foreground);
		}
		swatch = new int[] { background, foreground };
	}

	/** The toolbar's colours, handed on once the subclass's onCreate has built its views. */
	private int[] swatch;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (swatch != null) {
			onToolbarSwatchReady(swatch[0], swatch[1]);
		}
	}

	/** The colour an attribute of the context's theme names, or -1 when it names none. */
	private static int themeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.hasValue(0) ? a.getColor(0, -1) : -1;
		} finally {
			a.recycle();
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** Called with the toolbar's background and foreground colours, -1 for either that the theme lacks. */
	protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground) {
	}

	/** Called once, shortly after onCreate; subclasses load their ad here. */
	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		return super.onCreateOptionsMenu(menu) || handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = ActivityHelper.parentIntent(this);
			if (up != null) {
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(up);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ActivityHelper {
		/**
		 * Whether Up can lead anywhere: under the "material" navigation style, when one of the
		 * screen's parent class names is an activity of this app.
		 */
		public boolean isReachable(Context context, String style) {
			return "material".equals(style) && context instanceof MivorioActivity
					&& parentIntent((MivorioActivity) context) != null;
		}

		static Intent parentIntent(MivorioActivity activity) {
			for (String className : activity.getParentClassNamesArray()) {
				Intent intent = new Intent().setComponent(new ComponentName(activity, className));
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					return intent;
				}
			}
			return null;
		}
	}
}
