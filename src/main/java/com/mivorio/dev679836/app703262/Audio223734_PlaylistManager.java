/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome to local broadcast receivers. onHandleIntent picks the work from
 * the intent action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds
 * a new playlist from four string-array resources through a PlaylistExpander. SAVE writes the
 * current playlist through a loader. The result of a load or expand is kept in a static field that
 * later EXPAND or SAVE intents act on, and every status change is stored in shared preferences so
 * the static status queries work after the service is gone.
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

public class Audio223734_PlaylistManager extends IntentService{
	/**
	 * Written by the worker thread through setStatus and read by onDestroy on the main thread;
	 * broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel whatever loader or
	 * expander the worker thread last assigned here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND handled
	 * afterwards by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Name of the shared preferences file holding the "STATUS" key that setStatus writes and
	 * getStatus reads.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev679836.app703262.Audio223734.PlaylistManager";
	
	public static final String ACTION_LOAD = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.action.CANCEL";
	
	// Extras used in the intents that are sent to and broadcast by PlaylistManager.
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME";	
	
	public static final String EXTRA_STATUS =
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS";
	
	/**
	 * A long in milliseconds; 0 turns off the age check, and when the extra is absent
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Each of these four extras is an int id of a string-array resource, read with a default of 0.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID";
	
	
	// Actions that may be used in intents that are broadcast by PlaylistManager to notify 
	// BroadcastReceivers about its activities.
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Carries EXTRA_STATUS, plus the filename or playlist id when the caller knows them.
	 */
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.ERROR";
	
	
	
    /**
     * The string names the worker thread that runs onHandleIntent.
     */
    public Audio223734_PlaylistManager() {
        super("Audio223734_PlaylistManager");
    }
    
    /**
     * Creates an intent to load the playlist contained in the given file.
     * 
     * @param c This can be an Activity, Service or Application.
     * @param filename The name of the file to be loaded.
     * @return Intent
     */
    static Intent createLoadIntent(Context c, String filename) {
    	// The playlist will be loaded regardless of its age.
    	Intent intent = new Intent(ACTION_LOAD, null, c, Audio223734_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 explicitly matters, because without this extra onHandleIntent would apply its
		// one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;    	
    }

    /**
     * Loads the playlist that is contained in the specified file.
     * 
     * @param filename The name of the file that contains the playlist to be loaded.
     * @param maxAgeDesiredMillis The maximum age in milliseconds. If the playlist is older than this
     * 		age, its status will be set to STALE and it will not be loaded. Set this to zero to load the
     * 		playlist regardless of its age.
     * @return The Playlist instance which represents the playlist that was loaded into memory.
     */
    private Playlist loadPlaylist(String filename, long maxAgeDesiredMillis) {
    	// Stays null on every path that does not finish reading, and the LOAD handler turns null
    	// into a NOT_LOADED broadcast.
    	Playlist playlistLoaded = null;
    	
    	// Load the playlist
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader == null) return playlistLoaded;
    	
    	try {
    		// Taken before load runs, so the age is measured from when the request began rather
    		// than from when reading ended.
    		long timeNowMillis = System.currentTimeMillis();
    		loader.load(this, filename);
    		
    		// Check if the loading operation was canceled
    		if (loader.isCancelled() || loader.isFailed()) {    			
    			// Returns without touching the status, which therefore stays LOADING as set by
    			// onHandleIntent.
    			return playlistLoaded;
    		}
    		
    		// Make sure that the playlist is not too old before loading it
    		long ageMillis = timeNowMillis - loader.timestamp;
    		if (maxAgeDesiredMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeDesiredMillis)) {
    			setStatus(PlaylistStatus.STALE);
    			return playlistLoaded;
    		}    		
    		
			// AudioService is told about the new playlist before the caller sends the LOADED
			// broadcast and stores it in currentPlaylist.
			playlistLoaded = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlistLoaded);			
		} catch (FileNotFoundException e) {
			// A missing file is not logged; the caller reports NOT_FOUND in its NOT_LOADED
			// broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlistLoaded;
    }
    
    /**
     * 
     * Gets the status that PlaylistManager had the last time it was used.
     * This method is useful for situations when PlaylistManager might be destroyed
     * due to low memory and all state information is lost. This method returns UNKNOWN
     * if the status cannot be determined.
     * 
     * @param c The context used to read the stored status.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	// Stays UNKNOWN when no status has been stored yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = c.getSharedPreferences(Audio223734_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains("STATUS")) {
    		// setStatus always writes an enum constant name, and valueOf throws
    		// IllegalArgumentException for any string that is not one.
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}    	
    	
    	return status;
    }
    
    /**
     * Gets the name of the preferences used by PlaylistManager, followed by a dot.
     * 
     */
    public static String getPrefsName() {
    	return PREFS_NAME + ".";
    }
    
    /**
     * Replaces the playlist that the next EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    private void savePlaylist(Playlist p, String filename) {    	
    	// Bad input skips the SAVING status and goes straight to ERROR_SAVING plus an error
    	// broadcast carrying whatever filename was given.
    	if (p == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;    		
    	}
    	
    	// Save the playlist
    	setStatus(PlaylistStatus.SAVING);
    	// Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while the
    	// status is SAVING, so a save in progress is not cancelled.
    	loader = new Playlist.PlaylistLoader(p);
    	
    	if (loader == null) {
    		return;	
    	}
    	
    	try {
			// Only after save returns without an IOException is the status SAVED and the SAVED
			// broadcast sent with the filename.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent messageIntent = new Intent();
			messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			messageIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(messageIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    }   
    
    /**
     * Keeps the in-memory field and the stored copy in step; commit writes synchronously on the
     * worker thread, so the stored value is current before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Sends the status field as it stands, so callers must call setStatus before this to report
     * the right error.
     */
    private void broadcastError(String playlistFilename, String playlistId) { 
    	Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());    		    		
		if (playlistFilename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);    	
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These queries read the stored status, which may have been left by an earlier instance of the
     * service.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }    
    

	@Override
	public void onCreate() {
		super.onCreate();				
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is let finish, while a pending or running load has its state forced to
		// CANCELLED and an unfinished expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}    		    		
    	}  
    	
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}    		
    	}
    	
    	super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
						
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms;
				// createLoadIntent always sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day
				Playlist playlist = null;    			
				
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
		    	playlist = loadPlaylist(filename, maxAgeMillis);				
				
				Intent messageIntent;
				// The result is reported only when no cancel flag is set and neither the loader
				// nor an expander left from an earlier EXPAND in this instance reports being
				// cancelled.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
		    			if (playlist != null) {
			    			messageIntent = new Intent();
			    			messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// currentPlaylist changes only when the load succeeded and was not
			    			// cancelled.
			    			currentPlaylist = playlist;
			    			messageIntent.putExtra(EXTRA_FILENAME, filename);
			    			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	    			
			    			broadcastManager.sendBroadcast(messageIntent);	    			
		    			}	    			    			
		    		}		    		
		    		
		    		else {
		    			// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
		    			// LOADING when the loader reported failure.
		    			messageIntent = new Intent();
		    			messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			messageIntent.putExtra(EXTRA_STATUS, status.name());
		    			messageIntent.putExtra(EXTRA_FILENAME, filename);	    			
		    			broadcastManager.sendBroadcast(messageIntent);
		    		}    				
				}
				
				// The loading operation was canceled
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}    			
				
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);    				    			
				// A local copy, so a later change to the static field does not affect this
				// expansion.
				final Playlist p = currentPlaylist;
				
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = p.id;
				// All four ids must be supplied: 0 is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test, but savePlaylist then rejects it with
            	// ERROR_SAVING.
            	final boolean saveAfterExpanding = (!"".equals(filename) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));    			
            	Playlist newPlaylist = null;
            	
				// A cancel that arrived before expansion started ends here, reporting the old
				// playlist's id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				

				// Expand the playlist
				else if (p != null) {
					Resources r = getResources();
					
					if (r != null) {
						expander = new Playlist.PlaylistExpander(p.id, p.name);
						
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
		    				String[] titles = r.getStringArray(titlesResId);
		    				String[] descriptions = r.getStringArray(descriptionsResId);
		    				String[] trackTypes = r.getStringArray(trackTypesResId);
		    				
		    				// Copies the current index, repeat and shuffle modes and playback
		    				// position from the old playlist into the expander before the tracks
		    				// are added.
		    				expander.currentIndex = p.getCurrentIndex();
		    				expander.repeatMode = p.repeatMode;
		    				expander.shuffleMode = p.shuffleMode;
		    				expander.playbackPosition = p.playbackPosition;
		    				
		    				newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// onStartCommand may cancel the expander from the main thread while addTracks or
				// build is running; that check wins over any result produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				else if (newPlaylist != null) {
					// AudioService receives the old playlist p, and currentPlaylist is replaced by
					// the new one only afterwards, when the broadcast is built.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let AudioService know that the playlist has been expanded.
					AudioService.onPlaylistExpanded(p);					
					if (newPlaylist != null) {	    			
		    			Intent messageIntent = new Intent();
		    			messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = newPlaylist;
		    			messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    			broadcastManager.sendBroadcast(messageIntent);
	    			}
					
					// Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
					// before the SAVED or error broadcast.
					if (saveAfterExpanding) {	    				
	        			savePlaylist(newPlaylist, filename);
	        		}    				
				}
				
				else {
					// Reached when getResources returned null or build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			// onHandleIntent has nothing to do for CANCEL.
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}    			    		    				
		}		 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
    	// the worker thread is still busy with an earlier intent.
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;    			
    	    	
    	    	if (loader != null) {
    	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	    	}    	  
    	    	
    	    	if (expander != null) {
    	    		expander.cancel();
    	    	}
    	    	
    	    	// Stops the service once the queue is done, which also leads to onDestroy and its
    	    	// own cancel checks.
    	    	stopSelf();
    		}
    	}
    	// The superclass queues every intent, CANCEL included, for onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

}
