/*
 * Drives a playlist screen: a RecyclerView of tracks plus play, pause, seek, shuffle and repeat
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for cache
 * records. onCreate builds the playlist from resource arrays or asks Audio223762_PlaylistManager
 * to load or expand it, and that manager's broadcasts replace the playlist field and merge it into
 * the service. onStart binds both services and registers three local receivers, and onStop undoes
 * each of those steps. Service state reaches the UI through AudioServiceReceiver broadcasts and a
 * one-second progress poll. Shuffle and repeat modes persist in SharedPreferences and are copied
 * into both playlists.
 */
package com.mivorio.dev679836.app703262;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own transport buttons through View.OnClickListener, and to row taps and row
 * context menus through the two PlaylistAdapter callbacks, so the adapter built in
 * refreshPlaylistView is handed this activity three times.
 */
public class Audio223762 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by ensureWriteSettingsPermission;
     * onActivityResult matches on it. It is kept apart from the runtime-permission request codes 1
     * to 3, which travel through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isParentReachable is its
     * only user here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background color for the music_controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch is not 0xffffffff.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists yet. It is saved and
     * restored across recreation, and several paths compare it with the no_track string to decide
     * whether a real title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Set in audioConnection.onServiceConnected and set to null only in onDestroy;
     * onServiceDisconnected and onStop leave the reference in place, so most uses still guard with
     * a null check and with isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true once cacheConnection has connected, cacheBinding once bindService was
     * called; onStart binds only when both are false, and onStop unbinds when either is true, then
     * clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * The running reconciliation task, started when the cache service connects and cancelled in
     * onStop or on the next connection.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved only while that dialog is showing,
     * reset to 0 before each new info dialog, and reapplied after layout by the post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by applyTrackInfo and the metadata listeners, shown by
     * onPrepareDialog for dialog 2, and round-tripped through the saved instance state so the
     * dialog can be redrawn after recreation. An empty or null value hides that field's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info was requested from the context menu (group 6) and not yet answered.
     * onPrepareDialog for dialog 3 reads it to start the fetch; it is saved as "GettingTrackInfo",
     * and when restored non-null onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata fetch (asset, URL or live-stream task); cancelled by the progress
     * dialog's cancel listener and by onDestroy, and cleared when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null. It is written from the metadata
     * callback, hence volatile, and differsFromLastBadHtml uses it so the same stream is not
     * fetched again and the info dialog opens with empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by
     * Audio223762_PlaylistManager rather than built directly; it also drives saving in onStop and
     * the reload checks in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as the service connects or the playlist view is
     * refreshed; each of those paths clears it after acting. onCreate sets it to false.
     */
    private boolean playFirstOnResume;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu is built
     * without it; the spinner methods check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshSpinner runs before the refresh item exists, so onCreateOptionsMenu can
     * start the spinner once it finds the item; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open; its OK and cancel handlers clear it, and
     * onCreate uses the restored value to load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may become the same object as the service's playlist when
     * onServiceConnected adopts it, so shuffle and index changes can affect both.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts as -1 and is replaced in onCreate by AppLabels.getLabelId; it is passed to
     * AppLabels.getLabel to build the fallback share text.
     */
    int accentColor;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track index,
     * carried across the write-settings screen and the storage permission request. -1 in either
     * means nothing is pending; both are reset after each result or refusal.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showStatusToast, so repeated shuffle or repeat taps replace its text
     * instead of queueing new toasts.
     */
    private Toast toast;
    /**
     * Tints for the control icons and texts: applyThemeColors sets primaryColor from the theme or
     * the toolbar swatch and derives secondaryColor from it; the icon updaters use primary for an
     * active mode and secondary for an inactive one.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is set when audioConnection connects, bindRequested when bindService was
     * called; together they stop onStart and playTrack from binding twice and tell onStop whether
     * to unbind.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches for the row context menu; each both adds its entry in
     * onCreateItemContextMenu and is checked again in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true, the share menu item is shown as an action with its own icon; when false it is
     * removed from the menu.
     */
    private boolean shareActionVisible;
    /**
     * Alternates on each Blinker tick to flip the current-time view between visible and invisible
     * while paused.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; metadata callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once the service and playlist are both ready, either in onServiceConnected or in
     * refreshPlaylistView, and reset to -1 there.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    private Runnable progressUpdater;

  // Checks cache entries of the playlist against the files on storage and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; doInBackground reads the activity's playlist,
     * audioService and cacheService through it from a pool thread.
     */
    Audio223762 activity;

    /**
     * Walks every playlist item that has a cache record. A downloaded flag with a missing file, or
     * no storage, is cleared; a DOWNLOADED state without the flag becomes flagged when the file
     * exists or NONE when not. With the service bound, queued items start downloading, stale
     * PLAYING or STREAMING records become STOPPED, and the current item mirrors the player state.
     * For example, a record flagged downloaded whose file was deleted gets its flag cleared and
     * the result is true.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        Playlist playlist = activity.playlist;
        AudioService audioService = activity.audioService;
        boolean changed = false;
        // Without a playlist or a connected cache service nothing is checked and false is
        // returned.
        if(playlist != null && activity.cacheService != null) {
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if(audioService != null) {
                // When the service plays another playlist, the current item is the empty item, so
                // no row counts as current and every PLAYING or STREAMING record here is turned to
                // STOPPED.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                changed = false;
                // isCancelled is checked before each item, so cancel(true) from onStop or a
                // reconnect stops the loop between items.
                for(int k = 0; k < count && !isCancelled(); k++) {
                    AudioItem audioitem = playlist.getItem(k);
                    if(audioitem != null) {
                        String uri = audioitem.uri;
                        boolean isCurrent = audioitem.matches(currentItem);
                        if(activity.cacheService.hasItem(uri)) {
                            CacheItem cacheitem = activity.cacheService.getItem(uri);
                            // A record flagged as downloaded keeps the flag only when storage is
                            // available and the file exists; otherwise the flag is cleared.
                            if(cacheitem.downloaded) {
                                if(!(storageAvailable && activity.cachedFileExists(cacheitem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if(cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(storageAvailable && activity.cachedFileExists(cacheitem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // Queued items are handed to downloadFile only while downloads are
                            // allowed and only when the item is downloadable and not a live
                            // stream.
                            if(downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                if(audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    activity.cacheService.downloadFile(audioitem.uri);
                            } else if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item of the service's playlist gets STREAMING, PLAYING or
                        // PAUSED from the live player state; a player that is neither playing nor
                        // paused leaves the record as it is.
                        if(samePlaylist && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState newState;
                            if(audioService.isPlaying()) {
                                if(audioService.isStreaming()) {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if(!audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            service.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
            } else {
                // With no audio service, only stored files are reconciled; play states are left
                // untouched because there is no player to compare with.
                int count = playlist.size();
                changed = false;
                for(int k = 0; k < count && !isCancelled(); k++) {
                    AudioItem audioitem = playlist.getItem(k);
                    if(audioitem != null) {
                        String uri = audioitem.uri;
                        if(activity.cacheService.hasItem(uri)) {
                            CacheItem cacheitem = activity.cacheService.getItem(uri);
                            if(cacheitem.downloaded) {
                                if(storageAvailable && activity.cachedFileExists(cacheitem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if(cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(storageAvailable && activity.cachedFileExists(cacheitem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
        }
        // The Boolean tells onPostExecute whether any record changed, so the list is redrawn only
        // when needed.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread after doInBackground returns; AsyncTask calls onCancelled instead when
     * the task was cancelled, and the isCancelled check here covers the same case.
     */
    @Override
    protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean)obj;
        if(!isCancelled() && boolean1 && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Handles playback broadcasts from the audio service, but only while the service holds the
     * activity's playlist; broadcasts about any other playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio223762.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws when the STATE extra is missing or names no constant,
                // so the service must always send one of the enum names.
                switch(AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, stops any pause blink and resets the seek
                    // bar and time to zero before the new track's position arrives.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets times and buttons and blanks the title, unless the title
                    // already reads no_track, which is kept.
                    case Stopped:
                        clearPlaybackTimes();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(com.mivorio.dev679836.app703262.R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing rebuilds the whole playback UI, which also sets the seek bar maximum
                    // and restarts the one-second progress poll.
                    case Playing:
                        remoteCacheSupported();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused swaps to the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The row list is redrawn after any state change so each row can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    isLoggingEnabled();
                }
            } else
            if("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0)
                    text = getString(com.mivorio.dev679836.app703262.R.string.no_track);
                else
                if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev679836.app703262.R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else
            if(!"com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to Audio223762_PlaylistManager results: a loaded or expanded playlist replaces the
     * playlist field, a failed load triggers expansion, and expansion errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startPlaying is decided against the old playlist before it is replaced: it stays
                // true when the service is bound and either has no playlist or holds the same
                // playlist as this activity.
                boolean startPlaying = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    startPlaying = false;
                // Repeat and shuffle come from the saved preferences, so the user's current choice
                // overrides whatever the loaded file held.
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                Playlist playlist1 = Audio223762_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // mergePlaylist carries the service's current track and state into the new
                    // list and hands it to the service; setPlaylist below hands it over a second
                    // time when startPlaying is true.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The freshly loaded list is written back through the manager, unlike the
                    // expanded branch below.
                    savePlaylist();
                    if(startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    remoteCacheSupported();
                    refreshPlaybackUi();
                    isLoggingEnabled();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                    isCacheSyncEnabled();
                }
            } else
            if("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else
            if("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, without the save step, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner is stopped whether or not a playlist arrived.
                boolean startPlaying = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    startPlaying = false;
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
                Playlist playlist1 = Audio223762_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if(startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheSyncEnabled();
                }
                stopRefreshSpinner();
            } else
            if(!"com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Field defaults: -1 marks "none" for accentColor, permissionRequestCode, pendingTrackIndex,
     * screenRotation and autoPlayTrack. The Handler is created here, so it belongs to the
     * constructing thread's looper.
     */
    public Audio223762() {
        accentColor = -1;
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionVisible = true;
        blinkOn = false;
        handler = new Handler();
        screenRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder carries a reference the service is fetched from; if that reference
                // yields null, audioService stays null and the null checks below skip all playlist
                // work.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                serviceBound = true;
                // The playback UI is refreshed first so controls reflect the service before the
                // playlist hand-off below.
                refreshPlaybackUi();
                isLoggingEnabled();
                if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's object so both share one index and order. If the service
                // holds nothing, the activity's playlist is given to it. If the service plays a
                // different playlist, neither side changes.
                if(playlist != null && audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 != null && playlist1.size() != 0) {
                        if(playlist.isSamePlaylist(playlist1)) {
                            playlist = playlist1;
                            audioService.retryCount = 0;
                            audioService.setAutoStart(isCacheSyncEnabled());
                            isCacheSyncEnabled();
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(playlistadapter != null) {
                                playlistadapter.setPlaylist(playlist1);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoStart(isCacheSyncEnabled());
                    }
                    isCacheSyncEnabled();
                    // A track from the launching intent takes precedence over playing the first
                    // track; either path clears playFirstOnResume so a later refresh does not
                    // start playback again.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnResume = false;
                    } else
                    if(playFirstOnResume) {
                        playTrack(0);
                        playFirstOnResume = false;
                    }
                }
                // Icons are redrawn from the saved modes, since the service's playlist may have
                // been adopted with other values.
                updateShuffleIcon(getSavedShuffleMode());
                updateRepeatIcon(getSavedRepeatMode());
            }

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The cache service instance is kept in cacheService, which CacheSyncTask and the
                // context menu download actions read.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheBound = true;
                cacheService.selectCacheFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio223762_cache.dat");
                isCacheSyncEnabled();
                // The playlist's cache records are reconciled once the cache file is chosen;
                // onStop cancels the task.
                if(cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                // A new task replaces any earlier one; because a cancelled AsyncTask never reaches
                // onPostExecute, only this task can trigger the list redraw.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio223762.this;
                cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Clears the bound flag and drops cacheListener; cacheService keeps its reference.
            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheBound = false;
                cacheListener = null;
                isCacheSyncEnabled();
            }
        };
        // Toggles the current time view to make it blink while paused.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the view: with blinkOn false it goes invisible and blinkOn
                // becomes true, so the next tick shows it again. Ticks do nothing until
                // setCurrentTimeText has looked up the view.
                if(currentTimeView != null) {
                    int i;
                    TextView textview;
                    if(blinkOn) {
                        textview = currentTimeView;
                        i = View.VISIBLE;
                    } else {
                        textview = currentTimeView;
                        i = View.INVISIBLE;
                    }
                    textview.setVisibility(i);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Polls the service position once per second while it plays. Each run reschedules itself
        // on the seek bar only when isPlaying is true, so pausing or stopping ends the loop and
        // refreshPlaybackUi restarts it.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(audioService == null)
                    return;
                // onStop sets seekBar to null, so a tick arriving after that returns without
                // rescheduling.
                if(seekBar == null) {
                    isLoggingEnabled();
                    return;
                }
                int i = audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00; setProgress receives -1, which ProgressBar
                // clamps to its minimum of 0.
                if(i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(formatTime(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    private static boolean remoteCacheSupported() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Delegates to TimeFormatter; the argument is the millisecond position used for the seek bar.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending the suffix.
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Audio").toString().toLowerCase().concat("_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev679836.app703262.R.string.Audio223762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev679836.app703262.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates audio_main; onCreate later inflates music_controls into its ViewStub.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev679836.app703262.R.layout.audio_main);
    }

    /**
     * Builds the options menu from the saved flags: the share item is promoted to an always-shown
     * action with its own icon or removed, and the refresh item is kept only when
     * needRefreshAction is set. A spinner start requested before the menu existed is carried out
     * as soon as the refresh item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.mivorio.dev679836.app703262.R.menu.audio_list_options_menu, menu);
        MenuItem menuitem;
        if(shareActionVisible) {
            menuitem = menu.findItem(com.mivorio.dev679836.app703262.R.id.share);
            if(menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(com.mivorio.dev679836.app703262.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev679836.app703262.R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev679836.app703262.R.id.refresh);
            if(startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev679836.app703262.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the saved mode each time the menu opens,
        // so it stays in step with taps on the shuffle indicator button.
        MenuItem menuitem1 = menu.findItem(com.mivorio.dev679836.app703262.R.id.shuffle_mode);
        if(menuitem1 != null) {
            SubMenu submenu = menuitem1.getSubMenu();
            if(submenu != null) {
                int shuffleModeId;
                if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleModeId = com.mivorio.dev679836.app703262.R.id.shuffle_mode_off;
                else
                    shuffleModeId = com.mivorio.dev679836.app703262.R.id.shuffle_mode_on;
                MenuItem menuitem2 = submenu.findItem(shuffleModeId);
                if(menuitem2 != null)
                    menuitem2.setChecked(true);
            }
        }
        MenuItem menuitem = menu.findItem(com.mivorio.dev679836.app703262.R.id.repeat_mode);
        if(menuitem != null) {
            SubMenu submenu1 = menuitem.getSubMenu();
            if(submenu1 != null) {
                Playlist.RepeatMode repeatmode = getSavedRepeatMode();
                int repeatModeId = com.mivorio.dev679836.app703262.R.id.repeat_mode_off;
                // OFF and any unknown mode fall to default and keep repeat_mode_off as the checked
                // entry.
                switch(repeatmode) {
                    default:
                        break;

                    case ALL_TRACKS:
                        repeatModeId = com.mivorio.dev679836.app703262.R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeId = com.mivorio.dev679836.app703262.R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuitem3 = submenu1.findItem(repeatModeId);
                if(menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // flag records whether this method handled the item; an unhandled item is passed on to
        // super, and its result decides the return value.
        boolean flag = false;
        int itemId = menuitem.getItemId();
        switch(itemId) {
            default:
                break;

            // The visible list position is saved before expanding, so refreshPlaylistView can
            // scroll back to it when the expanded playlist arrives.
            case com.mivorio.dev679836.app703262.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;

            // The shuffle entries leave flag false, so super.onOptionsItemSelected also sees them
            // after the mode is changed.
            case com.mivorio.dev679836.app703262.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.mivorio.dev679836.app703262.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; without one they fall through to
            // super.
            case com.mivorio.dev679836.app703262.R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                }
                break;

            case com.mivorio.dev679836.app703262.R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;

            case com.mivorio.dev679836.app703262.R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;

            // Stop is sent as an intent carrying the service's own stop action, and counts as
            // handled even without a bound service.
            case com.mivorio.dev679836.app703262.R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                flag = true;
                break;

            // Share text comes from the service when it has a prepared track: "listening to" plus
            // the now-playing text, with a remote item's uri appended after a space. Without a
            // prepared track it falls back to the local playlist's current item through
            // buildNowPlayingText, and when everything is empty, to the app label.
            case com.mivorio.dev679836.app703262.R.id.share:
                String title = "";
                if(audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev679836.app703262.R.string.no_track)))
                        title = getString(com.mivorio.dev679836.app703262.R.string.listening_to, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if(audioitem != null && audioitem.isRemote()) {
                        if(title.length() > 0)
                            title = (new StringBuilder()).append(title).append(" ").toString();
                        title = (new StringBuilder()).append(title).append(audioitem.uri).toString();
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                    title = buildNowPlayingText(playlist.getCurrentItem());
                if(title.length() == 0)
                    title = getString(com.mivorio.dev679836.app703262.R.string.listening_to, AppLabels.getLabel(this, accentColor));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                flag = true;
                break;

            // This entry only shows the no_current_track toast.
            case com.mivorio.dev679836.app703262.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev679836.app703262.R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
        }
        if(!flag && !super.onOptionsItemSelected(menuitem))
            return false;
        return true;
    }

    /**
     * Adds row actions whose item id is the row index, so onContextItemSelected reads the track
     * from getItemId. Group ids encode the action: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. Invalid indexes get no menu at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextmenu, int itemIndex) {
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audio = playlist.getItem(itemIndex);
            if(audio != null) {
                contextmenu.setHeaderTitle(audio.title);
                contextmenu.add(6, itemIndex, Menu.NONE, com.mivorio.dev679836.app703262.R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(com.mivorio.dev679836.app703262.R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices whose TelephonyManager reports a phone
            // type other than none.
            if(ringtoneMenuEnabled && hasPhoneRadio())
                contextmenu.add(1, itemIndex, Menu.NONE, com.mivorio.dev679836.app703262.R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                contextmenu.add(2, itemIndex, Menu.NONE, com.mivorio.dev679836.app703262.R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextmenu.add(3, itemIndex, Menu.NONE, com.mivorio.dev679836.app703262.R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextmenu.add(4, itemIndex, Menu.NONE, com.mivorio.dev679836.app703262.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the row index set in onCreateItemContextMenu; -1 marks an item not added
        // by this activity and is left to super.
        int itemIndex = menuitem.getItemId();
        if(itemIndex == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Group 6 (track info) is handled at the end; every other group goes through the labelled
        // switch, where break groups leaves both switches and reaches the final return true
        // without the analytics calls.
        if(groupId != 6) {
            Intent shareIntent = null;
            boolean refreshList = false;
            groups:
            switch(groupId) {
                // Ringtone, notification and alarm share one chain: write-settings permission
                // first, then storage permission, then setRingtoneFromTrack. For example, with
                // write access already granted, group 2 on row 5 calls ensureStoragePermission(2,
                // 5), which sets the notification sound at once if storage is granted too.
                case 1:
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(1, itemIndex);
                            return true;
                        }
                        ensureWriteSettingsPermission(1, itemIndex);
                        return true;
                    }
                    break;

                case 2:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(2, itemIndex);
                            return true;
                        }
                        ensureWriteSettingsPermission(2, itemIndex);
                        return true;
                    }
                    break;

                case 3:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            ensureStoragePermission(3, itemIndex);
                            return true;
                        }
                        ensureWriteSettingsPermission(3, itemIndex);
                        return true;
                    }
                    break;

                // Sharing a row uses buildNowPlayingText for that item and shows an error toast
                // when there is no playlist or no item at the index.
                case 4:
                    if(shareMenuEnabled) {
                        if(playlist != null) {
                            AudioItem audio1 = playlist.getItem(itemIndex);
                            if(audio1 != null) {
                                String text = buildNowPlayingText(audio1);
                                String title = text.length() == 0
                                        ? getString(com.mivorio.dev679836.app703262.R.string.listening_to, AppLabels.getLabel(this, accentColor))
                                        : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                Toast.makeText(this, com.mivorio.dev679836.app703262.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev679836.app703262.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Groups 11 to 19 control caching and playback of a row. A plain break inside this
                // inner switch leads to the analytics calls and return true; unknown groups go to
                // super.
                default:
                    switch(groupId) {
                        // Download then autoplay: a PLAY intent for this row is wrapped in a
                        // PendingIntent, together with a second PendingIntent that reloads the
                        // saved playlist, and both are handed to the cache service. Fresh
                        // IdGenerator request codes keep these PendingIntents from matching
                        // earlier ones whose intents are equal.
                        case 11:
                            if(playlist != null) {
                                AudioItem audio2 = playlist.getItem(itemIndex);
                                if(audio2 != null && audio2.isDownloadable() && !audio2.type.isLiveStream()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = audio2.title;
                                    Intent intent3 = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, this, AudioService.class);
                                    intent3.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", itemIndex);
                                    intent3.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                                    if(currentPlaylist != null)
                                        intent3.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", currentPlaylist.id);
                                    intent3.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX", Audio223762_PlaylistManager.getActionPrefix());
                                    if(title != null && !title.isEmpty())
                                        intent3.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
                                    Intent intent4 = Audio223762_PlaylistManager.createLoadIntent(this, "Audio223762_playlist.json");
                                    intent3.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), intent4, 0));
                                    PendingIntent pendingintent2 = PendingIntent.getService(this, requestCode, intent3, 0);
                                    // A bound cache service receives the request directly;
                                    // otherwise a DOWNLOAD intent starts the service with the same
                                    // uri and autoplay intent.
                                    if(pendingintent2 != null) {
                                        if(cacheService != null) {
                                            cacheService.downloadAudio(audio2.uri, false, true, pendingintent2);
                                            break;
                                        }
                                        Intent intent5 = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent5.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audio2.uri);
                                        intent5.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                                        intent5.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", pendingintent2);
                                        startService(intent5);
                                        break;
                                    }
                                    Toast.makeText(this, com.mivorio.dev679836.app703262.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groups;

                        // Plain download of a downloadable, non-live item, directly or through a
                        // DOWNLOAD intent without autoplay.
                        case 12:
                            if(playlist != null) {
                                AudioItem audio3 = playlist.getItem(itemIndex);
                                if(audio3 != null && audio3.isDownloadable() && !audio3.type.isLiveStream()) {
                                    if(cacheService != null) {
                                        cacheService.downloadFile(audio3.uri);
                                        return true;
                                    }
                                    Intent intent6 = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent6.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audio3.uri);
                                    intent6.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
                                    startService(intent6);
                                    return true;
                                }
                            }
                            break groups;

                        // Cancelling a download needs the bound cache service; without it the tap
                        // is consumed with no action.
                        case 13:
                            if(playlist != null && cacheService != null) {
                                AudioItem audio4 = playlist.getItem(itemIndex);
                                if(audio4 != null) {
                                    cacheService.cancelDownload(audio4.uri);
                                    return true;
                                }
                            }
                            break groups;

                        // Groups 14 and 15 both play the row.
                        case 14:
                        case 15:
                            playTrack(itemIndex);
                            break;

                        // Pause and stop act only on the track the service is currently on in the
                        // same playlist. Auto-start is turned off first, so the service does not
                        // restart playback on its own.
                        case 16:
                            if(audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent1);
                                return true;
                            }
                            break groups;

                        case 17:
                            if(audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                            break groups;

                        // Restart: the current track seeks to 0 and its saved cache progress is
                        // reset; any other row only has its cache progress reset, which needs the
                        // cache service. The list is redrawn so rows show the new progress.
                        case 18:
                            if(audioService != null && playlist != null) {
                                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if(cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                                    }
                                    refreshList = true;
                                } else if(cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
                                    refreshList = true;
                                }
                                if(refreshList) {
                                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                                    if(adapter2 != null) {
                                        adapter2.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;

                        // Deletes the row's cached file, directly or through a DELETE intent when
                        // the cache service is not bound.
                        case 19:
                            if(playlist != null) {
                                AudioItem audio5 = playlist.getItem(itemIndex);
                                if(audio5 != null) {
                                    if(cacheService != null) {
                                        cacheService.deleteCachedFile(audio5.uri);
                                        return true;
                                    }
                                    Intent intent7 = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent7.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audio5.uri);
                                    startService(intent7);
                                    return true;
                                }
                            }
                            break groups;

                        default:
                            return super.onContextItemSelected(menuitem);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if(playlist != null) {
            AudioItem audio = playlist.getItem(itemIndex);
            if(audio != null) {
                audio.type.isLiveStream();
                pendingInfoItem = audio;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: super.onCreate runs setContentView, the music_controls stub is inflated
        // next, and only then can findViewById find the transport buttons.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev679836.app703262.R.string.Audio223762_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(com.mivorio.dev679836.app703262.R.id.music_controls);
        if(viewstub != null) {
            viewstub.setLayoutResource(com.mivorio.dev679836.app703262.R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so no empty control bar is reserved.
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        // Each transport button is wired only when found; the play and pause buttons are cached in
        // fields for updatePlayPauseButtons, the others are looked up once.
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.mivorio.dev679836.app703262.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.mivorio.dev679836.app703262.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton)findViewById(com.mivorio.dev679836.app703262.R.id.prev);
        if(imagebutton != null)
            imagebutton.setOnClickListener(this);
        ImageButton imagebutton1 = (ImageButton)findViewById(com.mivorio.dev679836.app703262.R.id.next);
        if(imagebutton1 != null)
            imagebutton1.setOnClickListener(this);
        ImageButton imagebutton2 = (ImageButton)findViewById(com.mivorio.dev679836.app703262.R.id.indicator_shuffle);
        if(imagebutton2 != null)
            imagebutton2.setOnClickListener(this);
        ImageButton imagebutton3 = (ImageButton)findViewById(com.mivorio.dev679836.app703262.R.id.indicator_repeat);
        if(imagebutton3 != null)
            imagebutton3.setOnClickListener(this);
        // The recycler view must exist in audio_main; it gets a linear layout manager kept in a
        // field for saving and restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev679836.app703262.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1)
            accentColor = AppLabels.getLabelId(this);
        boolean fetchingTrackInfo = false;
        // Restores the dialog and status fields saved by onSaveInstanceState; a restored
        // pendingInfoItem marks an interrupted info fetch.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingInfoItem != null)
                fetchingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnResume = false;
        // When the manager is not already loading: an expandable playlist is loaded from its saved
        // file, accepting a copy up to 86400000 ms (one day) old, or with max age 0 when an info
        // dialog was open or pending. A plain playlist is built at once from the four resource
        // arrays with the saved modes and this class name as its id.
        if(!Audio223762_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev679836.app703262.R.array.Audio223762_track_types, com.mivorio.dev679836.app703262.R.array.Audio223762_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long l = 86400000L;
                if(showingTrackInfo || fetchingTrackInfo)
                    l = 0L;
                startPlaylistLoad(l);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio223762/playlist_703262_679836_223762";
                Playlist.PlaylistExpander playlistexpander = expander.addTracks(this, com.mivorio.dev679836.app703262.R.array.Audio223762_track_files, com.mivorio.dev679836.app703262.R.array.Audio223762_track_titles, com.mivorio.dev679836.app703262.R.array.Audio223762_track_descriptions, com.mivorio.dev679836.app703262.R.array.Audio223762_track_types);
                playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistexpander.shuffleMode = getSavedShuffleMode();
                playlistexpander.repeatMode = getSavedRepeatMode();
                playlistexpander.id = getClass().getName();
                playlist = playlistexpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is computed only on a first creation; after
            // recreation the restored values are kept. The spinner is restarted if the manager is
            // still expanding.
            if(savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, com.mivorio.dev679836.app703262.R.array.Audio223762_track_types, com.mivorio.dev679836.app703262.R.array.Audio223762_track_files);
            if(Audio223762_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev679836.app703262.R.id.contentAdLayout));
        // "window" is the window service name; the default display's rotation is recorded.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            screenRotation = display.getRotation();
        // 0xffffffff tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and references dropped; audioService is set to null only
        // here.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when non-null, so a restore without it reads null and
        // starts no fetch.
        if(pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is open; otherwise no
        // TrackInfoScrollY key is written and onCreate restores it as 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(com.mivorio.dev679836.app703262.R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is redrawn from the trackInfo fields each time it is shown. Title falls back to
        // track_has_no_title; artist, album, year, shoutcast and description each show their
        // heading, line and text together, or hide all three when empty.
        if(dialogId == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                View v = trackInfoView;
                TextView titleText = (TextView)v.findViewById(com.mivorio.dev679836.app703262.R.id.title_text);
                if(titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.mivorio.dev679836.app703262.R.string.track_has_no_title));
                }
                View artistHeading = v.findViewById(com.mivorio.dev679836.app703262.R.id.artist_heading);
                View artistLine = v.findViewById(com.mivorio.dev679836.app703262.R.id.artist_line);
                TextView artistText = (TextView)v.findViewById(com.mivorio.dev679836.app703262.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = v.findViewById(com.mivorio.dev679836.app703262.R.id.album_heading);
                View albumLine = v.findViewById(com.mivorio.dev679836.app703262.R.id.album_line);
                TextView albumText = (TextView)v.findViewById(com.mivorio.dev679836.app703262.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = v.findViewById(com.mivorio.dev679836.app703262.R.id.year_heading);
                View yearLine = v.findViewById(com.mivorio.dev679836.app703262.R.id.year_line);
                TextView yearText = (TextView)v.findViewById(com.mivorio.dev679836.app703262.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = v.findViewById(com.mivorio.dev679836.app703262.R.id.shoutcast_heading);
                View shoutcastLine = v.findViewById(com.mivorio.dev679836.app703262.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)v.findViewById(com.mivorio.dev679836.app703262.R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = v.findViewById(com.mivorio.dev679836.app703262.R.id.description_heading);
                View descriptionLine = v.findViewById(com.mivorio.dev679836.app703262.R.id.description_line);
                TextView descriptionText = (TextView)v.findViewById(com.mivorio.dev679836.app703262.R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its contents.
                        final ScrollView scroll = (ScrollView)v.findViewById(com.mivorio.dev679836.app703262.R.id.scrollview);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if(dialogId == 3) {
            final AudioItem audioitem = pendingInfoItem;
            if(audioitem != null) {
                if(audioitem.type.isLiveStream()) {
                    if(differsFromLastBadHtml(audioitem.uri)) {
                        pendingInfoItem = audioitem;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A null result marks this uri as bad so the next request for it
                                // skips the network.
                                if(info == null)
                                    lastBadHtml = audioitem.uri;
                                handleTrackInfo(audioitem, info);
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    handleTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                pendingInfoItem = audioitem;
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The callback may arrive off the main thread, so fields are cleared here
                        // but dialog work is posted to the handler.
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // applyTrackInfo with null sets artist, album and year to
                                    // empty; the three lines after it then fill them from the
                                    // result, falling back to empty when there is none.
                                    applyTrackInfo(audioitem, null);
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if(audioitem.isAsset()) {
                    AssetMetadataTask assetmetadatatask1 = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetmetadatatask1;
                    try {
                        // Asset paths are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri alone.
                        String tempfile = audioitem.uri;
                        String folder = playlist.folder;
                        if(folder != null && !"".equals(folder))
                            tempfile = (new StringBuilder()).append(folder).append("/").append(tempfile).toString();
                        assetmetadatatask1.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(tempfile)
                        });
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    applyTrackInfo(audioitem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        return;
                    }
                }
                UrlMetadataTask urlmetadatatask1 = new UrlMetadataTask(metadataListener);
                trackInfoTask = urlmetadatatask1;
                urlmetadatatask1.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // With no pending item, the progress dialog is removed again, posted so removal does
            // not happen inside its own preparation.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its OK and cancel handlers both clear showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes
        // the dialog, so the next request creates it again.
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev679836.app703262.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev679836.app703262.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(com.mivorio.dev679836.app703262.R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressdialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while list position and player
     * state go to getPreferences, the activity's own default file.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * 0xffffffff (-1) means "use the toolbar theme's text color"; if the theme attribute is
     * missing, primaryColor keeps its earlier value, initially 0xdfffffff. Any other value is
     * taken as the primary color. Play, pause, prev, next and the time and title texts use
     * primary; shuffle and repeat use secondary.
     */
    private void applyThemeColors(int color) {
        if(color == 0xffffffff) {
            int themeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev679836.app703262.R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev679836.app703262.R.attr.toolbar_theme);
        if(themeId != 0) {
            // The secondary tint is derived from the primary one through the toolbar theme, and
            // equals primary when that theme cannot be resolved.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageButton playImg = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.play);
        if(playImg != null) {
            playImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageButton pauseImg = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.pause);
        if(pauseImg != null) {
            pauseImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTv = (TextView) findViewById(com.mivorio.dev679836.app703262.R.id.track_title);
        if(trackTitleTv != null) {
            trackTitleTv.setTextColor(primaryColor);
        }
        TextView currentTimeTv = (TextView) findViewById(com.mivorio.dev679836.app703262.R.id.time_current);
        if(currentTimeTv != null) {
            currentTimeTv.setTextColor(primaryColor);
        }
        ImageButton prevBtn = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.prev);
        if(prevBtn != null) {
            prevBtn.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageButton nextBtn = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.next);
        if(nextBtn != null) {
            nextBtn.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageButton shuffleBtn = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.indicator_shuffle);
        if(shuffleBtn != null) {
            shuffleBtn.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.indicator_repeat);
        if(repeatBtn != null) {
            repeatBtn.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTv = (TextView) findViewById(com.mivorio.dev679836.app703262.R.id.time_total);
        if(totalTimeTv != null) {
            totalTimeTv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of 0xffffffff leaves the control bar background unchanged; the text color is
        // applied in any case.
        if(swatch != 0xffffffff) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev679836.app703262.R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds "listening to" text: the title, followed by the non-empty artist, album and year in
     * parentheses separated by commas, then the uri for remote items. For example title "Song",
     * artist "Band", no album, year "1999" gives "Song (Band, 1999)". An item without a title uses
     * its uri; a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem audio) {
        String autoplayArg = "";
        if(audio != null) {
            String title = audio.title;
            if(title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if(audio.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audio.uri;
                }
                autoplayArg = title;
            } else {
                String details = audio.uri;
                if(details != null && details.length() > 0) {
                    autoplayArg = audio.uri;
                }
            }
        }
        return getString(com.mivorio.dev679836.app703262.R.string.listening_to, autoplayArg);
    }

    private void applyTrackInfo(AudioItem audioitem, TrackInfo2 info) {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that shared empty object, or null,
        // takes the plain branch.
        if(info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title from the stream, the title becomes the item title, two line
            // separators, then the song title; otherwise the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioitem.title + separator + separator + info.getSongTitle() : audioitem.title;
            // The shoutcast block is five lines: online or offline from streamStatus, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? com.mivorio.dev679836.app703262.R.string.metadata_status_online
                            : com.mivorio.dev679836.app703262.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.mivorio.dev679836.app703262.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(com.mivorio.dev679836.app703262.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(com.mivorio.dev679836.app703262.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(com.mivorio.dev679836.app703262.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = audioitem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always reset here; callers that have real values overwrite
        // them afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    private void handleTrackInfo(final AudioItem audioitem, final TrackInfo2 info) {
        // The task and pending item are cleared immediately, on whatever thread delivered the
        // result; the dialog swap is posted to the handler.
        trackInfoTask = null;
        pendingInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(audioitem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * path the service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked on return: an EXPANDED status re-runs expansion,
        // and a SAVED status reloads the file with the one-day max age.
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio223762_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // Coming back from the write-settings screen, a granted permission continues to
                // the storage step for the pending action, and a refusal drops the pending action.
                if(canWriteSettings()) {
                    // Permission was granted
                    if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the same values ensureStoragePermission passed, mapped to
        // ringtone, notification and alarm. A denied or empty result does nothing.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, including codes handled by super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist.
        if(id == com.mivorio.dev679836.app703262.R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == com.mivorio.dev679836.app703262.R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == com.mivorio.dev679836.app703262.R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == com.mivorio.dev679836.app703262.R.id.prev) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev679836.app703262.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == com.mivorio.dev679836.app703262.R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev679836.app703262.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == com.mivorio.dev679836.app703262.R.id.indicator_shuffle) {
            if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev679836.app703262.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev679836.app703262.R.string.audio_shuffle_is_off));
            }
        } else if(id == com.mivorio.dev679836.app703262.R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatmode = getSavedRepeatMode();
            switch(repeatmode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev679836.app703262.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev679836.app703262.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev679836.app703262.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // Rebinds on each start, since onStop unbinds. The audio service is bound with a START
        // action intent, and bindRequested prevents a second bind before the connection arrives.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playintent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
            playintent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            bindService(playintent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheConnection keeps its instance.
        if(!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop unregisters it and sets the field back to null, so each start registers
        // one of each.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }
        // Redraws the controls from whatever service state is known; a fresh connection calls this
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshPlaylistView can restore it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Audio223762_PlaylistManager.isSaving(this))
            savePlaylist();
        // The reconciliation task is stopped before the cache service is unbound.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound || cacheBinding) {
            // cacheService is kept: a CacheSyncTask still finishing its current item may read it.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next start looks them up again;
        // the refresh spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev679836.app703262.R.id.contentAdLayout));
    }

    private void startPlaylistLoad(long maxage) {
        // Asks the manager to load the saved playlist file, accepting one no older than maxage
        // milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadintent = new Intent("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.action.LOAD", null, this, Audio223762_PlaylistManager.class);
        loadintent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223762_playlist.json");
        loadintent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(loadintent);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, since onStop clears it; without it nothing is
        // updated.
        seekBar = (SeekBar)findViewById(com.mivorio.dev679836.app703262.R.id.seekbar);
        if(seekBar != null) {
            // With the service on this playlist and prepared, the seek bar takes the track
            // duration as its maximum and the current position, and the poll is restarted while
            // playing. The title is replaced only when no title view is cached or the status is
            // empty or no_track.
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                boolean tracksLoaded = audioService.isPrepared();
                if(tracksLoaded) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev679836.app703262.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when the service plays this playlist, but the time text
                // follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                        if(fromuser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or another playlist playing, the controls are reset to a
                // stopped, empty state and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev679836.app703262.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the layout
        // manager's scroll is restored from the saved "listIndex", 0 by default.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev679836.app703262.R.layout.audio_list_row_audio223762));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
        if(playlist != null && audioService != null) {
            // Auto-play happens only when the service is stopped, or paused on another playlist,
            // so a paused track of this playlist is not restarted. The requested track is cleared
            // whether or not it played.
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!playFirstOnResume) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnResume = false;
        }
    }

    private void playTrack(int position) {
        if(playlist != null) {
            // The index is set before the adapter lookup; the adapter returns null for an index it
            // cannot resolve, and then nothing is started.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = null;
        if(adapter != null) {
            audio = adapter.getItem(position);
        }
        if(audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Direct plays clear any pending auto-start; the PLAY intent below starts the track.
            audioService.setAutoStart(false);
            Intent playintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playintent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", position);
            startService(playintent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not bound yet, the PLAY intent doubles as the bind intent;
            // otherwise the controls are refreshed straight away.
            if(!serviceBound) {
                bindRequested = true;
                bindService(playintent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view; after stopping, the view is made visible so it is not left
        // hidden mid-blink.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            // The stored name is converted with valueOf, which throws on a name that matches no
            // constant. mode stays null only when the preferences object is null, and then the
            // playlist, the service or SEQUENTIAL supplies it.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            } else if(audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The local playlist is reshuffled and its adapter updated. The service's playlist is
     * reshuffled only when its order differs from the local one, so when both fields hold the same
     * object it is shuffled once. The mode is committed synchronously and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
        Playlist p = null;
        if(audioService != null) {
            p = audioService.getPlaylist();
        }
        if(p != null) {
            p.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !(p.hasSameOrder(playlist)) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Same lookup order as getSavedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                return playlist.repeatMode;
            } else if(audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the icon, commits the mode
     * and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getActivityPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // The first completely visible row is saved; -1, when no row is fully visible, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state name and current index are stored alongside the position when a
                    // playlist exists.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.action.SAVE", null,
                this, Audio223762_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223762_playlist.json");
        // The manager's current playlist is set before the SAVE intent is started, with the same
        // file name the load uses.
        Audio223762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = secondaryColor;
            // SEQUENTIAL resets the shuffle icon with the secondary tint; SHUFFLE keeps the
            // current drawable and uses the primary tint.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev679836.app703262.R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev679836.app703262.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(com.mivorio.dev679836.app703262.R.id.indicator_repeat);
        if (imageView != null) {
            int color = secondaryColor;
            // OFF ends with the secondary tint; ONE_TRACK and ALL_TRACKS end with the primary
            // tint, ONE_TRACK with its own single-repeat icon.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev679836.app703262.R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev679836.app703262.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev679836.app703262.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev679836.app703262.R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev679836.app703262.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 (M) there is no write-settings permission to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this);
        }
        return flag;
    }

    /**
     * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasRadio = false;
        }
        return hasRadio;
    }

    /**
     * Records the pending action, then either acts at once when storage permission is already
     * granted, or asks for it, first behind an explanation dialog when Android suggests one. The
     * request code is the action type, so onRequestPermissionsResult can finish it.
     */
    private void ensureStoragePermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = itemIndex;
        int hasPermission = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223762.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case 1:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void ensureWriteSettingsPermission(final int type, final int itemIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = itemIndex;
        // Explains the need, then opens the system write-settings page for this package; the
        // answer returns through onActivityResult with REQUEST_WRITE_SETTINGS. Declining or
        // cancelling drops the pending action.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int labelId;
        String place = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        place = getString(labelId);
        return place;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid index with an item,
        // not a live stream, and for ringtones a phone radio. Each failure shows its own toast;
        // otherwise SetRingtoneService receives the item, the playlist folder and the type.
        String status = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(status)) {
            if(playlist != null) {
                AudioItem audio = null;
                if(playlist.isValidIndex(trackIndex)) {
                    audio = playlist.getItem(trackIndex);
                }
                if(audio != null) {
                    if(audio.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        audio = null;
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        audio = null;
                    }
                    if(audio != null) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void clearPlaybackTimes() {
        // Looks the seek bar up again if onStop cleared it, then resets position and time text.
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev679836.app703262.R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String str) {
        // The time views are looked up on first use and cached; the blinker and stopBlinking use
        // the same currentTimeView field.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev679836.app703262.R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev679836.app703262.R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // the play button shows, so exactly one of the two is visible when both exist.
        boolean shouldPlay = playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.play);
        }
        if(playButton != null) {
            if(shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev679836.app703262.R.id.pause);
        }
        if(pauseButton != null) {
            if(shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so a later refresh or saved state
        // still knows the text.
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev679836.app703262.R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void expandPlaylist() {
        // The manager's current playlist is set to one built from the path, saved modes and this
        // class name before the EXPAND intent is started. The intent carries the four track array
        // ids and asks for a save after expanding; the spinner starts at once.
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223762.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio223762_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio223762/playlist_703262_679836_223762";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        Audio223762_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev679836.app703262.R.array.Audio223762_track_files);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev679836.app703262.R.array.Audio223762_track_titles);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev679836.app703262.R.array.Audio223762_track_descriptions);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev679836.app703262.R.array.Audio223762_track_types);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223762_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void startRefreshSpinner() {
        // Without the refresh item, the request is kept in startProgressWhenReady, and
        // onCreateOptionsMenu expands the item when it is found.
        boolean startProgress = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void stopRefreshSpinner() {
        // Collapses the item if present and drops any deferred start.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares playlist identity through isSamePlaylist only, so it is true for a stopped or
        // paused service holding this playlist.
        boolean sameAsServicePlaylist = false;
        if(audioService != null && playlist != null) {
            sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return sameAsServicePlaylist;
    }

    private void showStatusToast(String message) {
        // Null or empty messages show nothing.
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void mergePlaylist(Playlist newplaylist) {
        // Gives the service the new playlist while keeping its place. If the service's old list is
        // the same playlist but not equal, the current index is carried over: kept when it still
        // points at the service's current item, otherwise found in the new list by item, then by
        // uri. A different playlist is left alone. The service's state is copied in and the list
        // is handed over.
        if(audioService != null && newplaylist != null) {
            Playlist oldplaylist = audioService.getPlaylist();
            if(oldplaylist != null) {
                // Playlist keeps no comparison cache, so the isEqualTo and isSamePlaylist calls
                // below compare the lists as they are now, not from an earlier comparison.
                if(!oldplaylist.isEqualTo(playlist)) {
                    // Both shown callers assign the playlist field to newplaylist first, so
                    // isEqualTo here compares with the new list.
                    if(!oldplaylist.isSamePlaylist(newplaylist)) {
                        return;
                    }
                    // Example: old index 3 holds track X and the service's current item is X, so 3
                    // is kept; if the service moved to Y, Y's index in the new list is used, and
                    // -1 leaves the new list's index untouched.
                    int curTrack = oldplaylist.getCurrentIndex();
                    if(curTrack == -1 || !AudioItem.areSame(oldplaylist.getItem(curTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if(currentTrack != null) {
                            curTrack = newplaylist.indexOf(currentTrack);

                            if(curTrack == -1) {
                                curTrack = newplaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }
                    if(newplaylist.isValidIndex(curTrack)) {
                        newplaylist.setCurrentIndex(curTrack);
                    }
                }
                newplaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newplaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean differsFromLastBadHtml(String url) {
        // A null url counts as not differing, so no fetch is started for it.
        boolean differs = false;
        if(url != null && !url.equals(lastBadHtml)) {
            differs = true;
        }
        return differs;
    }
}
