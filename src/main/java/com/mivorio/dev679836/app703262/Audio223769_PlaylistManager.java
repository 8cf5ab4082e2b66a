/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist from a file, expanding the current playlist with tracks from string-array
 * resources, and saving it. Each step records a PlaylistStatus in a volatile field and in private
 * shared preferences under "STATUS", so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. Results go out as local broadcasts carrying the
 * file name, playlist id or status name. Expand and save act on the static current playlist, so a
 * successful load or setCurrentPlaylist must come first.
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

public class Audio223769_PlaylistManager extends IntentService {
		
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name to say why work ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. Nothing here clears
	 * it, so after a cancel every later load or expand handled by this instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker may still use it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Static, so it outlives a single service instance. Set by a successful load or expand, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio223769_PlaylistManager() {
		super("Audio223769_PlaylistManager");
	}
	
	/**
	 * The 0 max age replaces the one-day default that onHandleIntent applies when the extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(context, Audio223769_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns a playlist only when the loader neither cancels nor fails and the saved copy is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND, ERROR_LOADING, or
	 * still LOADING after a cancelled or failed load. The time is taken before load, so the load's
	 * own duration does not add to the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	        try {
    	        long now = System.currentTimeMillis();
	            // Try to load the playlist using the loader.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Only continue if loading was neither cancelled nor failed.
                    long age = now - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before now, age exceeds the limit and the result is STALE. A
                    // negative age, from a timestamp after now, is rejected unless max age is 0 or
                    // less.
                    if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
                        // The saved playlist is recent enough, so use it.
                    	playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
	        } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
	    }
	    return playlist;
	}

	/**
	 * Works from any context without a running service and gives UNKNOWN when no status was ever
	 * stored. valueOf throws IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.mivorio.dev679836.app703262.Audio223769.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String difficultyName = sharedPreferences.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(difficultyName);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

    /**
     * Rejects a null playlist or a null or empty file name; apart from the successful save, every
     * path ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    // This return keeps the success path from falling into the error reporting
                    // below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(fileName, null);
    }

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev679836.app703262.Audio223769.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * The status extra is the current field value, so each caller sets the failure status first.
     * Null arguments are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts here, since an expand can end with a save through
        // saveAfterExpanding.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
        // Create the broadcastManager for sending broadcasts about playlist handling.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a loader being used to save is left alone.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Runs on the worker thread, one queued intent at a time.
    	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
				// day.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				        24 * 60 * 60 * 1000L);
				if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMillisecs);
        			// A cancel seen through the flag, the loader or an expander left from an
        			// earlier expand turns the outcome into CANCELLED_LOADING, even if a playlist
        			// was read.
        			if (!cancelled && (loader == null || !loader.isCancelled()) 
        			        && (expander == null || !expander.isCancelled())) {
    	                if (playlist != null) {
        	                if (playlist != null) {
        	                    Intent broadcastIntent = new Intent();
        	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                    // Replaced only on success, so a failed load keeps the previous
        	                    // playlist.
        	                    currentPlaylist = playlist;
        	                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	                    broadcastManager.sendBroadcast(broadcastIntent);
        	                }
    	                } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why, for example STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
    	                }
        			} else {
        	            setStatus(PlaylistStatus.CANCELLED_LOADING);
        	            broadcastError(playlistFileName, null);
        			}
                } else {
                    // Reached when the file name is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// sourcePlaylist keeps the pre-expansion playlist, which
				// AudioService.onPlaylistExpanded receives, while the built playlist replaces
				// currentPlaylist.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = sourcePlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource-id extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// !"".equals(null) is true, so a null file name passes this test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is given the id, name, artist, album, year and artwork
							// of the current playlist, so the built playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.year = playlist.year;
		                        expander.artwork = playlist.artwork;
		                        
		                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel that arrived during addTracks or build is caught here, reporting
					// CANCELLED_EXPANDING and leaving currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
		                AudioService.onPlaylistExpanded(sourcePlaylist);
		                if (playlist != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                }
						
						// Runs on the same worker thread after the expanded broadcast, so status
						// goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
						    savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// On cancel, set the cancelled flag, stop any running load or expansion 
			//  and stop this service.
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
        return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Action and broadcast names use ACTION_PREFIX and extras use EXTRA_PREFIX; senders and
	 * receivers must use these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev679836.app703262.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
}
