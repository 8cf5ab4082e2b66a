/*
 * Keeps an in-memory map from audio URIs to cached-file state and drives downloads into that
 * cache. Persistence happens through separate loader and saver services, each run for one named
 * cache file. Local broadcasts come back from the downloader, loader, saver and updater; the
 * receivers update the current map and the service re-broadcasts its own events. Shared state
 * includes the current map, the current, loading and saving file names, the pending-download set,
 * and a download counter that keeps the service in the foreground and saves the map when it
 * reaches zero. A static registry hands maps to other components by cache file name, and onCreate
 * must register the receivers before any command arrives.
 */
package com.mivorio.dev679836.app703262;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Built once by getNotificationBuilder and then reused, so each progress update only changes
	 * the text and progress bar of the same builder before rebuilding.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Handles downloader events for one URI. An event is applied only when it belongs to the
	 * current cache file or its URI is already a key in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String tmpFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// downloadAudio and cancelDownload stamp currentFileName into the request, so a match
			// here means the download was requested while the same cache file was selected.
			boolean isCurrentFile = tmpFileName != null
					&& tmpFileName.equals(currentFileName);
			// Records the URI as pending, so a repeated downloadAudio call for it returns early
			// instead of starting a second download.
			if ("com.mivorio.dev679836.app703262.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cache.hasItem(fromUri))) {
					String toPath = intent
							.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev679836.app703262.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					String toPath = intent
							.getStringExtra(EXTRA_TO_PATH);
					// The cached flag is set before the DOWNLOADED status, so anything reacting to
					// the status change already sees the item as cached.
					cache.setCached(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						// The caller's PendingIntent is fired to start playback; one that has been
						// cancelled is ignored and the rest of the handling continues.
						PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					// Read before the URI is removed below, because after removal
					// isPendingDownload would report false and the slot would never be released.
					boolean isPending = isCurrentFile || isPendingDownload(fromUri);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							// The set is dropped when empty; every reader of pendingDownloads
							// checks for null.
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					if (isPending) {
						// Only downloads that raised the counter, either started here or recorded
						// as pending, lower it again, which keeps increments and decrements
						// paired.
						releaseDownloadSlot();
					}
				}
				// Runs even when the block above was skipped. It covers a download that finished
				// after the user switched to another cache file, whose result must be recorded in
				// that other file's map.
				if (!isCurrentFile) {
					// update audio cache
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// All three values are needed by the updater. A DOWNLOADED event without a
					// source URI or target path is dropped here.
					if (tmpFileName != null && !tmpFileName.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty()) {
						Intent updaterService = new Intent("com.mivorio.dev679836.app703262.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterService.putExtras(intent.getExtras());
						}
						updaterService.putExtra(EXTRA_AUDIO_CACHE_FILENAME, tmpFileName);
						updaterService.putExtra("com.mivorio.dev679836.app703262.extra.KEY", fromUri);
						updaterService.putExtra("com.mivorio.dev679836.app703262.extra.PATH", toPath);
						// The updater is started as a foreground service because it may start
						// while the app is in the background; its outcome returns through
						// AudioCacheUpdaterReceiver.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
					}
				}
			}
			// Progress is shown in the shared download notification, not re-broadcast.
			if ("com.mivorio.dev679836.app703262.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					long progress = intent.getLongExtra(
							"com.mivorio.dev679836.app703262.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra(
							"com.mivorio.dev679836.app703262.extra.TOTAL_BYTES", 0);
					String toPath = intent
							.getStringExtra(EXTRA_TO_PATH);
					String file = "";
					if (toPath != null) {
						// The notification text is the last path segment. For example,
						// "/data/cache/a.mp3" gives "a.mp3"; a backslash is tried only when there
						// is no forward slash, and a path with neither is used whole.
						int n = toPath.lastIndexOf('/');
						if (n < 0) {
							n = toPath.lastIndexOf('\\');
						}
						if (n >= 0) {
							file = toPath.substring(n + 1);
						} else {
							file = toPath;
						}
					}
					// Byte counts are narrowed to int for the progress bar. A total of 0 gives a
					// bar with no maximum.
					Notification note = getNotificationBuilder().setContentText(file).setProgress((int) total, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, note);
				}
			}
			// A cancelled download stays in the map with CANCELLED status; only the pending entry
			// and the counter are cleared.
			if ("com.mivorio.dev679836.app703262.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownloadSlot();
					}
				}
			}
			// The error text is forwarded when the downloader supplied one; otherwise an error
			// with an empty file extra is sent, so listeners always hear of the failure.
			if ("com.mivorio.dev679836.app703262.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent
						.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errMsg = intent
							.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errMsg != null && errMsg.length() > 0) {
						broadcastError(errMsg);
					} else {
						broadcastEmptyError();
					}
					if (isCurrentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownloadSlot();
					}
				}
			}
		}

	};

	/**
	 * Handles loader results in two modes, chosen by the merge-and-delete extra. That extra is set
	 * by mergeAndDelete; plain loads are started by loadCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev679836.app703262.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean performed = false;
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// In merge mode the loaded map is expected in the static registry
							// under the loaded file's name. If it is absent nothing is merged and
							// no LOADED broadcast is sent.
							AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null) {
								performed = true;
								if (cacheMap != null) {
									cacheMap.deleteCallback = deleteCallback;
									cacheMap.statusListener = statusChangeListener;
									// The current map's entries are merged into the loaded one,
									// which then becomes the current map and is registered under
									// the current file name in place of it.
									if (cacheMap != cache) {
										if (cache != null) {
											cacheMap.merge(cache);
										}
									}
									cache = cacheMap;
									putCacheMap(currentFileName, cache);
								}
								// The merged file is deleted in the background and the result is
								// ignored, since its entries now live in the current map.
								File file = getFileStreamPath(fileName);
								String strPath = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onDeleted(boolean result) {
										}
									});
									deleteTask.execute(strPath);
								}

								// mark the merged file so it is not loaded again
								markNotFound(AudioCacheService.this, fileName);

								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									// The merged file's registry entry is dropped so a later
									// getCacheMap for that name finds nothing stale.
									cacheMaps.remove(fileName);
								}
							}
						}
						if (performed) {
							// Raising lastActivityTime makes hasUnsavedChanges true, so the merged
							// result is written at the next save-if-changed point.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A plain load is applied only if it is still the selected file.
						// currentFileName was set by switchCache before the load finished, so a
						// load for a file the user has left is ignored.
						if (fileName.equals(currentFileName)) {
							// switchCache with merging adopts the registered map and folds any
							// entries gathered while loading into it.
							switchCache(fileName, true);

							if (fileName.equals(nextFileName)) {
								nextFileName = "";
							}
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// Clearing the name lets loadCache start a new load of the same file;
							// it refuses a name equal to loadingFileName.
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Only the load in flight is reported, so stale events for other files do nothing.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			if ("com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev679836.app703262.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// A missing file in merge mode is only marked, so mergeAndDelete will not try
					// to load it again.
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastEmptyError();
						loadingFileName = "";
					}
				}
			}
			if ("com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev679836.app703262.extra.MERGE_AND_DELETE", false);
				// Loader errors during a merge are silent; only a failed plain load of the file in
				// flight is reported.
				if (!mergeAndDelete && (fileName != null && fileName.equals(loadingFileName))) {
					broadcastEmptyError();
					loadingFileName = "";
				}
			}

		}
	};

	/**
	 * Handles saver outcomes for the save in flight. SAVED, CANCELLED and ERROR each clear
	 * savingFileName and then start the load deferred in nextFileName, if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// Marks the current state as saved, so hasUnsavedChanges stays false until the
					// next status change or merge.
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					// load next file
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			}
			if ("com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					// load next file
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			}
			if ("com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastEmptyError();
					savingFileName = "";
					// load next file
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	};

	/**
	 * Handles results from AudioCacheUpdater, which records a download finished for a cache file
	 * that was not current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent
						.getStringExtra("com.mivorio.dev679836.app703262.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent
							.getStringExtra("com.mivorio.dev679836.app703262.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// A key whose slot was already released by the downloader receiver is no
					// longer pending, so it is only re-broadcast here. That keeps the counter from
					// being lowered twice for one download.
					boolean isPending = isPendingDownload(key);
					if (!isPending) {
						broadcastDownloaded(key, path);
					} else {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						releaseDownloadSlot();
					}
				}
			}
			// On cancel or error there is no broadcast; only a still-pending key gives back its
			// slot.
			if ("com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent
						.getStringExtra("com.mivorio.dev679836.app703262.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownloadSlot();
					}
				}
			}
			if ("com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent
						.getStringExtra("com.mivorio.dev679836.app703262.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						releaseDownloadSlot();
					}
				}
			}
		}

	};

	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM only start the service and do nothing
	 * else.
	 */
	final static String ACTION_START = "com.mivorio.dev679836.app703262.AudioCache.action.START";
	final static String ACTION_LOAD_CACHE = "com.mivorio.dev679836.app703262.AudioCache.action.LOAD_CACHE";
	final static String ACTION_SET_ITEM = "com.mivorio.dev679836.app703262.AudioCache.action.SET_ITEM";
	final static String ACTION_DOWNLOAD = "com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD";
	final static String ACTION_DELETE = "com.mivorio.dev679836.app703262.AudioCache.action.DELETE";
	final static String ACTION_SAVE_CACHE = "com.mivorio.dev679836.app703262.AudioCache.action.SAVE_CACHE";

	public final static String EXTRA_FROM_URI = "com.mivorio.dev679836.app703262.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.mivorio.dev679836.app703262.extra.TO_PATH";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE";
	public final static String EXTRA_AUTOPLAY = "com.mivorio.dev679836.app703262.extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT";
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev679836.app703262.extra.OVERWRITE";
	public final static String EXTRA_FILENAME = "com.mivorio.dev679836.app703262.extra.FILENAME";
	public final static String EXTRA_FILE = "com.mivorio.dev679836.app703262.extra.FILE";
	public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev679836.app703262.extra.AUDIO_CACHE_FILENAME";
	/**
	 * When set on a SAVE_CACHE command, the save is skipped if nothing changed since the last
	 * completed save.
	 */
	public final static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev679836.app703262.extra.ONLY_IF_CHANGED";

	/**
	 * Status-change broadcasts carry the enum constant's name under EXTRA_STATUS and the item key
	 * under EXTRA_FILE.
	 */
	public final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev679836.app703262.AudioCache.broadcast.STATUS_CHANGE";
	public final static String EXTRA_STATUS = "com.mivorio.dev679836.app703262.extra.STATUS";

	public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev679836.app703262.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev679836.app703262.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_CANCELLED = "com.mivorio.dev679836.app703262.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev679836.app703262.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_DELETED = "com.mivorio.dev679836.app703262.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_SAVED = "com.mivorio.dev679836.app703262.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_LOADED = "com.mivorio.dev679836.app703262.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev679836.app703262.AudioCache.broadcast.ALREADY_IN_CACHE";

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or "" when none. startSaver refuses a second save for the same
	 * name while this one is set.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or "" when none; loadCache uses it to drop duplicate requests.
	 */
	private String loadingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Time of the last status change or merge, compared with lastSavedTime to decide whether a
	 * save is needed.
	 */
	private long lastActivityTime;
	private long lastSavedTime;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URIs whose download was queued or reported as DOWNLOADING and whose slot is not yet
	 * released. The set is null whenever it is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Cache file the current map belongs to. It is "" until selectCacheFile runs, and while it is
	 * empty saves are skipped.
	 */
	private String currentFileName = "";
	private String nextFileName = "";

	/**
	 * ArraySet ignores duplicates, so the second add from the DOWNLOADING broadcast after
	 * downloadAudio's own add leaves one entry.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Both times start at 0, so this is false until the first status change.
	 */
	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSavedTime;
	}

	/**
	 * Downloads holding the service in the foreground. releaseDownloadSlot clamps it at zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;

	/**
	 * Persists a per-name flag in the "AudioCacheService" preferences, which mergeAndDelete reads
	 * to skip that file. apply() writes in the background; a null or empty name is ignored.
	 */
	private static void markNotFound(Context context, String audioCacheFileName) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + audioCacheFileName, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder around this service is returned on each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Attached to every map this service creates or adopts, so a map's own deletions are reported
	 * as DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Set in onCreate; every broadcast this service sends or receives stays within the process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Process-wide registry of maps by cache file name, created on first put. Being static, it
	 * outlives any one service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Passing a null map removes the name's entry; an empty name is ignored.
	 */
	public static void putCacheMap(String audioCacheFileName, AudioCacheMap map) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(audioCacheFileName, map);
				} else {
					cacheMaps.remove(audioCacheFileName);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap(String audioCacheFileName) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(audioCacheFileName);
		} else {
			return null;
		}
	}

	/**
	 * Saves under currentFileName, so before a file is selected startSaver's empty-name guard
	 * makes this do nothing.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();

			startSaver(currentFileName, cache);
		}
	}

	/**
	 * The map currently in use. It is replaced by switchCache and merges and set to null in
	 * onDestroy, which is why every accessor checks for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

	/**
	 * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
	 * once, so repeated progress updates do not sound again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkState.init(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26 and later a notification needs its channel to exist first. This one is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Replacing the shared EMPTY instance keeps the status listener set below from being
		// attached to an object other code also holds.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteCallback);
		}
		cache.statusListener = statusChangeListener;
		// Each receiver is registered once, guarded by its null check, and onDestroy unregisters
		// it and sets it back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev679836.app703262.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}

		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev679836.app703262.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev679836.app703262.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(
					"com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev679836.app703262.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers go first so no event reaches the service while it is torn down. The save comes
	 * before the map is dropped because it needs the map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Listeners are detached because the map can stay in the static registry after this
		// service is gone.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
			cache = null;
		}
		super.onDestroy();
	}

	/**
	 * Dispatches a start command by action. Save and load fall back to currentFileName when the
	 * intent names no file.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
					|| hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			downloadAudio(intent.getStringExtra(EXTRA_FROM_URI), intent
					.getBooleanExtra(EXTRA_OVERWRITE, false), intent
					.getBooleanExtra(EXTRA_AUTOPLAY, false),
					(PendingIntent) intent
							.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// The system does not recreate the service after killing it unless start commands are
		// still pending.
		return START_NOT_STICKY;
	}

	private void saveCache(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * The map is put in the registry under the name before the saver starts with only that name in
	 * its intent. A request for the name already being saved is dropped, not queued.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent saverService = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, map);
			saverService.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, saverService);
		}
	}

	/**
	 * Uses the same duplicate guard as startSaver. The result comes back through
	 * AudioCacheLoaderReceiver.
	 */
	void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loaderService = new Intent(this, AudioCacheLoader.class);
			loaderService.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			startService(loaderService);
			if (fileName.equals(nextFileName)) {
				nextFileName = "";
			}
		}
	}

	/**
	 * This accessor and those below forward to the current map. After onDestroy has nulled it they
	 * do nothing or return a default: an empty item, false, or "".
	 */
	public void setItemProgress(final String fromUri, final int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	public void setItemStatus(final String fromUri,
			final CacheItem.CacheState state) {
		if (cache != null) {
			cache.setStatus(fromUri, state);
		}
	}

	public void setItemFlag(final String fromUri, final boolean flag) {
		if (cache != null) {
			cache.setCached(fromUri, flag);
		}
	}

	public CacheItem getItem(final String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	public boolean hasItem(final String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		} else {
			return false;
		}
	}

	public boolean isCached(final String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		} else {
			return false;
		}
	}

	public String getFilePath(final String fromUri) {
		if (cache != null) {
			return cache.getFilePath(fromUri);
		} else {
			return "";
		}
	}

	void broadcastStatusChange(final String key, final CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The text travels under EXTRA_FILE here, while the two-argument overload puts its message
	 * under EXTRA_ERROR_MESSAGE.
	 */
	void broadcastError(final String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, message);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastEmptyError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError(final String file, final String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}


	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * False when nothing is pending or the URI is null.
	 */
	boolean isPendingDownload(String fromUri) {
		boolean result = false;
		if (pendingDownloads != null && fromUri != null) {
			result = pendingDownloads.contains(fromUri);
		}
		return result;
	}

	public boolean downloadFile(String fromUri) {
		return downloadAudio(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. It returns false with no map, an empty URI or no network. If the item is flagged
	 * cached but its file is gone, a new download starts; overwrite skips the cache check
	 * entirely.
	 */
	public boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The counter goes up once for every call that gets past the pending check. Each
		// DOWNLOADED, CANCELLED or ERROR for a pending key lowers it again, as does a call that
		// queues no download, and at zero the cache is saved and the service leaves the foreground.
		activeDownloads++;
		// Each call reposts the notification with blank text; the downloader's progress events
		// fill it in later.
		startForeground(R.id.audio_download_notification, notification);

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isCached(fromUri)) {
				// file already in cache, check if real file exists
				String tmpPath = cache.getFilePath(fromUri);
				File tmpFile = new File(tmpPath);
				if (tmpFile.exists()) {
					// The slot taken above is given back at once because nothing was queued.
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, tmpPath);
					localBroadcastManager.sendBroadcast(intent);
					releaseDownloadSlot();
					return true;
				}
			}
			if (NetworkState.isAvailable()) {
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// create directory for audio cache
				File tmpDir = new File(cache.getDirectory());
				tmpDir.mkdirs();
				// assign the target file path
				String tmpPath = cache.createFilePath(fromUri);
				cache.setFilePath(fromUri, tmpPath);
				// send download request
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH,
						cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev679836.app703262.extra.ACCEPT_HEADER",
						"audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current cache file name travels with the request and comes back in every
				// downloader event, where it decides whether the result belongs to this map.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				intent.putExtra("com.mivorio.dev679836.app703262.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT,
							autoplayIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.mivorio.dev679836.app703262.extra.UNACCEPTABLE_MIME_TYPES",
						mimeTypes);
				startService(intent);
				// Marked pending right after the request, so a second call for the same URI
				// returns early before any DOWNLOADING event arrives.
				addPendingDownload(fromUri);
				return true;
			}
		}
		// Reached when no download was queued, so the slot taken above is released.
		releaseDownloadSlot();
		return false;
	}

	/**
	 * For example, a count of 1 drops to 0, which saves the map if it changed and removes the
	 * foreground notification. An extra release would make it -1, which is clamped back to 0 and
	 * repeats the save and stop.
	 */
	private void releaseDownloadSlot() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The slot is released later, when the
	 * downloader's CANCELLED event reaches FileDownloaderReceiver.
	 */
	public void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getStatus(fromUri);
			if (state == CacheItem.CacheState.QUEUED
					|| state == CacheItem.CacheState.DOWNLOADING) {
				Intent serviceIntent = new Intent("com.mivorio.dev679836.app703262.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
				serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.TIMESTAMP", System.currentTimeMillis());
				serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Returns false with no network or a non-cached URI. Otherwise it returns true: the file is
	 * deleted in the background, or, if it is already gone, the item is marked not cached right
	 * away.
	 */
	public boolean deleteCachedFile(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0
				|| !NetworkState.isAvailable()) {
			return false;
		}
		if (cache.isCached(fromUri)) {
			final String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(
							new FileDeleteTask.FileDeleteCallback() {

								@Override
								public void onDeleted(boolean result) {
									// The callback runs after the delete finishes, so the map and
									// listeners learn the outcome only then.
									if (result) {
										cache.setCached(fromUri, false);
										cache.setStatus(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, path);
									} else {
										broadcastError(
												fromUri,
												getString(
														R.string.unable_to_delete_file,
														path));
									}
								}
							});
					deleteTask.execute(path);
					return true;
				} else {
					cache.setCached(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	// loads the given cache file to merge it into the current cache, unless it was already merged
	public void mergeAndDelete(String fileName) {
		// Files marked not-found are skipped, as is the current file. The loaded result comes back
		// as LOADED with the merge flag and is handled in AudioCacheLoaderReceiver.
		if (fileName.length() > 0) {
			boolean notFoundMark = false;
			if (fileName != null && fileName.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sp != null) {
					notFoundMark = sp.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFoundMark && !fileName.equals(currentFileName)) {
				Intent loaderService = new Intent(this, AudioCacheLoader.class);
				loaderService.putExtra(EXTRA_FILENAME, fileName);
				loaderService.putExtra("com.mivorio.dev679836.app703262.extra.MERGE_AND_DELETE", true);
				startService(loaderService);
			}
		}
	}

	/**
	 * Selecting the current file does nothing. The first selection adopts or loads the file with
	 * the current map merged in, keeping entries gathered before any file was chosen. Any later
	 * selection registers and saves the old map first, then switches without merging.
	 */
	public void selectCacheFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(fileName, true);
					return;
				}

				putCacheMap(currentFileName, cache);

				saveCache(currentFileName);
			}
			switchCache(fileName, false);
		}
	}

	/**
	 * If the registry has a map for the file, it is adopted. Otherwise a fresh map is registered
	 * and the file is loaded, and LOADED later calls back here with merging on. currentFileName is
	 * updated last in either case.
	 */
	private void switchCache(String fileName, boolean mergeCurrent) {
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null) {
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(deleteCallback);
			if (mergeCurrent && previous != null) {
				cache.merge(previous);
			}
			cache.statusListener = statusChangeListener;
			putCacheMap(fileName, cache);

			loadCache(fileName);
		} else {
			map.deleteCallback = deleteCallback;
			map.statusListener = statusChangeListener;
			// The identity check skips merging a map into itself when the registered map is
			// already the current one.
			if (mergeCurrent && cache != null && map != cache) {
				map.merge(cache);
			}
			cache = map;
		}
		currentFileName = fileName;
	}

	/**
	 * Every status change in the current map passes through here. It raises lastActivityTime so a
	 * later save-if-changed writes the change, broadcasts it, and forwards it to statusListener
	 * when one is set.
	 */
	private StatusListener statusChangeListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	private StatusListener statusListener;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind for later clients instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
