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
 * Runs load, expand and save requests one at a time on a worker thread. The status is written to
 * shared preferences so the static query methods work from other components, even when the service
 * is not running.
 */
public class Audio223541_PlaylistManager extends IntentService {
	/** Loads a playlist from a file */
	static final String ACTION_LOAD = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.action.LOAD";
	/** Expands the current playlist with the tracks from resources */
	static final String ACTION_EXPAND = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.action.EXPAND";
	/** Saves the current playlist to a file */
	static final String ACTION_SAVE = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand on the main thread. In onHandleIntent it would only arrive after
	 * the running operation had finished.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.action.CANCEL";
	/** Broadcast from the service with the item after a playlist was loaded */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast from the service after a playlist was saved */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast from the service when the playlist was not loaded */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast from the service with the item after a playlist was expanded */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast from the service to the app when it encounters an error. */
	static final String BROADCAST_ERROR = "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.broadcast.ERROR";

	/* Generic extras */
	private static final String EXTRA_STATUS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID";

	/* Expander extras */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the shared preferences file that keeps the status. */
	private static final String SETTINGS_FILE_NAME = Audio223541_PlaylistManager.getActionPrefix().substring(0, Audio223541_PlaylistManager.getActionPrefix().length() - 1);
	/** Preference key of the status. */
	private static final String SETTING_STATUS = "STATUS";

	/** The current playlist. */
	private static Playlist currentPlaylist = null;
	/** Used to load and save the playlist file. */
	private volatile Playlist.PlaylistLoader loader;
	/** Used to expand a playlist after loading it. */
	private volatile Playlist.PlaylistExpander expander;
	/** True when the caller has asked to cancel the operation. */
	private volatile boolean cancelled;
	/** Broadcasts results back to listeners like activities */
	private LocalBroadcastManager broadcaster;
	/** Keep track of our operational status, to be able to return to the caller. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param context
	 * @param newFilename
	 */
	static Intent createLoadIntent(final Context context, final String newFilename) {
   	final Intent intent = new Intent(Audio223541_PlaylistManager.ACTION_LOAD, null, context, Audio223541_PlaylistManager.class);
   	intent.putExtra(Audio223541_PlaylistManager.EXTRA_FILENAME, newFilename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(Audio223541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Get the saved status. */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Returns UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus
		// constant makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		/* Get any previously saved local settings */
		final SharedPreferences appSettings = context.getSharedPreferences(Audio223541_PlaylistManager.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);

		/* Extract the settings we need from local storage */
		if (appSettings != null && appSettings.contains(Audio223541_PlaylistManager.SETTING_STATUS)) {
			/* There is a setting for status */
			status = PlaylistStatus.valueOf(appSettings.getString(Audio223541_PlaylistManager.SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio223541_PlaylistManager() {
		super("Audio223541_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs while onHandleIntent may still be busy, so the volatile flags set here are seen by
		// the work in progress.
		if (intent != null && Audio223541_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			/*
			 * If we are cancelling, make sure any in-progress operations are
			 * also cancelled.
			 */
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// The cancel intent is still passed to super and queued, and it later reaches the
			// empty ACTION_CANCEL branch.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/* Make sure any in-progress operations are also cancelled */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				/* Try to safely cancel this loader */
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			/* Try to safely cancel this expander */
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String intentAction;
		String filename = "";

		if (intent == null) {
			return;
		}

		intentAction = intent.getAction();
		if (Audio223541_PlaylistManager.ACTION_LOAD.equals(intentAction)) {
			setStatus(PlaylistStatus.LOADING);

			/* Get the parameters of the call */
			filename = intent.getStringExtra(Audio223541_PlaylistManager.EXTRA_FILENAME);
			// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent always sends 0,
			// so the default applies only to other callers.
			final long maxAgeMillisecs = intent.getLongExtra(Audio223541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			// Empty filename: ERROR_LOADING is broadcast and no filename extra is sent.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			/* Load the playlist */
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			/* Check if there was a cancel request or the loader or expander was cancelled */
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			/* Send any notifications to any registered broadcast receivers */
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(Audio223541_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver calling getCurrentPlaylist sees this
					// playlist.
					Audio223541_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_FILENAME, filename);
					broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				final Intent broadcast = new Intent();
				broadcast.setAction(Audio223541_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader reported cancel or failure.
				broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_STATUS, status.name());
				broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if (Audio223541_PlaylistManager.ACTION_EXPAND.equals(intentAction)) {
			Playlist playlist = null;
			int trackTypesResId;
			int descriptionsResId;
			int titlesResId;
			int filesResId;
			boolean saveAfterExpanding;
			Resources resources;
			Playlist newPlaylist = null;

			setStatus(PlaylistStatus.EXPANDING);

			/* Get the current playlist */
			playlist = Audio223541_PlaylistManager.currentPlaylist;
			if (playlist != null) {
				/* Get the parameters of the call */
				final String oldPlaylistId = playlist.id;
				// A missing id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				filesResId = intent.getIntExtra(Audio223541_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(Audio223541_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(Audio223541_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(Audio223541_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(Audio223541_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio223541_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				/* Check if there was a cancel request */
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null && (resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copied onto the expander so the expanded playlist can keep the playback
						// settings and position.
						expander.shuffleMode = playlist.shuffleMode;
						expander.autoAdvance = playlist.autoAdvance;
						expander.repeatMode = playlist.repeatMode;
						expander.currentIndex = playlist.getCurrentIndex();
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

				if (expander != null && expander.isCancelled()) {
					/* If the expander has been cancelled, return. */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				/* Send an intent again, with the new playlist */
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Called with the playlist as it was before expansion. The switch to
					// newPlaylist comes after this call.
					AudioService.onPlaylistExpanded(playlist);

					playlist = newPlaylist;
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio223541_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before the optional save, so both see
						// the expanded playlist.
						Audio223541_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else {
				// With no playlist loaded there is nothing to expand, so neither extra is sent.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (Audio223541_PlaylistManager.ACTION_SAVE.equals(intentAction)) {
			setStatus(PlaylistStatus.SAVING);

			/* Get the parameters of the call */
			final Playlist playlist = Audio223541_PlaylistManager.currentPlaylist;
			filename = intent.getStringExtra(Audio223541_PlaylistManager.EXTRA_FILENAME);
			// Saves whatever playlist is current. A null playlist or filename yields ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (Audio223541_PlaylistManager.ACTION_CANCEL.equals(intentAction)) {
			/* Cancelling is handled in onStartCommand */
		}
	}

	/**
	 * Handles action ACTION_LOAD in the provided background thread with the
	 * provided parameters.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Returns null on cancel, failure, a stale file, a missing file or an IO error. Only the
		// cancel and failure cases leave the status at LOADING.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		/* Load the playlist */
		try {
			// Taken before opening, so the age is measured from the start of the call.
			final long gmtMillisecsAtStartOfCall = System.currentTimeMillis();

			/* Read the playlist file */
			loader.load(this, filename);

			if (loader.isCancelled() || loader.isFailed()) {
				/* Loading was cancelled or failed - return */
				return playlist;
			}

			/* Check the date of the cached playlist */
			final long ageMillisecs = gmtMillisecsAtStartOfCall - loader.timestamp;
			// With a one-day limit, a file stamped 90,000,000 ms earlier is stale. A timestamp in
			// the future, which gives a negative age, is also stale.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				/* There was a cached file, but it is too old */
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			/*
			 * Signal the service so it can start using the new playlist
			 * information
			 */
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException fnfe) {
			// Must be caught before IOException because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			/* Unable to load or parse the file */
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Saves the given playlist to the given file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		/* Save the given playlist */
		setStatus(PlaylistStatus.SAVING);

		/* Use a loader to save the playlist */
		loader = new Playlist.PlaylistLoader(playlist);
		// Replaces the loader field, so later cancel and onDestroy checks act on this saving
		// loader.
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			/* Update the status and broadcast a message */
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcast = new Intent();
			broadcast.setAction(Audio223541_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} catch (final IOException ioe) {
			ioe.printStackTrace();

			/* Unable to save the file */
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value at once.
	 * The last status remains after the service stops.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		/* Save the status to permanent storage */
		final SharedPreferences appSettings = getSharedPreferences(Audio223541_PlaylistManager.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);

		if (appSettings != null) {
			final SharedPreferences.Editor editor = appSettings.edit();
			if (editor != null) {
				editor.putString(Audio223541_PlaylistManager.SETTING_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio223541_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(Audio223541_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	/** Retrieve the currently loaded playlist, if there is one. */
	static Playlist getCurrentPlaylist() {
		return Audio223541_PlaylistManager.currentPlaylist;
	}

	/** Indicates if the playlist is currently being expanded */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the persisted status, so this reports the last status written.
		return Audio223541_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Indicates if the playlist is currently loading or being expanded */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio223541_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Indicates if the playlist is currently being saved or being expanded */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio223541_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio223541_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * SETTINGS_FILE_NAME is this prefix without its trailing dot. Changing the prefix renames the
	 * preferences file and loses the saved status.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev679836.app703262.Audio223541.PlaylistManager.";
	}
}
