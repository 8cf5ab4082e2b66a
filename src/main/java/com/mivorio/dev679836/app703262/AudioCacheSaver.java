package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under extra.FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files, then broadcasts SAVED or ERROR with the file name. It is started with
 * startForegroundService, so it enters the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {
	static final String BROADCAST_SAVED = "com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = BROADCAST_ERROR;
		if (map != null) {
			try {
				map.save(getFileStreamPath(fileName));
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The foreground notification of the cache file services (saver and updater), on the
	 * AudioCacheService "audio_cache" channel, created here when missing.
	 */
	static void startInForeground(Service service) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = service.getString(R.string.audio_manager_notification_channel);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
				&& manager.getNotificationChannel("audio_cache") == null) {
			NotificationChannel channel = new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			manager.createNotificationChannel(channel);
		}
		Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
				.setContentTitle(title)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
		service.startForeground(R.id.audio_cache_file_notification, notification);
	}
}
