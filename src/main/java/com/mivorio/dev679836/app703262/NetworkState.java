package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Answers from the device's connectivity and storage state. Callers have no Context at hand (some
 * run on worker threads), so the application context is kept statically; init is called by
 * MivorioActivity.onCreate and AudioCacheService.onCreate. Before init every answer is false.
 */
public final class NetworkState {
	private static volatile Context appContext;

	private NetworkState() {
	}

	public static void init(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
		}
	}

	/** A network connection is connected and usable. */
	public static boolean isAvailable() {
		Context context = appContext;
		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			return false;
		}
	}

	/** The cache directory exists, or can be created, and is writable. */
	public static boolean isStorageAvailable() {
		File dir = getCacheDirectory();
		return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	/** Queued downloads may be (re)started: a network and the cache storage are both usable. */
	public static boolean isDownloadAllowed() {
		return isAvailable() && isStorageAvailable();
	}

	/**
	 * Where cached audio files live: the app's external files when external storage is mounted,
	 * otherwise its internal files. Null before init.
	 */
	static File getCacheDirectory() {
		Context context = appContext;
		if (context == null) {
			return null;
		}
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalFilesDir(null);
		}
		if (base == null) {
			base = context.getFilesDir();
		}
		return base != null ? new File(base, "audio_cache") : null;
	}
}
