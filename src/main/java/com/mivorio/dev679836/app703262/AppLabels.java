package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

/**
 * The application's name, as shown in share texts ("Listening to <app name>").
 */
public final class AppLabels {
	private AppLabels() {
	}

	/**
	 * The string resource id of the application label from the manifest, or 0 when the label is
	 * not a resource. Screens cache it (their field starts at -1) and pass it to getLabel.
	 */
	public static int getLabelId(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return info != null ? info.labelRes : 0;
	}

	/**
	 * The application name for a label id from getLabelId. For 0, -1 or an unknown id the
	 * package manager's label is used, which falls back to the package name.
	 */
	public static String getLabel(Context context, int labelId) {
		if (labelId != 0 && labelId != -1) {
			try {
				return context.getString(labelId);
			} catch (Resources.NotFoundException e) {
				// Fall through to the label the package manager gives.
			}
		}
		ApplicationInfo info = context.getApplicationInfo();
		if (info == null) {
			return context.getPackageName();
		}
		CharSequence label = info.loadLabel(context.getPackageManager());
		return label != null ? label.toString() : context.getPackageName();
	}
}
