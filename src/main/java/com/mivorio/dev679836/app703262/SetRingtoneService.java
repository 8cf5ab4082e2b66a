package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sets one track as the default ringtone, notification or alarm sound. The row menus start it
 * with AUDIO_ITEM (an AudioItem), AUDIO_FOLDER (the playlist's asset folder, may be null or
 * empty) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * The track (an asset, the cached copy or the remote file) is copied into the public Ringtones,
 * Notifications or Alarms folder, entered in MediaStore and made the default. RINGTONE_SET is
 * broadcast locally on success, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	private static final String P = "com.mivorio.dev679836.app703262.";

	public static final String AUDIO_ITEM = P + "SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = P + "SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = P + "SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = P + "SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = P + "SetRingtoneService.ERROR";

	/** How long to wait for AudioCacheService to answer the bind. */
	private static final long CACHE_BIND_TIMEOUT_MS = 5000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			setDefaultSound(item, intent.getStringExtra(AUDIO_FOLDER),
					intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
			action = RINGTONE_SET;
		} catch (Exception e) {
			Log.w(TAG, "Unable to set the sound", e);
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setDefaultSound(AudioItem item, String folder, int type) throws IOException {
		String directoryName;
		if (type == RingtoneManager.TYPE_RINGTONE) {
			directoryName = Environment.DIRECTORY_RINGTONES;
		} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directoryName = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directoryName = Environment.DIRECTORY_ALARMS;
		} else {
			throw new IOException("Unknown ringtone type " + type);
		}
		if (item == null || item.uri == null || item.uri.length() == 0) {
			throw new IOException("No track");
		}
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0) {
			fileName = "ringtone";
		}
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create " + directory);
		}
		File file = new File(directory, fileName);
		copyTrack(item, folder, file);

		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(fileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// A track set before has a row for the same file; the new row replaces it.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri soundUri = resolver.insert(contentUri, values);
		if (soundUri == null) {
			throw new IOException("MediaStore refused " + path);
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		// setActualDefaultRingtoneUri only logs its failures.
		if (!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
			throw new IOException("The default sound was not changed to " + soundUri);
		}
	}

	/** Copies the asset, else the cached copy, else the downloaded remote file, to the file. */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException {
		if (item.isAsset()) {
			String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			copy(getAssets().open(assetPath), file);
		} else if (item.isDownloadable()) {
			String cachedPath = getCachedPath(item.uri);
			if (cachedPath.length() > 0 && new File(cachedPath).isFile()) {
				copy(new FileInputStream(cachedPath), file);
			} else {
				HttpDownloader.download(item.uri, file, "audio/*", null, null);
			}
		} else {
			throw new FileNotFoundException("Live streams have no file to copy");
		}
	}

	private void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			in.close();
		}
	}

	/** The file of the cached copy of the uri from AudioCacheService, "" when there is none. */
	private String getCachedPath(final String uri) {
		final AtomicReference<String> path = new AtomicReference<String>("");
		final CountDownLatch answered = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder service) {
				AudioCacheService cacheService = ((ServiceBinder<AudioCacheService>) service).serviceReference.get();
				if (cacheService != null && cacheService.isCached(uri)) {
					path.set(cacheService.getFilePath(uri));
				}
				answered.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				answered.countDown();
			}
		};
		if (bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE)) {
			try {
				answered.await(CACHE_BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			unbindService(connection);
		}
		return path.get() != null ? path.get() : "";
	}
}
