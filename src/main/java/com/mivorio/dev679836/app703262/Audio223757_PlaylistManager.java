/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so the static helpers can read progress without
 * a service instance. The loaded or expanded playlist is kept in a static field: SAVE and EXPAND
 * read it, while LOAD and EXPAND replace it. Cancellation arrives through onStartCommand on the
 * main thread and flags the loader, the expander and the service so the worker-thread code can see
 * it.
 */
package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads and saves playlists in a background (IntentService) thread.
 */
public class Audio223757_PlaylistManager extends IntentService {

	/**
	 * Action names that select a branch in onHandleIntent; CANCEL is acted on in onStartCommand
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.action.EXPAND";

	private static final String EXTRA_PREFIX = "com.mivorio.dev679836.app703262.";
	private static final String EXTRA_FILENAME 			= EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID 		= EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 	= EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Reply extras: STATUS holds a PlaylistStatus name for error and not-loaded broadcasts,
	 * PLAYLIST_ID holds the playlist's id.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Outcome actions, sent only through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Static so it outlives each service instance; other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio223757_PlaylistManager() {
		super("Audio223757_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223757_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; in the stale
	 * and error cases the reason is left in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long desiredMaxAgeMilliSeconds) {
		Playlist playlist = null;
		PlaylistStatus statusIfError = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load so the file's age is measured from the start of the request.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long ageMillis = nowMillis - loader.timestamp;
					// Example: now 10000, timestamp 4000 gives age 6000; with max 5000 this is
					// STALE, with max 0 it is FRESH; a timestamp later than now gives a negative
					// age, which is STALE unless max is 0 or less.
					if (desiredMaxAgeMilliSeconds <= 0 || (ageMillis >= 0 && ageMillis <= desiredMaxAgeMilliSeconds)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				statusIfError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusIfError = PlaylistStatus.ERROR_LOADING;
			}

			if (statusIfError != null) {
				setStatus(statusIfError);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call even from another
	 * component; UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
				contextWrapper.getSharedPreferences("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * Sends SAVED with the filename on success, or ERROR_SAVING plus an error broadcast for a null
	 * playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean broadcastedError = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			broadcastedError = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastedError = false;
			}
		}

		if (!broadcastedError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field first, then persists the name under STATUS so readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step on this thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the status set just before the call, so setStatus must come first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go through the stored status rather than the instance field, so they work from
	 * any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every branch broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write that is underway keeps going.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; each branch sets its in-progress
	 * status first.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String filename;
		String playlistId;
		Intent brcst;

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 86400000 ms (24 hour) default applies only when the extra is absent;
			// createLoadIntent always sets 0.
			long desiredMaxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, desiredMaxAgeMilliSeconds);

			// Cancellation from onStartCommand may land during the load, so it is checked again
			// after loadPlaylist returns.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// STATUS then holds the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
				// the loader failed without throwing.
				if (playlist == null) {
					brcst = new Intent();
					brcst.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					brcst.addCategory(Intent.CATEGORY_DEFAULT);
					brcst.putExtra(EXTRA_STATUS, status.name());
					brcst.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(brcst);
				} else {
					if (playlist != null) {
						brcst = new Intent();
						brcst.setAction(BROADCAST_PLAYLIST_LOADED);
						brcst.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						brcst.putExtra(EXTRA_FILENAME, filename);
						brcst.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(brcst);
					}
				}
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = playlist.id;
			// All four ids must name string-array resources; an absent extra reads as 0, which is
			// not a resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes the empty check, so savePlaylist then reports
			// ERROR_SAVING.
			boolean shouldSave = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
	
							expander.artist = playlist.artist;
							expander.artwork = playlist.artwork;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							
							// Artist, artwork, album and genre are copied from the current
							// playlist first, so the built playlist keeps them.
							expanded = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
			}

			// The expander may be cancelled from the main thread while addTracks runs, so this is
			// checked before the result is used.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					brcst = new Intent();
					brcst.setAction(BROADCAST_PLAYLIST_EXPANDED);
					brcst.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					brcst.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(brcst);
				}
				// Saving comes after the EXPANDED broadcast, so receivers learn of the expansion
				// even if the save then fails.
				if (shouldSave) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever getCurrentPlaylist holds; a null playlist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlist = getCurrentPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so it can flag work already running on
	 * the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
