/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent's action in onHandleIntent. Each step records its
 * progress through setStatus, which keeps the status field and a persisted "STATUS" preference in
 * step so the static is… helpers can query it from other components. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist, where
 * expand and save read it. Cancel requests are handled in onStartCommand on the main thread, so
 * they can reach a running loader or expander, which is why those fields are volatile.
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

public class Audio223783_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a service instance, which stops once its queue is empty, and
     * so expand and save in a later instance can still find it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand; the load and expand paths check it after
     * their work or before starting it.
     */
    private volatile boolean cancelled;

    private static final String PREFIX = "com.mivorio.dev679836.app703262.Audio223783.PlaylistManager.";
    /**
     * Names the preferences file that holds the single "STATUS" key written by setStatus and read
     * by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev679836.app703262.Audio223783.PlaylistManager";
    // Extras use a prefix without the "Audio223783" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev679836.app703262.PlaylistManager.extra.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

    public Audio223783_PlaylistManager() {
        super("Audio223783_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the loaded file is accepted however old it is; a load intent
     * without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio223783_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return serviceIntent;
    }

    /**
     * Returns null without changing status when the loader reports cancelled or failed, leaving
     * the LOADING status the caller set. Example: with maxAgeMillis 86,400,000 and a file stamped
     * 90,000,000 ms before now, ageMillis exceeds the limit, status becomes STALE and null is
     * returned; a timestamp in the future gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader == null) return playlist;
        PlaylistStatus statusIfError;
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) { // cancelled
                return playlist;
            }
            long ageMillis = currentTimeMillis - loader.timestamp;
            if (maxAgeMillis > 0 &&
                (ageMillis < 0 || ageMillis > maxAgeMillis)) { // Too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation, so it may hear of a playlist that is then never broadcast or made
            // current.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            statusIfError = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            statusIfError = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(statusIfError);
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; valueOf succeeds because setStatus only ever
     * stores an enum constant's name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The local cancelled shadows the field and means only that this save failed: a null or empty
     * filename, a null playlist or an IOException all end in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean cancelled = false;
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            cancelled = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field lets an ACTION_CANCEL in onStartCommand mark this save's
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            cancelled = true;
        }
        }
        if(cancelled) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * commit writes synchronously, so once this returns the static status helpers in any component
     * see the new value; it blocks the worker thread, not the main thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which stage failed, for example ERROR_SAVING or
     * CANCELLED_EXPANDING; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return  (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it works without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return  (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return  (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
            super.onCreate();
            // Every broadcast path depends on this, and onCreate runs before any intent is
            // delivered.
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

    /**
     * The loader is not stopped while a save is in progress.
     */
    @Override public void onDestroy(){
        // A save's loader is left running when the service is destroyed, while a loader in any
        // other state is cancelled by setting its state directly; a pending or running expander is
        // always cancelled.
        if(status != PlaylistStatus.SAVING){
            if (loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if(expander != null){
            if(expander.isPending() || expander.isRunning()) {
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
                // Default age limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if(filename != null && !"".equals(filename)){
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation takes priority even over a playlist that did load, so
                // currentPlaylist is not replaced and only an error broadcast is sent.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before broadcasting so receivers calling
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
                    // or still LOADING when the loader reported failed or cancelled.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
                return;
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on whatever playlist an earlier load or expand made current;
                    // with none, it ends in ERROR_EXPANDING with no id.
                    Playlist playlistToExpand = getCurrentPlaylist();
                    Playlist expanded = null;
                    String playlistId = null;
                    if(playlistToExpand != null) {
                        playlistId = playlistToExpand.id;
                        // All four ids must be supplied, since Resources.getStringArray throws
                        // Resources.NotFoundException for an id with no array, and 0 is the
                        // default.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // "".equals(null) is false, so a missing filename still allows saving when
                        // the extra is true; savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            return;
                        } else if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before building so a cancel
                                // from onStartCommand can reach it during addTracks and build.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The new playlist keeps the original's metadata; only its
                                    // tracks come from the four resource arrays.
                                    expander.title = playlistToExpand.title;
                                    expander.author = playlistToExpand.author;
                                    expander.description = playlistToExpand.description;
                                    expander.artwork = playlistToExpand.artwork;
                                    expanded = expander
                                            .addTracks(fileNames, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                        // Catches a cancel that arrived while the expander was building.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }

                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, since
                            // the current playlist is replaced only below.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (expanded != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            // Saving runs after the expanded broadcast, so the stored status moves
                            // on from EXPANDED to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                            return;
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null current playlist or a missing filename makes savePlaylist report
                        // ERROR_SAVING.
                        savePlaylist(getCurrentPlaylist(), filename);
                        return;
                    } else if (ACTION_CANCEL.equals(action)) {
                        // Cancelling is handled in onStartCommand
                    }
                }
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy; the cancel intent is then queued as well, and onHandleIntent
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
