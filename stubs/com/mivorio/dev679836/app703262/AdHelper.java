/*
 * STAND-IN for the ad service, which is not rebuilt in this project (see README).
 * It loads nothing: no network call, no ad SDK. The screens' ad layout (R.id.contentAdLayout)
 * is left empty.
 */
package com.mivorio.dev679836.app703262;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	/**
	 * Would load a content ad into adLayout; the stand-in leaves adLayout as it is (empty).
	 */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		// Nothing to load.
	}

	/**
	 * Would refresh the ad session when a screen restarts; the stand-in has none.
	 */
	public static void refresh() {
		// Nothing to refresh.
	}
}
