/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * read from string-array resources, and saves it, handling one request at a time on the service's
 * worker thread in onHandleIntent. Each step is recorded by setStatus in the status field and
 * mirrored into a private SharedPreferences entry, so other components can query it through
 * readStatus and the isX helpers without a reference to the service. Results go out as
 * LocalBroadcastManager broadcasts, and a successfully loaded or expanded playlist is kept in the
 * static currentPlaylist. A cancel request is acted on at once in onStartCommand, on the main
 * thread, which flags the loader and expander that the worker thread may still be using.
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

public class Audio223764_PlaylistManager extends IntentService 
{
	// Global data
	private static Playlist currentPlaylist = null;
	
	// Shared data
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name as
     * the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander in use are kept in fields so that onStartCommand and onDestroy,
     * running on the main thread, can cancel them while the worker thread runs; volatile makes
     * those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Never reset once onStartCommand sets it, so any later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;
	public Audio223764_PlaylistManager() 
	{
        // IntentService uses this name for its worker thread.
        super("Audio223764_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio223764_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Load playlist from file
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns a playlist only when the load was not cancelled, did not fail and is not too
		// old; otherwise returns null. A cancelled or failed load without an exception leaves the
		// status unchanged, which is LOADING when called from onHandleIntent.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading; age is this moment minus the timestamp the
				// loader reports.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					// With the default one-day limit of 86,400,000 ms, a timestamp two days old
					// gives an age of 172,800,000 and is STALE, as is a timestamp in the future
					// (negative age). A limit of 0 or less accepts any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return result;
	}

	// Get last known status of playlist loading/expanding
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been stored yet. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	// Get prefix of actions and broadcasts
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Set current playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Write a playlist to a file
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts as true so that every path that does not reach a successful save (null playlist,
		// null or empty filename, IOException) ends in ERROR_SAVING plus an error broadcast
		// carrying the filename.
		boolean errorSaving = true;
		String errorFilename = filename;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// Save using specified filename
					loader.save(this, filename);
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(errorFilename, null);
		}
	}

	// Set status and make it available to other components by writing it to a shared preference
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first so broadcastError sees the new value; commit() writes
		// synchronously, so readStatus in another component sees the new status as soon as this
		// returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	// Broadcast error information
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Get loaded playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	// Check the last known status
	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the stored status, not the instance field. The stored value stays
		// after the service stops, so it is the last status written, which need not match work in
		// progress.
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast relies on this; onCreate runs before onStartCommand and onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this); 		
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading or expanding if necessary
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// The loader is cancelled by setting its state directly, the expander through
				// cancel().
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is stored before the filename is checked, so a bad request briefly reads
            	// as loading.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the limit is one day; createLoadIntent passes 0 to disable it.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		// Cancellation is checked before the result, so a cancel that arrives while
            		// the file is being read is reported as CANCELLED_LOADING even if a playlist
            		// came back.
            		if (cancelled 
            				|| (loader != null && loader.isCancelled())
            				|| (expander != null && expander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		}
            		else if (playlist != null)
                    {
                    	if (playlist != null)
                    	{
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new playlist, whose id
                            // is in the extras.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                    	}
                    }
                    else
                    {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(intent2);
                    }
            	}
        	}
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Determine which resource IDs were passed in plus the filename
            	Playlist playlist = null;
            	// The static is copied once, so a setCurrentPlaylist call during expansion does
            	// not change which playlist is expanded.
            	Playlist playlistToExpand = currentPlaylist;
            	String playlistId = null;
            	int filesId = 0;
            	int titlesId = 0;
            	int descriptionsId = 0;
            	int trackTypesId = 0;
            	String filename = null;
            	boolean saveAfterExpanding = false;
            	if (playlistToExpand != null)
            	{
            		playlistId = playlistToExpand.id;
                	filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs the extra set to true and a filename that is not empty; for
                	// example a true extra with filename "list.xml" saves after the expanded
                	// broadcast.
                	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
            	if (playlistToExpand == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            	else 
            	{
            		// Don't expand if the service was cancelled
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistToExpand.id);
                		return;
            		}
            		// Expand the rest of the playlist 
            		else
            		{
                		Resources res = getResources();
                		if (res != null)
                		{
                			// Built from the id and name of the playlist being expanded, and
                			// stored in the field so a cancel can reach it.
                			expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                			if (expander != null)
                			{
                    			String[] files = res.getStringArray(filesId);
                    			String[] titles = res.getStringArray(titlesId);
                    			String[] descriptions = res.getStringArray(descriptionsId);
                    			String[] trackTypes = res.getStringArray(trackTypesId);
                				// Carry over the state of the playlist being expanded
                    			expander.currentIndex = playlistToExpand.getCurrentIndex();
                    			expander.shuffleMode = playlistToExpand.shuffleMode;
                    			expander.repeatMode = playlistToExpand.repeatMode;
                    			expander.playbackPosition = playlistToExpand.playbackPosition;
                        		// The four resource arrays are passed in the order files, titles,
                        		// descriptions, track types.
                        		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                			}
                		}
            		}
            		// Cancellation wins over a built playlist, so a cancel during building ends in
            		// CANCELLED_EXPANDING with the old playlist's id.
            		if (expander != null && expander.isCancelled())
            		{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
            		}
            		else if (playlist != null)
                    {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is passed the playlist before expansion, not the newly
                		// built one.
                		AudioService.onPlaylistExpanded(playlistToExpand);
                    	if (playlist != null)
                    	{
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcastManager.sendBroadcast(intent2);
                    	}
                        // Save immediately if requested in original request
                        if (saveAfterExpanding)
                        {
                        	// Runs after the expanded broadcast, moving the status on to SAVING
                        	// and then SAVED or ERROR_SAVING.
                        	savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                }
        	}
            else if (ACTION_SAVE.equals(action))
            {
            	// Saves currentPlaylist as it stands now; a null playlist or missing filename ends
            	// in ERROR_SAVING inside savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Save the current playlist to the filename passed in
            	Playlist playlistToSave = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// This branch is handled in method onStartCommand
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        int result;
    	if (intent != null)
    	{
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see it after the request in progress finishes.
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	// Now, cancel any loading or expanding
            	if (loader != null)
            	{
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expander != null)
            	{
                	expander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which also cancels a pending or running
            	// loader or expander.
            	stopSelf();
            }
    	}
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        result = super.onStartCommand(intent, flags, startId);
    	return result;
    }

    
	/* Public constants */
    // Actions sent to PlaylistManager
    private static final String ACTION_PREFIX = "com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.";
    /**
     * All actions and broadcasts share ACTION_PREFIX, which getActionPrefix exposes to receivers.
     */
    public static final String ACTION_LOAD = 	ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = 	ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = 	ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = 	ACTION_PREFIX+"action.CANCEL";
    
    // Broadcasts sent by PlaylistManager
    public static final String BROADCAST_PLAYLIST_LOADED = 		ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 	ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 	ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 		ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 				ACTION_PREFIX+"broadcast.ERROR";
    
    // Shared preferences
    public static final String PREFERENCES_FILENAME = "com.mivorio.dev679836.app703262.Audio223764.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    
    // Default maximum age of a loaded playlist
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
    
    // Prefix of the extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev679836.app703262.PlaylistManager.";
    
    // Extras common to passed into ACTION_LOAD AND broadcast by ACTION_PLAYLIST_LOADED
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    
    // Extras needed for ACTION_EXPAND
    public static final String EXTRA_FILES_RES_ID = 			EXTRA_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 			EXTRA_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 		EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 		EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    
    // Extras needed for ACTION_LOAD
    public static final String EXTRA_MAX_AGE_MILLISECS = 		EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    
    // Extra for ACTION_EXPAND
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 	EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
}
