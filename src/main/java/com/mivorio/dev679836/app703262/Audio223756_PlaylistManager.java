/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. onHandleIntent
 * dispatches on the action: loading reads a file through a Playlist.PlaylistLoader, expanding
 * builds a new Playlist from the static lastPlaylist plus string-array resources, and saving
 * writes a playlist back through a loader. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so the static query methods can read progress from any
 * ContextWrapper. A cancel request is handled in onStartCommand on the main thread, by flagging
 * the shared loader, expander and cancelled fields that the worker checks after each step.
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

public class Audio223756_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead, so
     * it can take effect while another request is still running on the worker thread.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.action.CANCEL";
    /**
     * Extra keys read from request intents; FILENAME and PLAYLIST_ID, like STATUS, are also
     * written into outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Broadcast actions sent through the local broadcast manager; receivers tell outcomes apart by
     * action, and error and not-loaded broadcasts carry EXTRA_STATUS holding a PlaylistStatus
     * name.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS";
    /**
     * SharedPreferences file and key under which setStatus stores the status name, so getStatus
     * works without a service instance.
     */
    private static final String PREF_NAME = "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; each load or save replaces loader with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; nothing in this class clears it, so once set, later loads and
     * expansions handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the most recently loaded or expanded playlist outlives this service instance;
     * EXPAND and SAVE requests take it as their input.
     */
    private static Playlist lastPlaylist;

    /**
     * In-memory copy of the last status set; broadcasts read EXTRA_STATUS from here, while the
     * static queries read the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    public Audio223756_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio223756_PlaylistManager");
    }

    /** Create an {@link Intent } for loading a playlist */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service, so startService delivers it to onHandleIntent; a
        // max age of 0 switches off the staleness test in loadPlaylist, whereas an intent lacking
        // this extra gets one day, 86400000 ms.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio223756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // don't reload if cached
                                                      // version is available
        return intent;
    }

    /**
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the shared field before loading, so a cancel from onStartCommand can reach
        // this loader mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Age is measured from this moment, taken before the load starts, against the loader's
            // timestamp.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);

            // When the loader reports cancelled or failed, null is returned and the status is
            // left as the caller set it.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp; // age in millisecs

                // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age exceeds
                // the limit, so STALE is set and no playlist is read; a timestamp in the future
                // gives a negative age and counts as stale too; a limit of 0 or less skips the
                // test.
                if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Reached only for a loaded, unexpired file; AudioService is told before
                // onHandleIntent sends the loaded broadcast.
                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // inform AudioService that a new playlist is loaded
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the current {@link PlaylistStatus}, or
     * {@link PlaylistStatus#UNKNOWN} if no status is stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the stored name; valueOf throws IllegalArgumentException if the stored string
        // matches no PlaylistStatus constant.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                        PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Matches the start of every ACTION_ constant and of PREF_NAME followed by a dot; the
        // EXTRA_ keys use a different prefix and do not match.
        return "com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        // Lets other code set the playlist that EXPAND and SAVE requests read.
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Any null or empty argument, or an IOException from save, falls through to ERROR_SAVING
        // and an error broadcast; only a successful save returns early after the SAVED broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Built around the playlist to write, and replaces any loading loader in the shared
            // field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // broadcast saved file
                Intent bcast = new Intent();
                bcast.setAction(ACTION_PLAYLIST_SAVED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(bcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Set the current {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // current before the next broadcast goes out or a static query reads it.
                ed.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(ACTION_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so callers set the error status first; filename and id are added
        // only when non-null, so receivers must allow either to be absent.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            bcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return currentStatus == PlaylistStatus.LOADING
                        || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts here too.
        return currentStatus == PlaylistStatus.SAVING
                        || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any running load or expansion operation
        if (status != PlaylistStatus.SAVING && loader != null
                        && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent
     *            the intent, as it was passed to {@link #onStartCommand}
     * 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // Null or empty filename ends the request at once with ERROR_LOADING, before any
                // loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after loadPlaylist returns, so a cancel during loading overrides both
                // success and failure, replacing whatever status loadPlaylist set with
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                else if (playlist != null) {
                    // The loaded playlist becomes lastPlaylist inside sendLoadedBroadcast.
                    sendLoadedBroadcast(fileName, playlist);
                }
                else {
                    // notify listeners that loading the playlist failed
                    Intent bcast = new Intent();
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static lastPlaylist, so a load must have finished, or
                // setLastPlaylist been called, beforehand.
                Playlist oldPlaylist = lastPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // Missing resource extras default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that names no array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);
                String newfilename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both the flag and a filename that is not empty; a null filename passes
                // this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(newfilename)
                                && intent.getBooleanExtra(
                                                EXTRA_SAVE_AFTER_EXPANDING,
                                                false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                // expand playlist here
                else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the shared field before the arrays are read, so a cancel
                        // request can reach it; it takes id and name, then title, author,
                        // description and artwork, from the old playlist.
                        expander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id,
                                        oldPlaylist.name);
                        if (expander != null) {
                            String[] filesArray = res
                                            .getStringArray(filesResId);
                            String[] titlesArray = res
                                            .getStringArray(titlesResId);
                            String[] descriptionsArray = res
                                            .getStringArray(descriptionsResId);
                            String[] trackTypesArray = res
                                            .getStringArray(trackTypesResId);

                            expander.title = oldPlaylist.title;
                            expander.author = oldPlaylist.author;
                            expander.description = oldPlaylist.description;
                            expander.artwork = oldPlaylist.artwork;

                            // build yields the new playlist, which is published below only if the
                            // expander was not cancelled in the meantime.
                            playlist = expander.addTracks(
                                            filesArray, titlesArray,
                                            descriptionsArray, trackTypesArray)
                                            .build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // inform AudioService that new playlist is expanded
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    // broadcast details of new playlist
                    sendExpandedBroadcast(playlist);

                    // The save runs after the EXPANDED broadcast, moving status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, newfilename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves lastPlaylist; with none loaded, savePlaylist reports ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander of a request already in progress on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // cancellation has been acknowledged
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendLoadedBroadcast(String fileName, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent bcast = new Intent();
        bcast.setAction(ACTION_PLAYLIST_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // keep a static copy
        lastPlaylist = playlist;
        bcast.putExtra(EXTRA_FILENAME, fileName);
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        // broadcast details of new playlist
        Intent bcast = new Intent();
        bcast.setAction(ACTION_PLAYLIST_EXPANDED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // also keep a local copy
        lastPlaylist = playlist;
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcast);
    }

}
