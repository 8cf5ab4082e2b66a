/*
 * Runs playlist loading, expansion and saving as an IntentService, with onHandleIntent choosing
 * the work by intent action on the service's worker thread. Each stage records its progress
 * through setStatus, which keeps the volatile status field and also persists the status name in
 * SharedPreferences, so the static helpers such as isLoading can read it from any ContextWrapper.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist has to come first.
 * CANCEL is intercepted in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading or expanding.
 */
package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223772_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors
	 * below.
	 */
	private static Playlist currentPlaylist;

	public Audio223772_PlaylistManager() {
		super("Audio223772_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAgeMillis > 0. An intent without this extra falls back to 86400000 ms in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.LOAD", null, context, Audio223772_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
		// This override allows a load operation to override the default max age limit.
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		final PlaylistStatus status;
		
		final SharedPreferences preferences = cw.getSharedPreferences("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager",
				Context.MODE_PRIVATE);
		
		// A missing key gives UNKNOWN. A stored name that matches no enum constant makes valueOf
		// throw IllegalArgumentException.
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		else {
			status = PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}

	public static String getKeyPrefix() {
		return "com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus currentStatus = getStatus(cw);
		
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so while expanding, both helpers
	 * return true.
	 */
	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus currentStatus = getStatus(cw);
		
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper cw) {
		final PlaylistStatus currentStatus = getStatus(cw);
		
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so getStatus reads the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	
	
	/**
	 * The STATUS extra is taken from the current status field, so callers set the specific failure
	 * status before calling this. A null file name or id is left out of the intent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws. In the
	 * stale, missing and IOException cases, status records which one.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				final long loadStartedMillis = System.currentTimeMillis(); 
				
				loader.load(this, filename);

				// A cancelled or failed loader returns null with status left at LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: a load started at 1,000,000 ms for a file stamped 900,000 gives an
					// age of 100,000, which is fresh under the one-day default. A timestamp later
					// than the start gives a negative age, which also counts as stale.
					final long playlistAgeMillis = loadStartedMillis - loader.timestamp;
					
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING.
		if (playlist != null && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a later cancel or onDestroy sees the save loader
			// rather than the earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			
			final Intent intent = new Intent();
			
			intent.setAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is never cancelled.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// Unlike the loader, a pending or running expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.LOAD".equals(action)) {
				final String filename;
				final long maxAgeMillis;

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than 86400000 ms (one day) is treated as
				// stale.
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					boolean loaded = false;
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// An expander left over from an earlier EXPAND on this instance still counts
					// here if it was cancelled.
					loaded = !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled());
					
					if (loaded) {
						// Not cancelled but no playlist: the STATUS extra then holds STALE,
						// NOT_FOUND, ERROR_LOADING or LOADING, as left by loadPlaylist.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist;
				final Playlist expandedPlaylist;
				
				playlist = currentPlaylist;
				if (playlist != null) {
					final String parentId = playlist.id;
					final int fileNames;
					final int fileTitles;
					final int fileDescs;
					final int fileTypes;
					final String filename;
					final boolean shouldSave;
		
					// Each extra names a string-array resource; the four arrays are passed
					// together to addTracks.
					fileNames = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", 0);
					fileTitles = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", 0);
					fileDescs = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					fileTypes = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
					// A null filename passes the "" test, so with SAVE_AFTER_EXPANDING set,
					// savePlaylist is still called and ends in ERROR_SAVING.
					shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);;
					
					// A cancel that arrived before expansion stops here without building the
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// Assigned to the field before addTracks so a CANCEL arriving during
							// expansion can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] fileNamesArray = resources.getStringArray(fileNames);
								final String[] fileTitlesArray = resources.getStringArray(fileTitles);
								final String[] fileDescsArray = resources.getStringArray(fileDescs);
								final String[] fileTypesArray = resources.getStringArray(fileTypes);
								
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.artwork = playlist.artwork;
								expandedPlaylist = expander.addTracks(fileNamesArray, fileTitlesArray, fileDescsArray, fileTypesArray).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast goes out.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (shouldSave) {
								// Saving overwrites the EXPANDED status with SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, parentId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.SAVE".equals(action)) {
				final Playlist playlist;
				final String filename;

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever LOAD or EXPAND last stored; a null playlist ends in ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with earlier work. The cancelled flag stays true for the rest
	 * of this service instance. The CANCEL intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}	
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
