/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, so queued intents are
 * handled one at a time on a worker thread. onHandleIntent dispatches on the intent action:
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and the expand
 * branch builds a new playlist from string-array resources through a Playlist.PlaylistExpander.
 * setStatus records progress both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read it without a service instance;
 * results go out as local broadcasts. The loaded or expanded playlist lives in a static field, so
 * expand and save only work after a load or a setCurrentPlaylist call.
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

public class Audio223762_PlaylistManager extends IntentService
{
    public static final String ACTION_PREFIX = "com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev679836.app703262.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The preferences file name is ACTION_PREFIX with its trailing dot removed, so it ends in
     * "PlaylistManager".
     */
    static final String PREFERENCE_ALIAS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; the service stops once its queue is empty, and
     * a later expand or save request reads it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save; onStartCommand and onDestroy reach into it from the main
     * thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared within the same instance, so later intents queued
     * on it report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
     * helper accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio223762_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio223762_PlaylistManager()
    {
        super("Audio223762_PlaylistManager");
    }

    /**
     * Returns null whenever nothing usable was read, and leaves the reason in status for the
     * caller's broadcast. When the loader reports cancelled or failed it returns without touching
     * status, so status stays as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load runs, so the age is measured from the start of the
                // request, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    return playlist;
                }
                // Example: maxAgeMillis 86,400,000 (one day) and a file saved 90,000,000 ms
                // earlier gives age 90,000,000, which is over the limit, so the result is STALE
                // and null. A negative age, meaning a timestamp later than now, also counts as
                // stale.
                long age = now - loader.timestamp;
                // A max age of zero or less means the saved playlist never goes stale
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent publishes the playlist to
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from other I/O errors so receivers can tell
                // "nothing saved yet" from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status setStatus last committed, so any component with a context can check
     * progress. With no stored value it returns UNKNOWN; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCE_ALIAS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFERENCE_STATUS))
            {
                String strStatus =
                        prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio223762_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as in isSaving, since an expand request may end by
     * saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean isLoading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            isLoading = true;
        }
        return isLoading;
    }

    /**
     * True for SAVING and also for EXPANDING, matching isLoading.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            isSaving = true;
        }
        return isSaving;
    }

    /**
     * Precondition: a non-null playlist and a non-empty filename. Otherwise nothing is written,
     * status becomes ERROR_SAVING and an error broadcast is sent. An IOException from save ends
     * the same way, after its stack trace is printed.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a cancel request see this saver, though onDestroy does not
            // cancel it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Only a successful save sends PLAYLIST_SAVED; the early return keeps the error
                // path below from running too.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field first, then commits synchronously, so the stored status is current before
     * the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCE_ALIAS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status set just before the call, so receivers learn which step
     * failed; the filename and playlist id extras appear only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // local broadcasts reach receivers in this app's process only.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so an in-progress write is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the loader, expander and
     * status fields are written by only one request at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
                // the intent has no max-age extra; createLoadIntent always sets 0.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a cancel that arrived mid-load
                    // reports CANCELLED_LOADING instead of a result. The expander check also fires
                    // if an earlier expand on this instance was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result can mean NOT_FOUND, STALE or ERROR_LOADING; the status
                        // extra tells receivers which.
                        if (playlist == null)
                        {
                            Intent netIntent = new Intent();
                            netIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            netIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            netIntent.putExtra(EXTRA_STATUS, status.name());
                            netIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(netIntent);
                        }
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local once so the rest of the branch works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String expandedId = tempPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids default to 0, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException unless the caller
                    // supplies each id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, but a missing (null) one passes this
                    // test; savePlaylist then rejects it, giving ERROR_SAVING after EXPANDED.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    }
                    else if (tempPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(tempPlaylist.id,
                                                                     tempPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Held in a local so the builder calls stay on this expander even
                                // if onStartCommand touches the field.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = tempPlaylist.description;
                                currentExpander.album = tempPlaylist.album;
                                currentExpander.artist = tempPlaylist.artist;
                                currentExpander.artwork = tempPlaylist.artwork;
                                // The expander starts from the current playlist's id, name,
                                // description, album, artist and artwork, so the expanded playlist
                                // keeps these and gains the resource tracks.
                                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that came in while addTracks or build ran takes priority over any
                    // result built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(tempPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist so a later ACTION_SAVE writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving runs on this same worker thread, so status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null and no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its input is valid; setting it here also
                // covers the invalid-input path, which goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist a load, expand or setCurrentPlaylist last stored; if
                // none exists, the request ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a request that
     * onHandleIntent is busy with on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued; onHandleIntent
                // ignores it when it comes up.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
