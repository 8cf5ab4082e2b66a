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
 * An {@link IntentService} helper class, performing asynchronous operations on playlists (loading, expanding, saving)
 * outside of an activity or fragment.<br />
 * Results are sent as local broadcasts.
 */
public class Audio223759_PlaylistManager extends IntentService 
{
	/**
	 * The action and extra prefixes are different strings, so senders and receivers must use these
	 * constants rather than rebuilt literals.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev679836.app703262.PlaylistManager.";
	
	/**
	 * Broadcast sent when the playlist is loaded. Will only be broadcast if no error occurs.
	 * @see #createLoadPlaylistIntent(Context, String)
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when a playlist fails to load. Check status for further details.
	 * @see #createLoadPlaylistIntent(Context, String)
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast sent when the playlist is populated with predefined items. Will only be broadcast if no error occurs. <br />
	 * Note that {@link #BROADCAST_PLAYLIST_EXPANDED} is not the same as {@link #BROADCAST_PLAYLIST_SAVED}.
	 * (i.e. just because something has been added, doesn't mean it will be available next time until the playlist is saved.)
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast sent when the playlist is saved. Will only be broadcast if no error occurs. <br />
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast sent when an operation fails or is cancelled - see {@code status} extra for reason.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra added to the broadcast, containing the original filename attempted/to where/from the playlist is loaded, saved, etc
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Extra added to the broadcast, containing the unique ID ({@code String}) of the Playlist that has been processed
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Holds the name() of a PlaylistStatus, which is the value stored by setStatus at the time of
	 * the broadcast.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 0 means the playlist is always reloaded. If this extra is absent, a load uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";		
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PREFS_NAME = "com.mivorio.dev679836.app703262.Audio223759.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * This is static, so it is shared by every instance of this service and outlives onDestroy.
	 * Expand and save both read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/** Status of last operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Cancel internal threads */
	private volatile boolean cancelled = false;
	
	public Audio223759_PlaylistManager() {
		super("Audio223759_PlaylistManager");
	}

	/**
	 * Get the status of the latest operation, after it has finished
	 * @return Status of latest operation
	 */
	static PlaylistStatus readStatus(ContextWrapper context)  
	{
		// Restore preferences
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if( settings != null && settings.contains(PREF_STATUS) )
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			storedStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return storedStatus;
	}

	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audio223759_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save provided Playlist object to internal storage
	 * @see Playlist.PlaylistLoader
	 * @param playlist Playlist to save. If null, an error is broadcast
	 * @param filename Name of the file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename ) 
	{
		// An empty filename is rejected the same way as a null one.
		if( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// Save playlist
		this.playlistIo = new Playlist.PlaylistLoader(playlist);

		if( this.playlistIo == null )
		{
			return;
		}

		try
		{
			this.playlistIo.save(this, filename);
			// Status is persisted before the broadcast, so a receiver calling readStatus sees
			// SAVED.
			this.setStatus(PlaylistStatus.SAVED);
			// Broadcast the message
			// If no receiver is present, this will simply do nothing
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
		}
		catch( IOException e )
		{
			// File saving error included
			e.printStackTrace();

			// This must be set before broadcastError, which copies the current status into the
			// broadcast.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		// The status goes to both the field and the preferences. commit() writes synchronously, so
		// readStatus from other components agrees before any broadcast is sent.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( settings != null )
		{
			// We need an Editor object to make preference changes.
			SharedPreferences.Editor editor = settings.edit();

			if( editor != null )
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String title) 
	{
		Intent intent = new Intent();
		intent.setAction(Audio223759_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( title != null )
		{
			// Callers pass a playlist id here, not a display title.
			intent.putExtra(EXTRA_PLAYLIST_ID, title);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the latest loaded or expanded playlist. <br />
	 * Note that modifications to the playlist will not be saved until a save has been performed.
	 * @return The Playlist object, or null if not populated
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * Check if the {@link Audio223759_PlaylistManager} is currently expanding a playlist.
	 * @return true if the stored status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		// This reads the persisted value, so it stays EXPANDING until another status is written.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the {@link Audio223759_PlaylistManager} is currently loading or expanding a playlist.
	 * @return true if the stored status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Constructor to create an intent to load a playlist. <br />
	 * Subscribe to the appropriate broadcasts to receive based on the actions performed. <br />
	 * Note that a playlist will be reloaded regardless of the age of an existing copy.
	 * 
	 * @see #BROADCAST_ERROR 
	 * @see #BROADCAST_PLAYLIST_LOADED
	 * @see #BROADCAST_PLAYLIST_NOT_LOADED
	 * @param filename Filename to load playlist from
	 */
	static Intent createLoadPlaylistIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio223759_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio223759_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Reload regardless of the age of an existing copy
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}

	/**
	 * Load Playlist from file, unless it is older than the given maximum age.
	 * @param filename Filename to load playlist from
	 * @param maxAgeMillis Maximum age of playlist being reloaded (0 = always reload)
	 * @return The loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		this.playlistIo = new Playlist.PlaylistLoader();

		if( this.playlistIo == null )
			return playlist;

		try
		{
			// The time is taken before reading, so the age is measured from when the load started.
			long currentDate = System.currentTimeMillis();
			this.playlistIo.load(this, filename);

			if( this.playlistIo.isCancelled() || this.playlistIo.isFailed() )
			{
				return playlist;
			}

			// For example, with a current time of 1,000,000 and a timestamp of 900,000, age is
			// 100,000 ms. That is fresh under the one-day default of 86,400,000.
			long age = currentDate - this.playlistIo.timestamp;

			// A file dated in the future counts as stale, but only when a maximum age is given.
			// With 0, nothing is ever stale.
			if( maxAgeMillis > 0 && (
					age < 0 /* This should never happen! */ 
					|| age > maxAgeMillis 
					))
			{
				// Playlist needs refreshing, mark it as stale
				setStatus(PlaylistStatus.STALE);
				// Returning null makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with status
				// STALE.
				return playlist;
			}

			// Parse data
			playlist = this.playlistIo.readPlaylist(this);

			// Update status
			setStatus(PlaylistStatus.FRESH);
			// Hand the playlist to AudioService
			AudioService.onPlaylistLoaded(playlist);
		}
		catch( FileNotFoundException e )
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A loader that is saving is left untouched, so destroying the service does not mark an
		// in-progress save as cancelled.
		if( this.status != PlaylistStatus.SAVING &&
				this.playlistIo != null &&
				( this.playlistIo.isPending() || this.playlistIo.isRunning() ) )
		{
			this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )
		{
			// Cancel expanding
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if( intent != null ) 
		{
			final String action = intent.getAction();

			// Action to load playlist
			if( ACTION_LOAD_PLAYLIST.equals(action) ) 
			{
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole
				// operation.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load playlist from storage
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins even when a playlist was parsed. It has already been handed to
				// AudioService.onPlaylistLoaded by loadPlaylist.
				if( this.cancelled || 
				(this.playlistIo != null && this.playlistIo.isCancelled()) ||
				( this.expander != null && this.expander.isCancelled() ) 
				)
				{
					// Operation is cancelled by user or another instance of PlaylistManager
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; // nop
				}

				// Broadcast result if any
				if( playlist != null )
				{
					if( playlist != null )
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Save locally for further processing
						Audio223759_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader
					// reported cancelled or failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if( ACTION_EXPAND_PLAYLIST.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				String title = null;
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				String filename = null;
				// Expanding works on the playlist last loaded, expanded or set. With none, it
				// fails with ERROR_EXPANDING.
				Playlist sourcePlaylist = Audio223759_PlaylistManager.currentPlaylist;

				if( sourcePlaylist != null )
				{
					title = sourcePlaylist.id;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, null);
					return;
				}

				if( Audio223759_PlaylistManager.this.cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				// Expand playlist with the tracks from the array resources
				else if( sourcePlaylist != null )
				{
					final Resources resources = getResources();

					if( resources != null )
					{
						Audio223759_PlaylistManager.this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						if( Audio223759_PlaylistManager.this.expander != null )
						{
							// Each id must name an existing string array. A missing extra leaves
							// 0, for which getStringArray throws Resources.NotFoundException.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the source playlist's descriptive
							// fields.
							Audio223759_PlaylistManager.this.expander.description = sourcePlaylist.description;
							Audio223759_PlaylistManager.this.expander.artwork = sourcePlaylist.artwork;
							Audio223759_PlaylistManager.this.expander.author = sourcePlaylist.author;
							Audio223759_PlaylistManager.this.expander.link = sourcePlaylist.link;

							playlist = Audio223759_PlaylistManager.this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if( Audio223759_PlaylistManager.this.expander != null && Audio223759_PlaylistManager.this.expander.isCancelled() )
				{
					// Operation is cancelled by user or another instance of PlaylistManager
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, title);
					return; // nop
				}

				// Broadcast result if any
				if( playlist != null )
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if( playlist != null )
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Save locally for further processing
						Audio223759_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}

					if( saveAfterExpanding )
					{
						// savePlaylist moves the status from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, title);
				}
			}
			else if( ACTION_SAVE_PLAYLIST.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist sourcePlaylist = Audio223759_PlaylistManager.currentPlaylist;

				// With no current playlist, this ends in ERROR_SAVING.
				savePlaylist(sourcePlaylist, filename);
			}
			else if( ACTION_CANCEL_PLAYLIST.equals(action) )
			{
				// Just let onStartCommand handle the cancellation
			}
		}
	}

	/**
	 * Allow processes to be cancelled internally without interrupting the thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( ACTION_CANCEL_PLAYLIST.equals(action) )
			{
				// This runs on the main thread while onHandleIntent may still be busy, so the
				// flags set here are seen by the running operation.
				this.cancelled = true;

				if( this.playlistIo != null )
				{
					this.playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if( this.expander != null )
				{
					this.expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}

		// super queues the intent, so a cancel intent still reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
