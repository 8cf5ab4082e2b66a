/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread and
 * reports each outcome through local broadcasts. Each action first records a PlaylistStatus with
 * setStatus, which keeps it in a field and in shared preferences so static helpers such as
 * isLoading can query it through readStatus. A loaded or expanded playlist is held in the static
 * loadedPlaylist, which the expand and save actions then use as their input. Cancel intents are
 * handled in onStartCommand before they are queued, and they set flags that the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev679836.app703262.Playlist.PlaylistExpander;
import com.mivorio.dev679836.app703262.Playlist.PlaylistLoader;
import com.mivorio.dev679836.app703262.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev679836.app703262.PlaylistStatus.*;

public class Audio223732_PlaylistManager extends IntentService
{
	//Actions
	private static final String actionPrefix = getActionPrefix();
	/**
	 * actionPrefix must stay declared above these constants, because a static initializer cannot
	 * use a field declared after it.
	 */
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	//Broadcast actions
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * The not-loaded broadcast carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell why
	 * loading produced no playlist.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	//Extras
	private static final String extraPrefix = "com.mivorio.dev679836.app703262.PlaylistManager.";
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is persisted under this file and key, so it outlives the service instance and can be
	 * read from other components.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev679836.app703262.Audio223732.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so volatile is
	 * needed for the write to be seen.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = UNKNOWN;
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it stays available across intents and service instances; EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio223732_PlaylistManager()
	{
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio223732_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, since that check requires
	 * maxAgeMillis > 0. Without this extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		//Intent to notify Playlist Manager service to load the playlist
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223732_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the source is stale, cancelled, failed, missing or unreadable, and records
	 * STALE, NOT_FOUND or ERROR_LOADING where one applies. currentTime is taken before the load,
	 * so the age does not include the load's own duration.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		long currentTime;
		store = new PlaylistLoader();
		if(store == null)
		{
			return playlist;
		}

		try
		{
			currentTime = System.currentTimeMillis();
			store.load(this, fileName);
			if(!store.isCancelled() && !store.isFailed())
			{
				// Example: maxAgeMillis 86400000 and a timestamp two days old give an age of
				// 172800000, which is greater than the limit, so the result is STALE. A timestamp
				// in the future gives a negative age, which is also treated as stale.
				long loadAgeMillis = currentTime - store.timestamp;
				if(maxAgeMillis > 0 && (loadAgeMillis < 0 || loadAgeMillis > maxAgeMillis))
				{ // source is older than what we expect
					setStatus(STALE);
					return playlist;
				}

				playlist = store.readPlaylist(this);
				setStatus(FRESH);

				// AudioService is notified before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException e)
		{
			// This must be caught before IOException so that a missing file gets NOT_FOUND rather
			// than ERROR_LOADING.
			setStatus(NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if((settings != null) && settings.contains(STATUS_PREFERENCE_KEY))
		{
			status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE_KEY, UNKNOWN.name()));
		}
		return(status);
	}

	public static String getActionPrefix()
	{
		return("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.");
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio223732_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING. The
	 * return after a successful save keeps it from reaching that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(SAVING);
			store = new PlaylistLoader(playlist);
			if(store == null)
			{
				return;
			}
			try
			{
				store.save(this, filename);
				setStatus(SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached both for invalid input and for an IOException during the save.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, and commit writes the preference synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(STATUS_PREFERENCE_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is added to the broadcast, so setStatus must be called before this to give
	 * receivers the right cause.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return(readStatus(ctx) == EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return((status == SAVING) || (status == EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast sender uses broadcastManager, which relies on onCreate running before
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled only when no save is in progress, so a running save is
		// not flagged as cancelled.
		if(status != SAVING && store != null && ((store.isPending() || store.isRunning())))
		{
			store.state = LoadState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			setStatus(LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent. createLoadIntent always sets it to 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if((fileName == null) || "".equals(fileName))
			{
				setStatus(ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation is checked after the load returns, because flags set by onStartCommand
			// cannot interrupt it before then.
			if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if(playlist != null)
			{
				if(playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// loadedPlaylist is assigned before the broadcast so that receivers calling
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;

					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left. It is still LOADING if the loader
				// failed without throwing.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(EXPANDING);
			// Expansion builds on the most recently loaded or expanded playlist.
			Playlist primaryPlaylist = loadedPlaylist;
			String playlistId = null;
			Playlist secondaryPlaylist = null;
			if(primaryPlaylist != null)
			{
				playlistId = primaryPlaylist.id;
				// Each id must name a string-array resource, because getStringArray throws for an
				// id that is not found.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String secondaryFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty. A null name passes this
				// check but is then rejected by savePlaylist.
				boolean saveToFile = !"".equals(secondaryFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, primaryPlaylist.id);
					return;
				}
				else if(primaryPlaylist != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						expander = new PlaylistExpander(primaryPlaylist.id, primaryPlaylist.name);
						if(expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes the primary playlist's folder, titles, id and
							// track types before the new tracks are appended.
							expander.folder = primaryPlaylist.folder;
							expander.titles = primaryPlaylist.titles;
							expander.id = primaryPlaylist.id;
							expander.trackTypes = primaryPlaylist.trackTypes;
							secondaryPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if((expander != null) && expander.isCancelled())
				{
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(secondaryPlaylist != null)
				{
					setStatus(EXPANDED);

					// AudioService receives the primary playlist before loadedPlaylist is replaced
					// with the expanded one.
					AudioService.onPlaylistExpanded(primaryPlaylist);

					if(secondaryPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing loadedPlaylist means a later SAVE writes the expanded
						// playlist.
						loadedPlaylist = secondaryPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, secondaryPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if(saveToFile)
					{
						// Saving moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(secondaryPlaylist, secondaryFileName);
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			// The SAVING status is set here and again in savePlaylist.
			setStatus(SAVING);
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			//Handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onHandleIntent processes intents one at a time, so a
		// cancel queued behind a running load would only be seen after that load finished.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(store != null)
				{
					store.state = LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and it reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
