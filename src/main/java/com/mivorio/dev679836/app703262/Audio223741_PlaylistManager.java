/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. Each step stores its
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * is...() helpers can read the last status from any context without a service instance. EXPAND and
 * SAVE act on the static currentPlaylist, which LOAD or setCurrentPlaylist must fill first. CANCEL
 * is caught in onStartCommand on the main thread, so it can flag the loader and expander while a
 * job is still running on the worker thread.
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

public class Audio223741_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate; every broadcast below relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere here, so later LOAD and EXPAND intents
	 * handled by this same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio223741_PlaylistManager() {
		super("Audio223741_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for onHandleIntent, passing the file name and a max age of 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 disables the staleness check, so the saved playlist is always used
    	String  action    = getActionPrefix() + "action.LOAD";
        Intent  intent    = new Intent(action, null, context, Audio223741_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Example:
	 * maxAge 86,400,000 ms and a timestamp two days old gives age 172,800,000, which exceeds
	 * maxAge, so the result is STALE and null. A timestamp in the future gives a negative age and
	 * is also stale. When the loader is cancelled or failed without an exception, the status stays
	 * at the LOADING value set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
	    		// Taken before load(), so the age is measured from the start of the load.
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name. The preferences name must match the one
	 * setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	/**
	 * Prefix shared by every action and broadcast name in this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all reach ERROR_SAVING and an
	 * error broadcast. Only a successful save returns early, after PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
    		catch (IOException ioe) {
    			ioe.printStackTrace();
    		}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
        	SharedPreferences.Editor editor = sp.edit();
        	if (editor != null) {
            	editor.putString("STATUS", status.name());
            	editor.commit();
        	}
        }
	}

	/**
	 * Reads the status field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader field also holds the saver, so it is not marked cancelled while a save is in
		// progress.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any current load operation
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// Cancel any current expand operation
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * onHandleIntent handles intents in sequence, so a queued CANCEL would only run after the
	 * current job ends. Handling it here flags the running job at once. The CANCEL intent is still
	 * queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) { 
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String  filename = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
		        // The 86,400,000 ms default applies only when the extra is absent;
		        // createLoadIntent always passes 0.
		        long maxAge = intent.getLongExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);     // Default max age: 1 day

		        Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after the load returns, because a cancel can arrive while it is running.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {  // The playlist was loaded
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader was cancelled or failed without an exception.
					playlistNotLoadedIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, types = 0;
				Playlist playlist = null, newPlaylist = null;
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so error broadcasts after expansion can still name the source playlist.
				final String playlistId = playlist.id;
				filesResId = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				types = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilename = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
				// A null filename still enables autoSave here, and savePlaylist then reports
				// ERROR_SAVING.
				boolean autoSave = !"".equals(saveFilename) ? intent.getBooleanExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[]	files = null, titles = null, descriptions = null, trackTypes = null;
							
							// Each resource-id extra defaults to 0 when absent, and getStringArray
							// throws Resources.NotFoundException for an id that names no array, so
							// all four extras are needed.
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(types);
							
							// Copies the metadata so the expanded playlist keeps the source's
							// author, artwork, description and category.
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							expander.category = playlist.category;
							// The new playlist reuses the source id and name and adds the tracks
							// built from the four arrays.
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The expander can be cancelled from the main thread while addTracks runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent plalistExpandedIntent = new Intent();
						plalistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						plalistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before the broadcast, so a SAVE that
						// follows acts on the expanded one.
						currentPlaylist = newPlaylist;
						plalistExpandedIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(plalistExpandedIntent);
					}
					// Runs after the EXPANDED broadcast, moving the status to SAVING and then to
					// SAVED or ERROR_SAVING.
					if (autoSave) {
						savePlaylist(newPlaylist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String saveFilename = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, saveFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
