package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra.FILENAME, in the app's files) into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file
 * name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST_LOADED = "com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.LOADED";
	static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String BROADCAST_ERROR = "com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.ERROR";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev679836.app703262.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		String result;
		if (fileName == null || fileName.length() == 0) {
			result = BROADCAST_ERROR;
		} else {
			try {
				AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(fileName));
				// A map already registered under this name holds changes made since it was
				// created, so its entries win over the ones just read.
				AudioCacheMap registered = AudioCacheService.getCacheMap(fileName);
				if (registered != null) {
					map.merge(registered);
				}
				AudioCacheService.putCacheMap(fileName, map);
				result = BROADCAST_LOADED;
			} catch (FileNotFoundException e) {
				result = BROADCAST_FILE_NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				result = BROADCAST_ERROR;
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
