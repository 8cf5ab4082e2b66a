/*
 * Runs on the IntentService worker thread, one request at a time, once onStartCommand has put the
 * service in the foreground with the shared saver notification. A request needs a non-empty file
 * name, key and path, or it only broadcasts ERROR. A map already registered with AudioCacheService
 * is changed in place rather than re-read from disk, and a missing file starts an empty map. Each
 * handled SET_DOWNLOADED ends in exactly one local broadcast.
 */
package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one
 * (extra.AUDIO_CACHE_FILENAME): the map registered under that name, or else the file's content,
 * gets KEY marked downloaded to PATH and is saved. SAVED carries KEY, PATH and the request's
 * AUTOPLAY and AUTOPLAY_INTENT; ERROR carries KEY. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev679836.app703262.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_SAVED = "com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.ERROR";
	static final String EXTRA_KEY = "com.mivorio.dev679836.app703262.extra.KEY";
	static final String EXTRA_PATH = "com.mivorio.dev679836.app703262.extra.PATH";

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before the request is queued, so the foreground
		// call made necessary by startForegroundService happens without waiting for earlier work.
		AudioCacheSaver.startInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents and other actions return without any broadcast, unlike a bad
		// SET_DOWNLOADED.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		boolean saved = false;
		if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
				&& path != null && path.length() > 0) {
			File file = getFileStreamPath(fileName);
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
				if (map == null) {
					try {
						map = AudioCacheMap.load(file);
					} catch (FileNotFoundException e) {
						// Only a missing file starts a fresh map; any other load failure reaches
						// the outer catch and ends in ERROR.
						map = new AudioCacheMap(null);
					}
				}
				map.setFilePath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.save(file);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The key goes out even on ERROR, so it is null there when the request lacked it.
		broadcast.putExtra(EXTRA_KEY, key);
		if (saved) {
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			// The autoplay extras are passed on only after a successful save.
			PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			if (autoplayIntent != null) {
				broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
