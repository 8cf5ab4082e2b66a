/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Load reads a file through PlaylistLoader,
 * rejects it as stale when it is older than a maximum age, and stores the result in the static
 * currentPlaylist. Expand rebuilds that playlist with tracks from four string-array resources
 * through PlaylistExpander, and can chain a save. Save writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static is*
 * helpers can read progress from any context without a service instance. Cancel requests are
 * caught in onStartCommand before queuing, which sets flags that the worker checks after loading
 * or expanding.
 */
package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev679836.app703262.Playlist.PlaylistExpander;
import com.mivorio.dev679836.app703262.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223753_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile so that onStartCommand and onDestroy, which run on the main
	 * thread, see the loader or expander the worker thread is using and can cancel it.
	 */
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	
	/**
	 * Name of the private SharedPreferences file that holds the last status under PREF_STATUS,
	 * which getStatus reads back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager"; //$NON-NLS-1$
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

	private static final String ACTION_LOAD = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String BROADCAST_ERROR = "com.mivorio.dev679836.app703262.Audio223753.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name so
	 * receivers learn which step ended and how.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a cancel request in onStartCommand; the worker checks it after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance; load and expand
	 * replace it, save writes it out, and setCurrentPlaylist lets other code set it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;

	public Audio223753_PlaylistManager() {
		super("Audio223753_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Creates an intent that asks this service to load the playlist from the
	 * given file, without a maximum age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is; an intent without this extra falls back to one day in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error; only a
	 * successful read sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before loading starts, so the age is measured from when the
			// request began.
			long nowMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled or failed load returns without setting a status, so the status stays
			// LOADING, as onHandleIntent set it.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				return playlist;
			}
			// Check staleness.
			long age = nowMillis - playlistLoader.timestamp;
			// Staleness applies only for a positive max age, and a negative age (a timestamp in
			// the future) also counts as stale. Example: timestamp 1000, now 5000 and max 3000
			// give an age of 4000, so the result is STALE and null.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				// If stale, return null;
				return null;
			}
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);		
			return playlist;
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status, separate from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers need only a context; it gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
	 * or empty filename, or an IOException leads to ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
	 		broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves the loader running while the file
		// is being written.
		setStatus(PlaylistStatus.SAVING);
		// 1. Save the new playlist
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);			
		} catch (IOException e) {
			e.printStackTrace();
			// 3. Saving the playlist could fail. 
			setStatus(PlaylistStatus.ERROR_SAVING);
	 		broadcastError(filename, null);
		}
	}

	/**
	 * The parameter is the new status. The field is updated first, then commit() persists it
	 * synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus prevStatus) {
		status = prevStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Sends an ERROR broadcast that carries the current status name; the filename and the playlist
	 * id are added only when they are non-null.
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
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * These helpers read the persisted status, so they reflect the last step recorded by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
		
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every handler sends its results through this manager, which keeps the broadcasts inside
		// the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If we are saving a playlist, then we won't interrupt it.
		if (status != PlaylistStatus.SAVING) {
			// A loader is cancelled by setting its state directly, because it is given no cancel
			// method here.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled even while a save is running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method is finished, the
	 * Service automatically stops.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load path: set LOADING, check the filename, load, then broadcast LOADED with the
			// playlist id, NOT_LOADED with the status, or an error if the load was cancelled.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
			 		broadcastError(filename, null);
					return;
				}
				Playlist playlist = null;
				
				// 1. Load the playlist
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation has three sources: the cancel flag, the loader, or an expander left
				// from an earlier expand.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
			 		broadcastError(filename, null);
					return;
				} else {
					if (playlist != null) {
						// 2. Return the results
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intent2);
						}
					} else {
						// 3. Loading the playlist could fail.
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading gave no playlist: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static, so the whole expand works on one playlist even if
				// another caller replaces the static meanwhile.
				Playlist currentPlaylist = Audio223753_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			 		broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylist.id;
				Playlist playlist = null;

				// Resource ids that are missing from the intent default to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save happens only when the flag is set and the filename is not empty; a null
				// filename still passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// 1. Expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		 	 		broadcastError(null, currentPlaylist.id);
		 	 		return;
				} else {
					if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id, name,
							// description, author, artwork and link, then adds tracks from four
							// parallel string arrays.
							playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.artwork = currentPlaylist.artwork;
								playlistExpander.link = currentPlaylist.link;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		 	 		broadcastError(null, currentPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, because the
					// static is replaced only below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					// 2. Return the results
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						Audio223753_PlaylistManager.currentPlaylist = playlist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(intent2);
					}
					if (save) {
						// The chained save runs on the same worker thread, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					// 3. Expanding the playlist could fail.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			 		broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently shared, which may come from an earlier load
				// or expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as each start request arrives, before IntentService
			// queues it, so a cancel takes effect while an earlier request is still running on the
			// worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader unless a save is in
				// progress.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
