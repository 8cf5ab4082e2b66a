/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast named with the action prefix. Loaded and expanded
 * playlists are kept in a static field that SAVE writes out and EXPAND reads and replaces, so the
 * usual order is LOAD, then EXPAND, then optionally SAVE. Each step records a status both in a
 * volatile field and in private shared preferences, where the static helpers read it. CANCEL is
 * acted on in onStartCommand on the main thread, reaching the worker's loader or expander through
 * volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio223538_PlaylistManager extends IntentService {

	/**
	 * This field is static, so it outlives a single run of the service and other components read
	 * it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio223538_PlaylistManager() {
		super("Audio223538_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
	 * accepts a file of any age. Intents without the extra get 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio223538_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
				fileName);

		intent.putExtra(
				"com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs before the intent is queued, so a cancel reaches a load or expansion
			// already running on the worker instead of waiting behind it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The cancel intent is still handed to IntentService, which queues it, and onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark an
		// in-progress save as cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(
						"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");

				final long maxAge = intent.getLongExtra(
						"com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24L * 60L * 60L * 1000L // 24 hours
						);

				// A missing or empty file name ends with ERROR_LOADING and an error broadcast,
				// without creating a loader.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result. A playlist that finished loading
					// just as a cancel arrived is still reported as an error with
					// CANCELLED_LOADING.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);

						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							// Broadcast intent to notify successful load
							final Intent intentLoaded = new Intent();

							intentLoaded
									.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");

							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

							Audio223538_PlaylistManager.currentPlaylist = playlist;

							intentLoaded.putExtra(
									"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
									fileName);

							intentLoaded.putExtra(
									"com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

							this.localBroadcastManager.sendBroadcast(intentLoaded);
						}
					} else {
						// Broadcast intent to notify failure
						final Intent intentNotLoaded = new Intent();

						intentNotLoaded
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

						// The status says why the load failed: STALE, NOT_FOUND or ERROR_LOADING
						// from loadPlaylist, or still LOADING when the loader reported failure
						// without throwing.
						intentNotLoaded.putExtra(
								"com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS",
								this.status.name());

						intentNotLoaded.putExtra(
								"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
								fileName);

						this.localBroadcastManager.sendBroadcast(intentNotLoaded);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever LOAD or an earlier EXPAND left in the static field.
				// With none it fails with ERROR_EXPANDING and carries no id.
				final Playlist sourcePlaylist = Audio223538_PlaylistManager.currentPlaylist;
				Playlist playlist = sourcePlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;

					// Each of the four ids is passed to getStringArray, so each must name a string
					// array; the default is 0.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", 0);

					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", 0);

					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String fileName = intent.getStringExtra(
							"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");

					// Saving needs the flag set and a file name other than the empty string. A
					// missing name passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(fileName) && intent
							.getBooleanExtra(
									"com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);

						playlist = null;
						return;
					} else {
						if (playlist != null) {
							final Resources res = this.getResources();

							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);

								if (this.expander != null) {

									// Expand
									String[] files = res
											.getStringArray(filesResId);

									String[] titles = res
											.getStringArray(titlesResId);

									String[] descriptions = res
											.getStringArray(descriptionsResId);

									String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// The stream, browsing and download switches are copied from
									// the source so the expanded playlist keeps the same settings.
									this.expander.resStreamsEnabled = playlist.resStreamsEnabled;

									this.expander.httpStreamsEnabled = playlist.httpStreamsEnabled;

									this.expander.htmlBrowsingEnabled = playlist.htmlBrowsingEnabled;

									this.expander.autoDownloadEnabled = playlist.autoDownloadEnabled;

									playlist = this.expander.addTracks(files, titles,
											descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}

					// A cancelled expander takes precedence over any built playlist, and the error
					// carries the id taken from the source.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, while the static field below
						// receives the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null) {
							// Broadcast intent to notify successful expansion
							final Intent intentExpanded = new Intent();

							intentExpanded
									.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							Audio223538_PlaylistManager.currentPlaylist = playlist;

							intentExpanded.putExtra(
									"com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

							this.localBroadcastManager.sendBroadcast(intentExpanded);
						}

						// The save runs after the expanded broadcast, so listeners see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (save) {
							this.savePlaylist(playlist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(
						"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");

				// Saves the playlist stored at this moment. With none stored, the request ends as
				// ERROR_SAVING.
				this.savePlaylist(Audio223538_PlaylistManager.currentPlaylist,
						fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name. The file name and playlist id are
	 * added only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
				"com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS",
				this.status.name());

		if (fileName != null) {
			intent.putExtra(
					"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
					fileName);
		}

		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				this.loader.load(this, fileName);

				if (this.loader.isCancelled() || this.loader.isFailed()) {
					return null;
				}

				long age = now - this.loader.timestamp;

				// A max age of 0 or less disables the check. A timestamp in the future (negative
				// age) counts as stale, just like one older than the limit. With the 24-hour
				// default, a file saved 25 hours ago is STALE, nothing is read and null is
				// returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					// Update AudioService with the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell it apart from other I/O
				// errors.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);

			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// Replacing the loader makes CANCEL and onDestroy act on this save. The SAVING status
		// keeps onDestroy from marking it cancelled, though an explicit CANCEL still does.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader != null) {
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);

				// Broadcast intent to notify successful save
				final Intent intent = new Intent();

				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(
						"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
						fileName);

				this.localBroadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(fileName, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev679836.app703262.Audio223538.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev679836.app703262.Audio223538.PlaylistManager",
				Context.MODE_PRIVATE);

		// Without a stored value the result is UNKNOWN. Stored values come from setStatus and are
		// enum names.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components replace the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio223538_PlaylistManager.currentPlaylist = playlist;
	}
}
