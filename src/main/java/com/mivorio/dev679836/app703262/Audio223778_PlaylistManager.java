/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent by the intent action. Each branch records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context without a service instance. Results go
 * out as local broadcasts carrying filename, playlist id or status extras. The loaded or expanded
 * playlist is kept in a static field read through getCurrentPlaylist. A CANCEL intent is acted on
 * in onStartCommand on the main thread, which flags the active loader and expander before the
 * worker reaches that intent.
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

public class Audio223778_PlaylistManager extends IntentService {

    /**
     * Shared by all instances for the life of the process; set after a successful load or
     * expansion and read as the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
     * of this instance's life; LOAD and EXPAND check it to report a cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio223778_PlaylistManager() {
        super(Audio223778_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so a saved playlist of any age
     * is read.
     */
    static Intent buildLoadIntent(Context ctx, String playListFileName) {
        Intent svc = new Intent("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.action.LOAD", null, ctx,
                Audio223778_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", playListFileName);
        svc.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return svc;
    }

    /**
     * Returns the parsed playlist, or null when the file is stale, missing or unreadable, or when
     * the loader reports cancellation or failure. In those last two cases no status is set here,
     * so the LOADING set by the caller remains.
     */
    private Playlist loadPlaylist(String playListFile, long maxAgeMilliSecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, playListFile);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, so the playlist is marked STALE and null is returned; a negative
                    // age, from a timestamp in the future, is also treated as stale.
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException nfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the persisted value instead of the instance field, so it works when no service exists;
     * a missing key gives UNKNOWN. The stored string must match a PlaylistStatus constant name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            curStatus = PlaylistStatus.valueOf(statusVal);
        }
        return curStatus;
    }

    public static String getIntentPrefix() {
        return "com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. Any other input, or
     * an IOException from the loader, ends in ERROR_SAVING with an ERROR broadcast. The loader
     * field is replaced by one wrapping pl; onDestroy skips cancelling it while status is SAVING.
     */
    private void savePlaylist(Playlist pl, String plFileName) {
        if ((pl != null) && (plFileName != null) && !"".equals(plFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, plFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent br = new Intent();
                    br.setAction("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", plFileName);
                    broadcastManager.sendBroadcast(br);
                    // Returning here keeps the success path from reaching the error status and
                    // broadcast below.
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(plFileName, null);
    }

    /**
     * commit writes synchronously, so a static getStatus call elsewhere sees the new value as soon
     * as this returns; the worker thread waits on that write.
     */
    private void setStatus(PlaylistStatus status2) {
        this.status = status2;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status2.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String pFileName, String pPlaylistId) {
        Intent br = new Intent();
        br.setAction("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.broadcast.ERROR");
        br.addCategory(Intent.CATEGORY_DEFAULT);
        br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS", this.status.name());
        if (pFileName != null) {
            br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", pFileName);
        }
        if (pPlaylistId != null) {
            br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
        }
        broadcastManager.sendBroadcast(br);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks go through the persisted status, not a live instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding;
        PlaylistStatus status2 = getStatus(context);
        if ((status2 == PlaylistStatus.LOADING) || (status2 == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        } else {
            loadingOrExpanding = false;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding;
        PlaylistStatus status2 = getStatus(context);
        if ((status2 == PlaylistStatus.SAVING) || (status2 == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        } else {
            savingOrExpanding = false;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers need it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked CANCELLED when the service is
        // destroyed, except while status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playListFile = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; intents from
                // buildLoadIntent carry 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((playListFile != null) && !"".equals(playListFile)) {
                    Playlist pl = loadPlaylist(playListFile, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still reported as CANCELLED_LOADING if a CANCEL arrived. A
                    // cancelled expander left over from an earlier EXPAND also counts.
                    if (cancelled || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playListFile, null);
                        return;
                    } else if (pl != null) {
                        if (pl != null) {
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            Intent br = new Intent();
                            br.setAction("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            //noinspection AssignmentToStaticFieldFromInstanceMethod
                            currentPlaylist = pl;
                            br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", playListFile);
                            br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(br);
                        }
                        return;
                    } else {
                        // Reached for a stale, missing or unreadable file, and the STATUS extra
                        // shows which (STALE, NOT_FOUND or ERROR_LOADING); it holds LOADING when
                        // the loader reported failure.
                        Intent br = new Intent();
                        br.setAction("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        br.addCategory(Intent.CATEGORY_DEFAULT);
                        br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS", this.status.name());
                        br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", playListFile);
                        broadcastManager.sendBroadcast(br);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playListFile, null);
                    return;
                }
            } else if ("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static currentPlaylist; with none loaded it falls through to
                // ERROR_EXPANDING with no filename or id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    // Kept so error broadcasts name the playlist that was being expanded.
                    String origPlaylistId = pl.id;
                    int exPlResId = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trResId = intent.getIntExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int deResId = intent.getIntExtra(
                            "com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trTypesResId = intent.getIntExtra(
                            "com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String plFileName = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME");
                    // Example: a null filename passes the first test because "".equals(null) is
                    // false, so with the flag true savePlaylist is called and reports
                    // ERROR_SAVING.
                    boolean savePlayList = (!"".equals(plFileName)) && intent.getBooleanExtra(
                            "com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPl = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if ((pl != null)) {
                        Resources res = getResources();
                        if ((res != null)) {
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if ((this.expander != null)) {
                                String[] exPl = res.getStringArray(exPlResId);
                                String[] trs = res.getStringArray(trResId);
                                String[] des = res.getStringArray(deResId);
                                String[] trTypes = res.getStringArray(trTypesResId);
                                // The expander starts from the current playlist's four arrays,
                                // then addTracks receives the arrays read from the given resource
                                // ids; each id extra defaults to 0 when absent.
                                this.expander.files = pl.files;
                                this.expander.titles = pl.titles;
                                this.expander.descriptions = pl.descriptions;
                                this.expander.trackTypes = pl.trackTypes;
                                expandedPl = this.expander.addTracks(exPl, trs, des, trTypes).build();
                            }
                        }
                    }
                    // An expander cancelled by CANCEL takes precedence over any playlist that was
                    // built.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        if (expandedPl != null) {
                            // currentPlaylist switches to the expanded playlist before the
                            // broadcast and before the optional save, which writes expandedPl.
                            Intent br = new Intent();
                            br.setAction("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            //noinspection AssignmentToStaticFieldFromInstanceMethod
                            currentPlaylist = expandedPl;
                            br.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                            broadcastManager.sendBroadcast(br);
                        }
                        if (savePlayList) {
                            savePlaylist(expandedPl, plFileName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds when this intent is handled, which
                // may come from an earlier LOAD or EXPAND in the queue.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancellation was already applied in onStartCommand when this intent arrived.
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued for the worker,
     * so CANCEL can reach the loader or expander of the request that onHandleIntent is currently
     * working on. stopSelf asks the system to stop the service, after which onDestroy repeats its
     * cancellation checks. super still queues the CANCEL intent, and onHandleIntent returns on it
     * without doing anything.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev679836.app703262.Audio223778.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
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
}
