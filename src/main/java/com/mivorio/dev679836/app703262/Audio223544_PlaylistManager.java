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
 * Playlist Manager.
 *
 */
public class Audio223544_PlaylistManager extends IntentService {
	
	/** 
	 * Refers to the currently loaded playlist. 
	 */
	private static Playlist currentPlaylist = null;

	/** 
	 * Data members for load status 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so volatile makes the change visible at once. It is only ever set to true, so once
	 * set, every later load or expand in this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each request and read from the main thread by onStartCommand and onDestroy so
	 * that a running load or expand can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	    
    private final static String PKG = "com.mivorio.dev679836.app703262.";
    
    /**
     * This prefix ends with a dot. PREF_FILE is the same string minus that dot,
     * "com.mivorio.dev679836.app703262.Audio223544.PlaylistManager".
     */
    private final static String ACTION_PREFIX = PKG + "Audio223544.PlaylistManager.";

    /**
     * Extras use a shorter prefix without "Audio223544.", so extra keys never collide with action
     * or broadcast names.
     */
    private final static String EXTRA_PREFIX = PKG + "PlaylistManager.";

	// Actions
    /** Load playlist action */
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";					// Load Playlist Action
	/** Expand playlist action */ 
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";    			// Playlist Expansion Action  
	/** Save playlist action */ 
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";					// Playlist Save Action
    /** Cancel playlist loading action */ 
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";				// Cancel Load Playlist Action
	
	// Broadcasts
	/** Playlist expanded action */ 
	private final static String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Playlist saved action */ 
	private final static String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Broadcast sending playlist loading status */ 
	private final static String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Broadcast sending playlist not loaded status */ 
	private final static String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast error */											
	private final static String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
				
	/** Extra constant for name of playlist file */							
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";				 // String
	/** Extra constant for playlist unique id */ 											
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";	         // String
	/** Extra constant for resource id for list of filename strings */ 						
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";		 // int resource id
	/** Extra constant for resource id for list of track title strings */ 		
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";	 // int resource id
	/** Extra constant for resource id for list of track description strings */ 		
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	// int resource id
	/** Extra constant for resource id for list of track type strings */ 		
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	// int resource id
	/** Extra constant for boolean to indicate if should save playlist after expanding */ 		
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	// boolean
	/** Extra constant for max age of cached playlist (milliseconds) */ 		
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	// long
	/** Extra constant for the name of the current playlist status */ 		
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	// PlaylistStatus
	/** Preferences file name */ 		
	private final static String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	/** Preferences playlist status key */ 		
	private final static String PREF_KEY_PLAYLIST_STATUS = "STATUS";

	// ---------------------- Android methods ---------------------------- //
		  
	// Create the Playlist Manager Intent Service.
    public Audio223544_PlaylistManager() {
        // IntentService runs queued intents one at a time, in order, on a worker thread with this
        // name.
        super("Audio223544_PlaylistManager");	        
    }
 
    // Set up the Playlist Manager
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Get an instance of the broadcast manager
    	broadcastManager = LocalBroadcastManager.getInstance(this);
      }
    
    // Cancel any unfinished loading or expanding
    @Override
    public void onDestroy() {
    	// While saving, the loader field holds the save's loader (see savePlaylist), so it is left
    	// alone and the save is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && // Only cancel if not saving 
    		loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	// The expander is cancelled whatever the status is.
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Handle Intents
     * <p/>
     * @param intent  Passed in Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            // Get the intent action & extras, determines what to run
    		final String action = intent.getAction();
    		
            if (ACTION_LOAD.equals(action)) {
    			
            	// Load playlist
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Defaults to one day
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    					86400000L);
    			
    			// maxAge defaults to 86,400,000 ms (24 × 60 × 60 × 1000). createLoadIntent always
    			// sends 0, and loadPlaylist treats that as any age.
    			if (filename != null && !"".equals(filename)) {
    				// Attempt to load requested playlist names file
    				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
    				// Cancellation is checked after the load and takes priority over the result. A
    				// cancelled expander left from an earlier expand request also counts.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	// playlistCancelled   	
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (loadedPlaylist != null) {
    					if (loadedPlaylist != null) {
	    					// Broadcast the playlist loaded message
	                		Intent loadedIntent = new Intent();
	    					loadedIntent.setAction(PLAYLIST_LOADED);
	    			        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    			        // Store current playlist
	    			        currentPlaylist = loadedPlaylist;
	    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    			        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	    			        // This is sent only after currentPlaylist is updated, so a receiver
	    			        // calling getCurrentPlaylist gets the new playlist.
	    			        broadcastManager.sendBroadcast(loadedIntent);
    					}
    				} else {
                		// The status extra tells receivers why nothing loaded. It is STALE,
                		// NOT_FOUND or ERROR_LOADING, stays LOADING when the loader reported
                		// failure, or is FRESH if readPlaylist returned null.
                		Intent loadedIntent = new Intent();
    					loadedIntent.setAction(PLAYLIST_NOT_LOADED);
    			        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			        loadedIntent.putExtra(EXTRA_STATUS, status.name());
    			        loadedIntent.putExtra(EXTRA_FILENAME, filename);
    			        broadcastManager.sendBroadcast(loadedIntent);
    				}
    			} else {
    				// A null or empty filename is an error, and no load is tried.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			
				// Expand playlist pointed to by current playlist
    			setStatus(PlaylistStatus.EXPANDING);
    			
            	// Expand requested names file
    			Playlist originalPlaylist = currentPlaylist;
    			   			
    			if (originalPlaylist != null) {
    				Playlist expandedPlaylist = null;
    				String id = originalPlaylist.id;
    				// A missing extra gives 0, which is not a valid resource id, so callers must
    				// supply all four arrays.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);	// Save as
    				// A null filename passes this test. savePlaylist then rejects it and reports
    				// ERROR_SAVING.
    				boolean saveAfterExpansion = !"".equals(filename) && 
    					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);    	
    				
        			// A cancel that arrived before the expansion started skips the work.
        			if (cancelled) {    	    			
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, originalPlaylist == null ? null : originalPlaylist.id);
        				return;
        			} else if (originalPlaylist != null) { 
        				Resources resources = getResources();
        				if (resources != null) {
        					// Stored in the field so that onStartCommand and onDestroy can cancel
        					// it mid-expansion.
        					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
        					if (expander != null) {
        		          		// Get the track details arrays
        						String[] files = resources.getStringArray(filesResId);
        						String[] titles = resources.getStringArray(titlesResId);
        						String[] descriptions = resources.getStringArray(descriptionsResId);
        						String[] trackTypes = resources.getStringArray(trackTypesResId);
        			    		
        			    		// Expand the placeholder playlist
        			    		expander.title = originalPlaylist.title;
        						expander.artist = originalPlaylist.artist;
        						expander.description = originalPlaylist.description;
        						expander.artwork = originalPlaylist.artwork;
    						
        						// The four arrays go in this order: files, titles, descriptions,
        						// track types. The returned expander is the one that gets
        						// expanded.
        						Playlist.PlaylistExpander returnedExpander = 
        							expander.addTracks(files, titles, descriptions, trackTypes);
    						
        						// A null result leads to ERROR_EXPANDING below.
        						expandedPlaylist = returnedExpander.build();
        					} else {
        						expandedPlaylist = null;
        					}
        				}
        			}
        				
        			// Cancellation wins even if expand produced a playlist.
        			if (expander != null && expander.isCancelled()) {
	        			// Broadcast the cancelled message
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, id);
        			} else {
	        			// Broadcast the playlist expanded message
	    				if (expandedPlaylist != null) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				
		    				// AudioService gets the placeholder playlist, before currentPlaylist
		    				// is replaced.
		    				AudioService.onPlaylistExpanded(originalPlaylist);
		    				
		    				// Update current playlist
		    				if (expandedPlaylist != null) {            
		    					Intent expandedIntent = new Intent();
		    	    			expandedIntent.setAction(PLAYLIST_EXPANDED);
		    	    		    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		    	    		    // Store current playlist
		    		    	    currentPlaylist = expandedPlaylist;
		    	    		    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    	    		    // Sent after currentPlaylist holds the expanded playlist.
		    	    		    broadcastManager.sendBroadcast(expandedIntent);
		    				}
		    				
		       				// Save the playlist after expanding
		    				if (saveAfterExpansion) {
	            				// savePlaylist replaces the EXPANDED status with SAVING, then
	            				// SAVED or ERROR_SAVING.
	            				savePlaylist(expandedPlaylist, filename);
		    				}
	    				} else {
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, id);
	    				}
        			}
    			} else {
    				// Nothing has been loaded yet, so there is nothing to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}

    		} else if (ACTION_SAVE.equals(action)) {
    			
				// Save playlist
    			setStatus(PlaylistStatus.SAVING);
    			// Saves currentPlaylist. A null playlist or a null or empty filename ends in
    			// ERROR_SAVING.
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
            	// Save requested names file
    			savePlaylist(currentPlaylist, filename);
    			
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancellation is handled in onStartCommand
            }
        } 
    }
    
    // Cancel requests are handled here so they take effect at once instead of waiting in the intent queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	
	        // Runs on the main thread before the intent is queued, so the cancel reaches a loader
	        // or expander already at work.
	        if (ACTION_CANCEL.equals(action)) {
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
    	
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
	// --------------------- public (static) methods -------------------- //

	/**
	 * Returns true while loading or expanding. 
	 */
	static boolean isLoading(ContextWrapper context) {
		// The status comes from shared preferences, not the field, so callers need no service
		// instance. It keeps the last value written after the service stops.
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if currently expanding. 
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true while saving or expanding. 
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving, since an expand request can end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieve current expanded playlist. 
	 * <p/>
	 * @return currently loaded playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist. 
	 * @param cPlaylist current playlist
	 */
	static void setCurrentPlaylist(Playlist cPlaylist) {
		currentPlaylist = cPlaylist;
	}

	/**
	 * Create a load intent. 
	 * <p/>
	 * @param context intent context
	 * @param filename name of saved or remote playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create the load intent
		Intent intent = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Audio223544_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// maxAge 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the prefix of the playlist manager's actions and broadcasts
	 */
	static public String getActionPrefix() {
		// Broadcast actions are this prefix followed by "broadcast.".
		return ACTION_PREFIX;
	}
	
	// --------------------- private methods -------------------- //
    
    // --------------------- Playlist load methods ---------------------- //

    /**
     * Loads a playlist file with a PlaylistLoader.
     * <p/>
     * @param filename to pass into playlistloader
     * @param maxAge maximum age in milliseconds, 0 or less for any age
     * @return playlist if successfully loaded, null otherwise
     */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		// A fresh loader for each load, published so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// age.
				long currMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Returns null and leaves the status at LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
		    		return playlist;
		    	}
				
				// Check if playlist is stale
				long remoteAge = currMillis - loader.timestamp;
				// Example: lastModified 2 hours ago gives 7,200,000 ms, which is under a one-day
				// maxAge of 86,400,000, so the playlist is fresh. A negative age (modified in the
				// future) counts as expired. maxAge 0 or less accepts any age.
				if (maxAge > 0 && (remoteAge < 0 || remoteAge > maxAge)) {	// Expired
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);	
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }

    // --------------------- Playlist Save methods ---------------------- //

	private void savePlaylist(Playlist playlist, String filename) {
			
		if (playlist != null && 
			filename != null && !"".equals(filename)) {		 
			setStatus(PlaylistStatus.SAVING);	
			
			// Save the playlist
			Intent intent;
			try {
				// Reuses the loader field, which is why onDestroy leaves it alone while SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filename);
					
					// Broadcast the saved playlist message
					setStatus(PlaylistStatus.SAVED);
					
			        intent = new Intent();
			        intent.setAction(PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(intent);
			        // Returns so that the error path below runs only for bad arguments or an
			        // IOException.
			        return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
    private void setStatus(PlaylistStatus cStatus) {
    	// The field is set first for broadcasts on this thread. commit writes synchronously, so
    	// getStatus right after this sees the new value. Mode 0 is MODE_PRIVATE.
    	status = cStatus;
    	// Save the status to shared preferences
        SharedPreferences saveStatus = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    	// We need an editor object to make changes
        if (saveStatus != null) {
	        SharedPreferences.Editor editor = saveStatus.edit();
	        if (editor != null) {
		        editor.putString(PREF_KEY_PLAYLIST_STATUS, cStatus.name());
		        // Commit the save
		        editor.commit();
	        }
        }
    }
 
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed. Filename and id are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        } 
        broadcastManager.sendBroadcast(intent);
    }
  
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the persisted status from shared preferences
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_PLAYLIST_STATUS)) {
			// valueOf needs the exact enum name, as written by setStatus through name(). No stored
			// value means UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_KEY_PLAYLIST_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	    	    	  
}
