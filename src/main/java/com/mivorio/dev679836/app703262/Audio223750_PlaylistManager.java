/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request sets a PlaylistStatus that is kept in a
 * field and also written to shared preferences, so other components can poll it through the static
 * getStatus helpers without binding to the service. A load reads a file through a PlaylistLoader
 * and, if the file is fresh enough, publishes it as the static current playlist. An expand builds
 * a larger playlist from that current playlist plus four string-array resources, and it can chain
 * into a save. Cancel intents are caught in onStartCommand, ahead of the queue, and flag the
 * running loader or expander.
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

public class Audio223750_PlaylistManager extends IntentService {
  /**
   * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted on
   * in onStartCommand.
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.action.SAVE";
  /**
   * Shared-preferences key holding the name of the last PlaylistStatus written by setStatus.
   */
  private static final String LAST_STATUS = "STATUS";
  /**
   * Broadcast actions sent through the local broadcaster; each carries extras such as the
   * filename, the playlist id or the status name.
   */
  private static final String BROADCAST_ERROR = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Intent extra keys; the four RES_ID extras name string-array resources that are read side by
   * side during an expand.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREFS_NAME = "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager";
  /**
   * Created in onCreate, and every broadcast goes through it, so it is only usable after onCreate
   * has run.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
   * nothing resets it for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Worker objects of the request in progress, kept so that onStartCommand and onDestroy can
   * cancel them from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Last status set on this instance; broadcastError reads it, so callers set the status before
   * they report an error.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static so it outlives each service instance; loads and expands replace it, a save writes it
   * out, and other classes read it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio223750_PlaylistManager() {
    super("Audio223750_PlaylistManager");
  }

  /**
   * Static helper method to get an intent to load the playlist file. The file will be reloaded even if it
   * hasn't changed.
   *
   * @param context
   *          Context.
   * @param filename
   *          Name of the playlist file.
   * @return Intent that can be used to start the service.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent( ACTION_LOAD, null, context, Audio223750_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Set the max age to zero to force the file to be reloaded.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Load playlist.
   *
   * @param filename
   *          Name of the file to load.
   * @param maxAgeMillis
   *          Maximum accepted age of the file; zero or less accepts any age.
   * @return the loaded playlist, or null if it was not loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // Stays null for every outcome except a fresh, successful read; the status then tells callers
    // why nothing was returned.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading so the age is measured from when the request began; a
        // timestamp in the future gives a negative age, which is rejected unless any age is
        // accepted.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A failed or cancelled load throws nothing and sets no status here, so the status set
        // before this call (LOADING from onHandleIntent) remains.
        if (!loader.isCancelled() && !loader.isFailed()) { // If neither cancelled nor an error occurred.
          final long age = now - loader.timestamp;
          // Example: with the default limit of 86,400,000 ms, a file stamped two hours ago (age
          // 7,200,000) is read, while one stamped 25 hours ago is marked STALE.
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The audio service is told here, before onHandleIntent replaces the current playlist
            // and sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from any component even
   * when the service is not running, and returns UNKNOWN when nothing is stored. The stored text
   * must be a PlaylistStatus constant name, as setStatus writes it, because valueOf rejects any
   * other string.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(LAST_STATUS)) {
        status = PlaylistStatus.valueOf(preferences.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Matches the start of every ACTION and BROADCAST constant above, for callers that build or
   * filter those names.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves through a PlaylistLoader that wraps the playlist. On success it sets SAVED and
   * broadcasts the filename; a null playlist, a null or empty filename, or an IOException falls
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

        // Returning here skips the error path below, which every other route reaches.
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field and persists the name with commit, which writes synchronously, so a
   * getStatus call made right after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(LAST_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so the error type sent is whatever setStatus stored
   * last.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns the playlist that was last loaded or expanded.
   *
   * @return the current playlist, or null.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so they reflect the latest request even across service
   * instances.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Make sure worker items are stopped.
   */
  @Override
  public void onDestroy() {
    // Make sure that the loader stops working unless we were busy saving.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }

    // Unlike the loader, the expander is cancelled whatever the status, even during a save that
    // follows an expand.
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to load, expand or save the
   * playlist.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a file up to 24 hours old (86,400,000 ms) is accepted;
        // createLoadIntent passes 0 to accept any age.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loading because a cancel intent can arrive while the
          // load runs; it takes priority even if a playlist was read.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                // The current playlist is replaced before the broadcast so that receivers calling
                // getCurrentPlaylist see the new one.
                Audio223750_PlaylistManager.setCurrentPlaylist(playlist);

                intent2.putExtra(EXTRA_FILENAME, filename);
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intent2);
              }
            } else {
              Intent intent3 = new Intent();
              intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intent3.addCategory(Intent.CATEGORY_DEFAULT);
              // The status explains why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or
              // still LOADING when the loader reported failure without throwing.
              intent3.putExtra(EXTRA_STATUS, status.name());
              intent3.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(intent3);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Get the current playlist.
        final Playlist current = currentPlaylist;

        if (current != null) {
          final String playlistId = current.id;

          // The resource ids default to 0 when absent, and getStringArray throws
          // Resources.NotFoundException for an id it cannot find, so callers must supply all four.
          final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so saveAfter can still be true; savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveAfter = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          // A cancel that arrived before this request ran stops it here, before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else if (current != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (expander != null) {
                final String[] files = resources.getStringArray(fileResId);
                final String[] titles = resources.getStringArray(titleResId);
                final String[] descs = resources.getStringArray(descResId);
                final String[] types = resources.getStringArray(typeResId);
                expander.artist = current.artist;
                expander.genre = current.genre;
                expander.album = current.album;
                expander.artwork = current.artwork;

                // The four arrays are passed side by side; how they become tracks is decided by
                // addTracks.
                playlist = expander.addTracks(files, titles, descs, types).build();
              }
            }
          }
          // A cancel during addTracks or build is reported even if a playlist came back.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // The audio service receives the playlist as it was before expanding.
            AudioService.onPlaylistExpanded(current);

            if (playlist != null) {
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);

              Audio223750_PlaylistManager.setCurrentPlaylist(playlist);

              intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(intent2);
            }

            // The save runs in this same worker call, after the expanded broadcast, and overwrites
            // the status with SAVING and then SAVED or ERROR_SAVING.
            if (saveAfter) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        } else {
          // With no current playlist there is nothing to expand, so a load or setCurrentPlaylist
          // must have come first.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // The save uses the static current playlist, so if none is set it ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do. Processed in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
   * reaches work already in progress instead of waiting behind it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Cancel requests are handled here so they take effect before queued work runs.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued like any other and reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
