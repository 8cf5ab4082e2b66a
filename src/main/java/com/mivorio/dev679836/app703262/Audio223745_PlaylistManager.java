/*
 * Runs playlist work one request at a time on the IntentService worker thread: load requests read
 * a playlist file through PlaylistLoader, expand requests build a new playlist from four
 * string-array resources through PlaylistExpander, and save requests write the current playlist to
 * a file. Each step records a PlaylistStatus in a volatile field and also in private
 * SharedPreferences, so the static helpers can report progress from any context without a service
 * instance. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. The static currentPlaylist holds the last loaded or expanded playlist, which later
 * expand and save requests use as their source. Cancel intents are handled in onStartCommand on
 * the calling thread, so they can flag work that is already running in onHandleIntent.
 */
package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev679836.app703262.Playlist.PlaylistExpander;
import com.mivorio.dev679836.app703262.Playlist.PlaylistLoader;
import com.mivorio.dev679836.app703262.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223745_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance; it is replaced after a successful load or
   * expansion and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private static final String ACTION_PREFIX = "com.mivorio.dev679836.app703262.Audio223745.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  /**
   * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process with
   * these exact action strings get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREFERENCES_NAME = "com.mivorio.dev679836.app703262.Audio223745.PlaylistManager";
  private static final String STATUS_PREFERENCE_KEY = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent; it is checked after loading and before expanding.
   */
  private volatile boolean cancelled;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audio223745_PlaylistManager() {
    super("Audio223745_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist skip the age check, while a load intent without this extra
   * gets the default of 86400000 ms (24 hours) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio223745_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, load failure, staleness, a missing file or an IO error; only a
   * successful read sets FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from the start of the request.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // No status is set here, so a cancelled or failed load leaves the LOADING status set by
        // the caller.
        if (loader.isCancelled() || loader.isFailed()) {
          // cancelled or failed loading
          return playlist;
        }
        long ageMilliseconds = now - loader.timestamp;
        if (maxAgeMilliseconds > 0) {
          // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the age
          // exceeds the limit and the playlist is STALE; a timestamp in the future gives a
          // negative age and is also STALE.
          if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
            // Playlist is too old
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
        }
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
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
   * Returns UNKNOWN when no status has been stored; stored names come from setStatus via name(),
   * so valueOf maps them back to constants.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
      String statusName = prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName); 
    }
    return result;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Empty or null input and save failures both end in ERROR_SAVING with an error broadcast;
   * success sets SAVED and broadcasts the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // save to file
    setStatus(PlaylistStatus.SAVING);
    // The loader field is reused for saving, which is why onDestroy does not cancel it while the
    // status is SAVING.
    loader = new PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      // announce saved playlist
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Updates the in-memory status first, then persists it with commit, which writes synchronously,
   * so a readStatus call made afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREFERENCE_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Includes the current status name so receivers can tell which stage failed; filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Get latest playlist that was loaded or expanded.
   * @return the playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the persisted status, so they report the last stage written even after the
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because each broadcast helper depends on it and runs only after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancels only work that is still pending or running.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null
          && (loader.isPending() || loader.isRunning())) {
        loader.state = LoadState.CANCELLED;
      }
    }
    if (expander != null
        && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before validation, so isLoadingOrExpanding reports true while the load runs.
        setStatus(PlaylistStatus.LOADING);
        final String playlistFilename
          = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliseconds
          = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (playlistFilename == null || "".equals(playlistFilename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
        // Cancellation can come from the flag, from onStartCommand setting the loader state, or
        // from the expander, and each of these overrides a loaded result.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled()))  {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        if (playlist != null) {
          // announce loaded playlist
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist  = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          return;
        }
        // announce playlist not loaded
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains the failure, for example STALE or NOT_FOUND, or LOADING when the
        // loader failed without an exception.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        // expand playlist from string array resources
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not change the
        // source partway through.
        final Playlist sourcePlaylist = currentPlaylist;
        String playlistId = null;
        String outputFilename = "";
        Playlist playlist = null;
        Resources resources = null;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        playlistId = sourcePlaylist.id;
        // Missing resource id extras default to 0 and are passed as they are to getStringArray.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        outputFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Example: an output filename of "" disables saving whatever the flag says; a null
        // filename with the flag set still leads to savePlaylist, which reports ERROR_SAVING.
        final boolean saveAfterExpanding= !"".equals(outputFilename) && intent
            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else if (sourcePlaylist != null) {
          resources = getResources();
          if (resources != null) {
            // The expander takes the source id and name, then copies the folder, title, extension
            // and description, so the expanded playlist keeps the source's identity.
            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (expander != null) {
              String[] files = null;
              String[] titles = null;
              String[] descriptions = null;
              String[] trackTypes = null;
              files = resources.getStringArray(filesResId);
              titles = resources.getStringArray(titlesResId);
              descriptions = resources.getStringArray(descriptionsResId);
              trackTypes = resources.getStringArray(trackTypesResId);
              PlaylistExpander playlistExpander = expander;
              playlistExpander.folder = sourcePlaylist.folder;
              playlistExpander.title = sourcePlaylist.title;
              playlistExpander.extension = sourcePlaylist.extension;
              playlistExpander.description = sourcePlaylist.description;
              // The four arrays are passed as parallel lists of track files, titles, descriptions
              // and types.
              playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        if (expander != null && expander.isCancelled()) {
          // cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId); 
          return;
        }
        if (playlist != null) {
          // use in place of current playlist
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the source playlist before currentPlaylist is replaced by
          // the expanded one.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          // announce expanded playlist
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Saving runs only after the expanded broadcast, so receivers learn of the new playlist
          // even if the save fails.
          if (saveAfterExpanding) {
            savePlaylist(playlist, outputFilename);
          }
          return;
        }
        // error
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId); 
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // save as playlist file
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // nothing here but see onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
   * expander that is already working; the cancel intent is still passed to super and queued, and
   * onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled  = true;
        if (loader != null) { 
          loader.state = LoadState.CANCELLED;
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
