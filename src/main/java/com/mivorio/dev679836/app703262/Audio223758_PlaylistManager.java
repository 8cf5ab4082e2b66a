/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is kept in shared preferences so
 * other components can poll progress through the static helpers. onHandleIntent dispatches on the
 * action. LOAD reads a file and stores the result in the static current playlist. EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata. SAVE writes
 * the current playlist. CANCEL is caught on the main thread in onStartCommand, which cancels the
 * in-flight loader or expander and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist management requests in
 * a service on a separate handler thread.
 */
public class Audio223758_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, so every broadcast path relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread. broadcastError and the
     * NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the in-flight load or save so that onStartCommand and onDestroy can mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Holds the in-flight expansion so a CANCEL request can call cancel() on it from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The shown code only ever sets this to true, in onStartCommand. Once set, later LOAD and
     * EXPAND requests handled by the same instance report a cancelled status.
     */
    private volatile boolean cancelled;


    private static final String ACTION_PREFIX = "com.mivorio.dev679836.app703262.Audio223758.PlaylistManager.action.";

    /**
     * Actions dispatched by onHandleIntent. CANCEL is acted on in onStartCommand instead.
     */
    static final String ACTION_LOAD    = ACTION_PREFIX + "LOAD";
    static final String ACTION_SAVE    = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL  = ACTION_PREFIX + "CANCEL";
    static final String ACTION_EXPAND  = ACTION_PREFIX + "EXPAND";


    private static final String BROADCAST_PREFIX = "com.mivorio.dev679836.app703262.Audio223758.PlaylistManager.broadcast.";

    /**
     * Receivers registered with the LocalBroadcastManager match on these action strings. Each
     * broadcast also carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR     = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev679836.app703262.PlaylistManager.extra.";
    static final String EXTRA_STATUS         = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME       = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Private, so among the shown code only newLoadIntent sets it. Intents built without it fall
     * back to one day (86400000 ms) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used both as the shared-preferences file name and as the base of getPrefix.
     */
    private static final String PREFS_TAG = "com.mivorio.dev679836.app703262.Audio223758.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives service instances and links the steps: EXPAND and SAVE read whatever
     * an earlier LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    public Audio223758_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio223758_PlaylistManager");

    }

    /**
     * Creates an intent for LOAD action.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio223758_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age disables the staleness check, because loadPlaylist applies it only when
        // maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // A fresh loader is stored in the field before loading starts, so a concurrent CANCEL can
        // set its state mid-load.
        playlistIo = new Playlist.PlaylistLoader();

        if (null != playlistIo) {
            try {
                // Captured before the load, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                // Load the playlist file
                playlistIo.load(this, filename);

                // If the load was interrupted, give up.
                if (playlistIo.isCancelled() || playlistIo.isFailed()) {
                    // do nothing. IO was cancelled.
                } else {
                    // Example: with maxAgeMillis 86400000 and a timestamp two days old, ageMillis
                    // is 172800000, which exceeds the limit, so the result is STALE and null. A
                    // negative age, meaning the timestamp lies in the future, is treated as stale
                    // too.
                    long ageMillis = now - playlistIo.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Parse the playlist items
                    Playlist playlist = playlistIo.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent sends
                    // BROADCAST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached on cancel, failure or exception. A cancelled or failed load without an exception
        // leaves the status at LOADING.
        return null;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running. It yields UNKNOWN when nothing is stored. valueOf throws if the stored string is
     * not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper w) {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the preferences tag with a trailing dot.
     */
    static public String getPrefix() {
        return PREFS_TAG + ".";
    }

    /**
     * Lets callers seed the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while the status is SAVING. onDestroy checks that status and
            // leaves this loader uncancelled.
            playlistIo = new Playlist.PlaylistLoader(playlist);

            if (null != playlistIo) {
                // Save the playlist file
                try {
                    playlistIo.save(this, filename);

                    // Set the status
                    setStatus(PlaylistStatus.SAVED);

                    // Sent only after SAVED is persisted, so receivers that query getStatus see
                    // the final state.
                    Intent itt = new Intent();
                    itt.setAction(BROADCAST_SAVED);
                    itt.addCategory(Intent.CATEGORY_DEFAULT);
                    itt.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(itt);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // File could not be written
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING because the status is set just before it. The
        // filename may be null here.
        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference are updated together. commit() writes synchronously, so
        // getStatus on another thread sees the new value once this returns.
        this.status = status;

        // Save status in shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filenameToReportError, String playlistId) {
        Intent itt = new Intent();
        itt.setAction(BROADCAST_ERROR);
        itt.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so callers set the status before broadcasting the error.
        itt.putExtra(EXTRA_STATUS, status.name());
        if (filenameToReportError != null) {
            itt.putExtra(EXTRA_FILENAME, filenameToReportError);
        }
        if (playlistId != null) {
            itt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(itt);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a file write is not abandoned. A running
        // expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistIo && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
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
                // Defaults to one day when the intent lacks the extra.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel check comes before the null check, so a cancelled load reports
                    // CANCELLED_LOADING instead of NOT_LOADED.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // Playlist loaded, let main UI know about it
                        if (playlist != null) {
                            Intent itt = new Intent();
                            itt.setAction(BROADCAST_LOADED);
                            itt.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save currentPlaylist
                            currentPlaylist = playlist;

                            itt.putExtra(EXTRA_FILENAME, filename);
                            itt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(itt);
                        }
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING after a failed read that threw nothing.
                        Intent itt = new Intent();
                        itt.setAction(BROADCAST_NOT_LOADED);
                        itt.addCategory(Intent.CATEGORY_DEFAULT);
                        itt.putExtra(EXTRA_STATUS, status.name());
                        itt.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(itt);
                    }
                } else {
                    // A missing or empty filename is reported as a loading error without touching
                    // the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist and other expander arguments
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Missing extras default to 0. Resources.getStringArray throws for an unknown
                    // id, so all four ids are expected in the intent.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check. savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Checked once before expansion starts. Cancellation during the build is
                    // caught later through the expander's own state.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (null != res) {
                            // Stored in the field before building, so onStartCommand or onDestroy
                            // can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (null != expander) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);

                                // Metadata is carried over from the current playlist; only the
                                // tracks come from the resources.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.copyright = playlist.copyright;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority even when build returned a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Once successfully expanded, let the AudioService know
                        // about the playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // After song info has been fully loaded for each item, this playlist
                        // is playable from the main UI.
                        if (expandedPlaylist != null) {
                            final Intent itt = new Intent();
                            itt.setAction(BROADCAST_EXPANDED);
                            itt.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set this as the current playlist
                            currentPlaylist = expandedPlaylist;

                            itt.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(itt);
                        }

                        // Save the expanded playlist if requested
                        if (shouldSave) {
                            // Runs after BROADCAST_EXPANDED has gone out. savePlaylist then moves
                            // the status on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND with no current playlist fails at once; the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist will reject its arguments, which then overwrites this
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // reaches work already running on the worker thread.
                cancelled = true;

                // If downloading or loading, kill it!
                if (null != playlistIo) {
                    // Sets the state directly so the loader's isCancelled reports true to the
                    // worker thread.
                    playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // If expanding, kill it!
                if (null != expander) {
                    expander.cancel();
                }

                // Stop this service!
                stopSelf();
            }
        }

        // The super call still queues every intent, including CANCEL, which reaches the empty
        // branch in onHandleIntent once stopSelf has taken effect or the queue drains.
        return super.onStartCommand(intent, flags, startId);
    }
}
