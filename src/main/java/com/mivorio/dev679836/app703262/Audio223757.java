/*
 * Shows one playlist of audio tracks as a list with player controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloaded copies. onCreate either
 * builds the playlist straight from resource arrays or asks Audio223757_PlaylistManager to load or
 * expand it. The manager hands its result back through a static current playlist and a local
 * broadcast that PlaylistManagerReceiver handles. onStart binds both services and registers three
 * receivers, and onStop saves the playlist and reverses those binds and registrations. The seek
 * bar, title, time labels, list rows and mode indicators are updated from the service connection
 * callbacks, AudioServiceReceiver broadcasts and a progress runnable that runs every second.
 * Shuffle and repeat modes persist in a shared preferences file, and the row context menu sets
 * tones after permission steps, shares text, fetches track info and manages cached downloads.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for the control buttons and also the item click and context
 * menu listener for the list rows. refreshList passes it for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio223757 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one instance serves every instance of this screen; isParentReachable asks it with
     * the string "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background color from the toolbar swatch, applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText" and compared with R.string.no_track to decide whether a new title may
     * replace the current one.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceReference when the service connects, so it can be null if
     * that reference yields nothing. It is not cleared on disconnect or in onStop, only in
     * onDestroy, which is why most uses check both it and isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Non-null only while it is registered with broadcastManager; onStart creates and registers
     * it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection's onServiceConnected until that connection reports a disconnect or
     * onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service bind has been issued; cacheBound turns true only in its
     * onServiceConnected.
     */
    private boolean cacheBindRequested;
    /**
     * Read on the CacheSyncTask background thread as well as on the UI thread. It keeps its last
     * value after an unbind.
     */
    private AudioCacheService cacheService;
    /**
     * Listens for the SetRingtoneService result actions while the activity is started.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the load, expand, save and error broadcasts of the playlist manager; it is null
     * whenever it is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, before onStart uses it to register the receivers; local broadcasts stay
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache check is kept here. A new connection cancels the previous check before it
     * replaces it, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, restored by a posted scrollTo in
     * onPrepareDialog. showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is non-null between the
     * context menu choice and showTrackInfo or a cancel, and it is saved as "GettingTrackInfo" so
     * a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; cancelling the progress dialog or destroying the activity
     * cancels it through this reference.
     */
    MetadataTask infoTask;
    /**
     * Stream URI whose status fetch last returned null; a live stream with this same URI opens its
     * info with empty metadata instead of fetching again. It is volatile so a write from the fetch
     * callback is seen by other threads, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager, which loads the saved JSON or expands
     * the arrays. False means onCreate builds the playlist itself, and then onStop and onRestart
     * do no manager work.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment with both a playlist and a connected service plays track 0 and
     * then clears it. autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set in onCreate before any adapter or autoplay code runs; refreshPlayerUi, playTrack and the
     * receivers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, kept so its action view can be expanded while the manager expands
     * the playlist and collapsed when it finishes.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu then
     * starts it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshShown;
    /**
     * Whether the refresh item stays in the options menu; true for manager-backed playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshEnabled;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by that dialog's OK
     * button and cancel, and it decides in onSaveInstanceState whether the live scroll position is
     * saved.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be replaced by the service's own instance when both hold the
     * same playlist, so index and state changes are then shared with the service.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, filled in onCreate when it is still -1. Share text falls back
     * to this label when nothing better is known.
     */
    int defaultTitleId = -1;
    /**
     * Request type of a tone being set (1 ringtone, 2 notification, 3 alarm), kept across the
     * permission dialogs and the system settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row index of the item whose tone is being set, paired with pendingPermissionRequest; -1
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily in showToast and reused, so each message replaces the text of the one Toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Color for the play controls, title and time labels. applyToolbarColors replaces the initial
     * value unless it is called with -1 and no toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators, recomputed from accentColor each time
     * applyToolbarColors runs.
     */
    private int iconColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; it tells playTrack
     * whether a bind is still needed.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so onStart and playTrack do not bind twice before the
     * connection arrives. onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Each of these flags gates one context menu entry; onCreateItemContextMenu and
     * onContextItemSelected both check it, so an entry that is not shown is also not handled.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase of the current time label; the blink runnable flips it on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Built while the activity is constructed, so it posts to the main thread's looper; metadata
     * results are moved onto the UI thread through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate when a default display is available.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", with -1 for none. refreshList or
     * the service connection consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs on the main thread after a bind to AudioService. It first refreshes the controls, then
     * reconciles the activity and service playlists, and finally handles any pending autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, otherwise the cast throws; serviceReference may
            // yield null, which the following checks allow for.
            Audio223757.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio223757.this.serviceBound = true;
            // The refresh runs before the playlists are reconciled, so the controls first show
            // whatever the service is doing right now.
            Audio223757.this.refreshPlayerUi();
            // A paused service on this screen's playlist starts the blinking time label at once
            // instead of waiting for the next state broadcast.
            if (Audio223757.this.audioService != null && Audio223757.this.isPlayingCurrentPlaylist()
                    && Audio223757.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio223757.this.startBlink();
            }
            // Only with both a playlist and a service can the two be reconciled; otherwise only
            // the mode indicators are updated.
            if (Audio223757.this.playlist != null && Audio223757.this.audioService != null) {
                Playlist servicePlaylist = Audio223757.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance. The list and the service then share one current index
                    // and one player state, and the adapter is pointed at it.
                    if (Audio223757.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio223757.this.playlist = servicePlaylist;
                        Audio223757.this.audioService.retryCount = 0;
                        Audio223757.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio223757.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist, with retries reset and auto start turned off.
                    Audio223757.this.audioService.setPlaylist(Audio223757.this.playlist);
                    Audio223757.this.audioService.retryCount = 0;
                    Audio223757.this.audioService.setAutoStart(false);
                }
                // An explicit autoplay track wins over the generic request for track 0. Both are
                // cleared after playing so a later reconnect does not play the track again.
                if (Audio223757.this.autoPlayTrack >= 0) {
                    Audio223757.this.playTrack(Audio223757.this.autoPlayTrack);
                    Audio223757.this.autoPlayTrack = -1;
                    Audio223757.this.autoPlayPending = false;
                } else if (Audio223757.this.autoPlayPending) {
                    Audio223757.this.playTrack(0);
                    Audio223757.this.autoPlayPending = false;
                }
            }
            // The indicators are set after reconciliation because getShuffleMode and getRepeatMode
            // may consult the playlist or the service.
            Audio223757.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped. audioService keeps its reference, so code that
            // checks only that field still reaches the old service object.
            Audio223757.this.serviceBound = false;
        }
    };
    /**
     * Bound in onStart beside the player connection. It selects the cache files and then starts
     * CacheSyncTask on the thread pool so the check does not block the UI thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio223757.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio223757.this.cacheBound = true;
            // selectCacheFile runs before mergeAndDelete, and both run before the cache check
            // starts, so the check reads entries after both calls.
            Audio223757.this.cacheService.selectCacheFile("audio_cache.dat");
            Audio223757.this.cacheService.mergeAndDelete("Audio223757_cache.dat");
            // With the cache files chosen, the cache entries are checked against the files on disk
            // and the player state. A check still running from an earlier connection is cancelled
            // first; onStop cancels this one.
            if (Audio223757.this.cacheTask != null) {
                Audio223757.this.cacheTask.cancel(true);
            }
            // executeOnExecutor with THREAD_POOL_EXECUTOR runs the check in parallel with other
            // AsyncTasks instead of queueing it behind them on the serial executor.
            Audio223757.this.cacheTask = new CacheSyncTask();
            Audio223757.this.cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the flag lets the next onStart bind again once cacheBindRequested has also
            // been cleared.
            Audio223757.this.cacheBound = false;
            // The loader is discarded together with the cache connection.
            Audio223757.this.playlistLoader = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio223757.this.currentTimeView != null) {
                // When titleBlinkOn is false the label is hidden and the flag flips to true; the
                // next tick shows it again. The label therefore alternates on every tick until
                // resetBlinkState stops the blinker and forces it visible.
                Audio223757.this.currentTimeView.setVisibility((!Audio223757.this.titleBlinkOn) ? View.INVISIBLE : View.VISIBLE);
                Audio223757.this.titleBlinkOn = !(Audio223757.this.titleBlinkOn);
            }
        }
    });
    /**
     * Moves the seek bar and current time label along with playback. It reposts itself every 1000
     * ms only while the service reports playing, so a pause or stop ends the chain by itself;
     * refreshPlayerUi and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio223757.this.audioService != null) {
                if (Audio223757.this.seekBar != null) {
                    int position = Audio223757.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio223757.this.seekBar.setProgress(position);
                        Audio223757.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio223757.this.seekBar.setProgress(position);
                        Audio223757.this.setCurrentTime("0:00");
                    }
                    if (Audio223757.this.audioService.isPlaying()) {
                        Audio223757.this.seekBar.postDelayed(Audio223757.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item inside R.string.listening_to. Example: title "Song",
     * artist "Band", no album and year "1999" give "Song (Band, 1999)", followed by a space and
     * the URI when isRemote(). Without a title, only the URI is used; with neither, or with
     * a null item, the format gets an empty string.
     */
    private String listeningToText(AudioItem item) {
        // Starts empty, so a null item, or one with neither a title nor a URI, fills the format
        // with "".
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each part counts only when it is non-null and non-empty. For example, artist "",
                // album "Live" and year "" give "Title (Live)".
                int hasArtist = artist == null || artist.length() <= 0 ? 0 : 1;
                int hasAlbum = album == null || album.length() <= 0 ? 0 : 1;
                int hasYear = year == null || year.length() <= 0 ? 0 : 1;
                // The parentheses are added only when at least one of artist, album or year is
                // present; a bare title stays bare.
                if ((hasArtist != 0) || (hasAlbum != 0) || (hasYear != 0)) {
                    title += " (";
                    if (hasArtist != 0) {
                        title += artist;
                        if (hasAlbum != 0) {
                            title += ", " + album;
                        }
                        if (hasYear != 0) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum != 0) {
                        title += album;
                        if (hasYear != 0) {
                            title += ", " + year;
                        }
                    } else if (hasYear != 0) {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is appended only on the titled path. The untitled path uses the URI
                // regardless of isRemote.
                if (item.isRemote()) {
                    // The space is written only between a non-empty title and the URI; on this
                    // path the title is never empty, so a space always comes first.
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
                text = title;
            } else {
                // An untitled item falls back to its URI. An item with no title and an empty URI
                // leaves text as "".
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // The share handlers test the length of this formatted result, so the app label fallback
        // applies only when the format string itself yields an empty result.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a tone. With WRITE_EXTERNAL_STORAGE already granted it sets the tone
     * at once and clears the pending fields; otherwise it asks for the permission, showing the
     * rationale dialog first when the system says so. The request code is the request type, so
     * onRequestPermissionsResult can map the answer back to the tone type.
     */
    private void requestWritePermission(int requestType, int trackIndex) {
        // Stored before any dialog so that the OK button and the later permission result can still
        // find the type and the row.
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only explains the request; its OK button sends the system
            // request, and cancel, the negative button or dismissing it clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio223757.this.pendingPermissionRequest = -1;
                                Audio223757.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored field is used rather than the parameter, because the
                                // click arrives later and the field is the copy that lives on.
                                ActivityCompat.requestPermissions(Audio223757.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio223757.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Audio223757.this.pendingPermissionRequest = -1;
                                Audio223757.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio223757.this.pendingPermissionRequest = -1;
                        Audio223757.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // Without a rationale the system dialog is requested straight away, and
                // onRequestPermissionsResult finishes the work.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }

            // Returning here keeps the pending fields set for the permission callback or the
            // rationale dialog.
            return;
        }

        // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing
        // but still clears the pending fields below.
        switch (requestType) {
            case 1: {
                this.setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio223757_playlist.json, passing a maximum age
     * in milliseconds. onCreate and onRestart pass 86,400,000 ms, which is one day, and onCreate
     * passes 0 while track info is being shown or restored. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second starts an
     * expand.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The action string and the filename extra must match what Audio223757_PlaylistManager
        // expects, and the same filename is used by expandPlaylist and savePlaylist.
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.action.LOAD", null, this, Audio223757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223757_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Completion point of every track info fetch, called from the metadata callbacks and from the
     * asset error path. It clears the task and the pending item at once, then moves all dialog
     * work onto the main thread through handler, swapping progress dialog 3 for info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // Clearing these before the post means a cancel arriving in between finds no task, and
        // onSaveInstanceState no longer records a pending fetch.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    // The progress dialog is removed, not just dismissed, so the next fetch makes
                    // onCreateDialog build a fresh one.
                    Audio223757.this.removeDialog(3);
                    // The comparison is by reference, so only the instance returned by
                    // TrackInfo2.empty() counts as missing metadata. With a song title, the
                    // dialog title becomes the item title, a blank line, then the song, e.g.
                    // "Radio\n\nSong".
                    if ((metadata != null) && (metadata != TrackInfo2.empty())) {
                        String separator = System.getProperty("line.separator");
                        Audio223757.this.trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + separator + separator + metadata.getSongTitle()) : item.title;
                        // A non-zero streamStatus selects the online text, and zero selects the
                        // offline text.
                        String status = Audio223757.this.getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stream block is five lines joined with the platform line separator:
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastText = status + separator
                                + Audio223757.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                                + Audio223757.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                                + Audio223757.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                                + Audio223757.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        // Without metadata the dialog shows only the item title and its
                        // description, and the stream section stays hidden.
                        Audio223757.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio223757.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every item shown through this path.
                    Audio223757.this.trackInfoArtist = "";
                    Audio223757.this.trackInfoAlbum = "";
                    Audio223757.this.trackInfoYear = "";
                    Audio223757.this.trackInfoDescription = item.description;
                    Audio223757.this.trackInfoScrollY = 0;
                    Audio223757.this.showingTrackInfo = true;
                    // showDialog reuses dialog 2 once it has been created, and onPrepareDialog
                    // fills it from the fields set above before each display.
                    Audio223757.this.showDialog(2);
                    Audio223757.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Tints the shuffle button from the mode. SEQUENTIAL sets the shuffle icon tinted with
     * iconColor, SHUFFLE keeps the current drawable tinted with accentColor, and any other value
     * resets to the plain icon in iconColor. Nothing happens when the button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, persists it and optionally shows a message. The
     * activity playlist is shuffled first and pushed to the adapter; the service playlist is
     * shuffled only when its order does not already match, so a shared instance is not shuffled
     * twice. Options menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(this.playlist);
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no activity playlist the comparison is skipped and the service playlist is
            // always shuffled when SHUFFLE is chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name under "PLAYLIST_MODE"; getShuffleMode parses it
                // back with valueOf, so renaming a constant breaks stored values. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks icon and tint for the repeat indicator: OFF shows the plain icon in iconColor,
     * ONE_TRACK the repeat-one icon in accentColor, and ALL_TRACKS the plain icon ending in
     * accentColor. Other values reset to the plain icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, updates the indicator and
     * stores the enum name under "REPEAT_MODE". A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this screen's
     * playlist; otherwise play is shown. Playback of another playlist therefore leaves the play
     * button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility((!showPause) ? View.VISIBLE : View.GONE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility((!showPause) ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getFilePath exists
     * on disk. It also runs on the CacheSyncTask thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a tone when Settings.System.canWrite is false. It stores the type and
     * row and explains the need; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult then continues with requestWritePermission.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio223757.this.pendingPermissionRequest = -1;
                        Audio223757.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
                        Audio223757.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio223757.this.pendingPermissionRequest = -1;
                        Audio223757.this.pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio223757.this.pendingPermissionRequest = -1;
                Audio223757.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, clickListener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. It also leaves the service alone when
        // the service holds a different playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals the activity's current one, no index search
                // is needed and only the player state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item there is the one now playing.
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URI. Example: the service plays URI X at index 4 and the new
                    // list holds X at index 2, so the new list is set to index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state lets the new playlist report the same playing or paused state
                // as the service.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no playlist still receives the new one, just without the index
            // matching above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given. The toolbar theme's text color is then used, and if the
     * theme attribute is missing, accentColor keeps its current value. iconColor comes from the
     * toolbar theme's getSecondaryColor with accentColor as the second argument, or is
     * accentColor itself without a theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // iconColor starts equal to accentColor and is replaced by the toolbar theme's secondary
        // color when that theme resolves.
        this.iconColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
        }

        // Each view is optional in the layout, so each tint is applied only when its view is
        // found.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row holds an
     * item, the item is not a live stream, and a ringtone request runs on a device with telephony.
     * The first failed check shows a long toast and stops. On success SetRingtoneService receives
     * the item, the playlist folder and the type, and answers with the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneForType(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // A live stream has no finite file to copy, so any tone type is refused for
                    // it.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone is refused.
                    if (!this.isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Points the playlist at the index first, so the service receives a playlist already set to
     * the track, and then asks the service to play it. Nothing happens unless the adapter has an
     * item at that index and a service object exists. If the service is not bound, the same intent
     * also binds it and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // recyclerView comes from onCreate, so this must not run before onCreate has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoStart(false);
            // The play action and the service class come from the service object itself, so the
            // intent targets the running service.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view forces setTrackTitle to look it up again, and it
            // makes refreshPlayerUi treat the title as missing and replace it with the now-playing
            // text.
            this.titleView = null;
            // bindRequested is set before bindService, so onStart will not issue a second bind for
            // the same connection.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Always returns "audio_event"; the callers shown call it without using the result.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to their display
     * strings. Any other type throws IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so it stays current even when the title
        // view is missing.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. The builder
     * uses the same path and id (the class name) as in onCreate, plus the persisted modes. Its
     * result is staged with setCurrentPlaylist before the EXPAND intent starts, and the outcome
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio223757_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio223757/playlist_703262_679836_223757";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        // The builder's result is staged before startService, so the manager finds it when it
        // handles the EXPAND action.
        Audio223757_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays are passed by id, so the manager reads the same track data that
        // onCreate uses for a directly built playlist.
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223757_track_files);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223757_track_titles);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223757_track_descriptions);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223757_track_types);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223757_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the refresh progress at once, or marks it to start when the options menu is
        // created.
        this.updateRefreshMenu();
    }

    /**
     * Returns at once when the list view is missing. Otherwise it installs or updates the adapter,
     * restores the saved scroll position, and then handles a pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created only once; later calls swap in the current playlist, which may be
        // null.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio223757));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is the activity's own private file, separate from the named file getPrefs
        // opens for the modes. The scroll position "listIndex" lives here and defaults to row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service; without them the request stays pending for
        // the service connection to pick up.
        if ((this.playlist != null) && (this.audioService != null)) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so a track already playing or paused here is not restarted. Example:
            // opened with AutoPlayTrack 3 while paused on this playlist, nothing plays and
            // autoPlayTrack is reset to -1.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without any autoplay request the method ends here, leaving autoPlayPending
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }

            // Cleared whether or not a track was started, so the request is honored at most once.
            this.autoPlayPending = false;
        }
    }

    /**
     * Named shared preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE", which the mode
     * getters and setters read and write.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode with OFF as the default. A stored string that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, then the service, then
     * OFF are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the list scroll position plus the playlist's player state and current track to the
     * activity's private preferences. Nothing is saved before the layout manager exists. It runs
     * in onPause and before a refresh, so refreshList can scroll back to the same row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list; 0 is stored instead.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // The state is stored by enum name and the index as a plain int.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Many UI updates are gated on this check, so broadcasts and controls for a different playlist
     * held by the service leave this screen alone. A null service playlist is passed to
     * isSamePlaylist as it is.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Runtime write-settings permission exists from API 23 (M); on older releases writing is
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, meaning no telephony
     * radio, returns false. The result hides the ringtone menu entry and blocks ringtone setting.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the item exists and clears the pending flag. If
     * the menu has not been created yet, it sets refreshShown so onCreateOptionsMenu starts the
     * progress later.
     */
    private void updateRefreshMenu() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        this.refreshShown = startWhenReady;
    }

    /**
     * Puts the bar and the current time label back to zero, looking the bar up first when it is
     * not cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a menu created later shows
     * no progress. It runs when expanding ends or fails, and in onStop.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshShown = false;
    }

    /**
     * Brings the controls in line with the service. If the service plays this playlist, it enables
     * the bar, shows position, duration and title when prepared, and restarts the progress
     * runnable while playing. Otherwise it disables the bar, shows "0:00" and the no-track title,
     * stops the blink and redraws the rows.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, because onStop drops the cached bar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && (this.isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared there is no duration, so the bar is only zeroed.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is the no-track text, so a newer broadcast title is not
                    // overwritten.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTime(timeText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Only a playing service starts the one-second progress updates; a prepared
                    // but paused track shows a fixed position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is attached again on each refresh of an active playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls made by this class arrive with
                        // fromUser false and do not move playback.
                        if ((fromUser) && (Audio223757.this.audioService != null)) {
                            // Seeking reaches the service only while it plays this playlist, but
                            // the label follows the drag either way.
                            if (Audio223757.this.isPlayingCurrentPlaylist()) {
                                Audio223757.this.audioService.seekTo(progress);
                            }

                            Audio223757.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlinkState();
            // recyclerView is used without a null check, so this path relies on onCreate having
            // set it.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Stages this.playlist with setCurrentPlaylist, then asks the manager to write it to the same
     * JSON file that requestPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.action.SAVE", null, this, Audio223757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223757_playlist.json");
        Audio223757_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blink of the current time label that marks a paused track.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops the blink and makes the label visible again. When the time view has not been looked up
     * yet, nothing is stopped.
     */
    private void resetBlinkState() {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Refreshes both indicators from the stored modes, for use after a playlist change.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        // The analytics values are computed and their results are not used here.
        Audio223757.analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. The track info entry appears only
     * for a non-null item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info action, handled apart from the other groups in
                // onContextItemSelected.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((this.contextRingtoneEnabled) && (this.isTelephonyAvailable())) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.contextNotificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.contextAlarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.contextShareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio223757_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the resource array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio223757.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * both pending fields are set, the storage permission step follows; otherwise the pending
     * fields are cleared. super always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // A type and a row left unset by an earlier cancel stop the chain here.
                if ((this.pendingPermissionRequest != -1) && (this.pendingTrackIndex != -1)) {
                    this.requestWritePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Shuffle toggles the stored mode, repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, and pause and stop send service actions only when a service
     * object exists. Next and previous move the service when it plays this playlist, or else only
     * move the local current index without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle: {
                    // The toggle reads the stored mode, so the preference file is the source of
                    // truth rather than either playlist.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                case R.id.indicator_repeat: {
                    // Each repeat step persists the new mode and shows a toast naming it.
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // The pause action goes through startService, so the service handles it like any
                // other command intent.
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                // When the service plays this playlist, the service moves to the next track and
                // its broadcasts update the screen.
                case R.id.next: {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        // Without playback here, only the highlighted current track moves, using
                        // the MANUAL advance mode, and the rows are redrawn.
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.prev: {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }

                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Play hands the activity's playlist to the service and plays its current index,
                // or index 0 when there is no playlist. Without a service object the tap does
                // nothing.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", trackIndex);
                        // PLAYER_TYPE 0 is also what onStart sends when binding.
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        Audio223757.analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }

                    break;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes to super. Group 6
     * opens the track-info progress dialog. Groups 1 to 3 go through the write-settings step and
     * then the storage permission step, with request types 1 to 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 skips the switch and goes to the track info path at the end.
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                // The label lets the inner switch's cases leave both switches with break
                // menuGroups and land on the final return true. A plain break inside the inner
                // switch falls through to the analytics lines instead.
                menuGroups:
                switch (groupId) {
                    case 1: {
                        if (this.contextRingtoneEnabled) {
                            // Tone setting needs both write-settings and storage permissions. When
                            // write-settings is already granted, only the storage step runs;
                            // otherwise the settings step runs first and onActivityResult
                            // continues the chain.
                            if (this.canWriteSettings()) {
                                this.requestWritePermission(1, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.contextNotificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestWritePermission(2, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.contextAlarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestWritePermission(3, itemId);
                                return true;
                            }

                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.contextShareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = this.listeningToText(selected);
                                    // An empty share text falls back to the listening-to format
                                    // filled with the app label.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.defaultTitleId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Group 11 downloads a downloadable, non-live track and plays it
                            // afterwards. It builds a PendingIntent that asks AudioService to play
                            // this row of this playlist, with a nested PendingIntent that reloads
                            // the playlist JSON first.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator. PendingIntents whose intents differ only in
                                        // extras would otherwise match and could replace each
                                        // other.
                                        int requestCode = IdGenerator.next();
                                        Playlist current = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", current.id);
                                        }

                                        // The manager's preferences name travels with the play
                                        // intent.
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX", Audio223757_PlaylistManager.getPrefsName());
                                        if ((title != null) && (!title.isEmpty())) {
                                            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio223757_PlaylistManager.createLoadIntent(this, "Audio223757_playlist.json");
                                        // The reload intent is wrapped as a service PendingIntent,
                                        // so the playlist can be loaded when the download
                                        // completes even if this activity is gone.
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly; without a
                                            // binding the same request goes out as a DOWNLOAD
                                            // intent with the autoplay flag and the PendingIntent.
                                            if (this.cacheService != null) {
                                                this.cacheService.downloadAudio(selected.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means the play request could not be
                                        // built, so nothing is downloaded and an error toast is
                                        // shown.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 12 downloads without playing, either through the bound cache
                            // service or with a DOWNLOAD intent whose AUTOPLAY extra is false.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 13 cancels a download and needs a bound cache service; without
                            // one the choice does nothing.
                            case 13: {
                                if ((this.playlist != null) && (this.cacheService != null)) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.cacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Group 16 pauses, but only when the service plays this playlist and
                            // the row is its current track; other rows do nothing.
                            case 16: {
                                if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: {
                                if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            }
                            // Group 18 restarts a track. The current track here is sought to 0 and
                            // its stored progress reset; any other row only has its stored
                            // progress reset, which needs the cache service. The rows are redrawn
                            // when something changed.
                            case 18: {
                                if ((this.audioService != null) && (this.playlist != null)) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.retryCount = 0;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                        }

                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                        changed = true;
                                    }

                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Group 19 deletes the cached copy, through the bound service or
                            // through a DELETE intent when unbound.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            // Group ids this screen does not handle go to the superclass.
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }

                        // Reached only through a plain break in the inner switch, that is a
                        // started download with autoplay or a play from groups 14 and 15.
                        Audio223757.analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // The track info path for group 6; it does nothing when no playlist is loaded.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to start the fetch.
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wires the control views and the list, restores saved dialog and menu state, reads the
     * autoplay extra and then picks the playlist source. When the manager is idle, an expandable
     * playlist is loaded from JSON and any other playlist is built here from the resource arrays.
     * When the manager is busy, its later broadcast brings the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio223757_activity_title);
        // The music controls are inflated from a stub; the stub is hidden if inflation yields no
        // view.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; the code after this calls it without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The label id is resolved only once and kept.
        if (this.defaultTitleId == -1) {
            this.defaultTitleId = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo;
        // A saved state restores the track info dialog data, the last bad stream URI, the status
        // title and the refresh flags, using the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way counts as restoring track info, which changes the load
            // age below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The saved refresh flags replace the defaults, so the options menu shows refresh and
            // its progress as they were.
            this.refreshShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no autoplay; any other value is consumed once a service and a playlist are
            // both present.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The generic autoplay of track 0 is reset on each creation.
        this.autoPlayPending = false;
        // The playlist source is chosen only when the manager is neither loading nor expanding;
        // otherwise its running job will broadcast the result.
        if (!Audio223757_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223757_track_types, R.array.Audio223757_track_files);
            if (this.playlistExpandable) {
                this.refreshEnabled = true;
                // A fresh start allows a saved playlist up to one day old (86,400,000 ms); while
                // track info is shown or restored, 0 is passed instead.
                this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the four arrays with the stored
                // modes and this class name as its id, then shown without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio223757/playlist_703262_679836_223757";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio223757_track_files, R.array.Audio223757_track_titles, R.array.Audio223757_track_descriptions, R.array.Audio223757_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // A fresh start has no saved flags, so expandability and the refresh entry are worked
            // out from the arrays; a recreated activity keeps its restored values.
            if (savedInstanceState == null) {
                this.refreshEnabled = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223757_track_types, R.array.Audio223757_track_files);
            }

            // An expand in progress shows the refresh progress at once, or as soon as the menu
            // exists.
            if (Audio223757_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }

        // The volume keys then adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colors from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info sheet and id 3 the progress dialog shown while info
     * is fetched. The Activity creates each once through this method and calls onPrepareDialog
     * before every display until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState both read it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not treat the sheet as still open.
                        Audio223757.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio223757.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh one and onPrepareDialog starts a new fetch.
                        if (Audio223757.this.infoTask != null) {
                            Audio223757.this.infoTask.cancel(true);
                            Audio223757.this.infoTask = null;
                            Audio223757.this.pendingItem = null;
                            Audio223757.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu, pins share as an always-visible icon or removes it, and keeps or
     * removes refresh depending on refreshEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshEnabled) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress asked for before the menu existed is started now that the refresh item is
            // known.
            if (this.refreshShown) {
                this.updateRefreshMenu();
            }
        } else {
            // With refresh disabled the cached item is dropped, so updateRefreshMenu defers
            // instead of expanding a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference and the pending item.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle cases leave handled false, so the superclass also sees
     * them, and the repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows a message that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio223757.analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            // Share text prefers the service's now-playing text when the player is prepared,
            // adding the current item's URI when it is remote. Example: now playing "Song" on a
            // remote item with URI U gives the listening-to text for "Song", a space and U.
            case R.id.share: {
                String text = "";
                if ((this.audioService != null) && (this.audioService.isPrepared())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as if it were a title.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Without a prepared player, the highlighted track of the local playlist is
                    // described by listeningToText.
                    text = this.listeningToText(this.playlist.getCurrentItem());
                }

                // An empty text falls back to the listening-to format with the app label.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppLabels.getLabel(this, this.defaultTitleId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop counts as handled even when no service object exists.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items, including the shuffle choices, are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, saving the scroll row and player state each time the activity
        // leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section from the track info fields, hiding a section whose text
     * is null or empty. For dialog 3 it starts the fetch that will call showTrackInfo, or removes
     * the dialog when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only a sheet that is meant to be visible, and whose view exists, is filled.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the no-title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling before layout
                        // would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio223757.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The early return comes after the description section, which is the last
                        // section, so nothing is skipped.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // The item is copied into a final local because the callbacks below need it after
            // pendingItem may have been cleared.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are fetched only when the URI differs from lastBadHtml; otherwise
                // the info opens straight away with empty metadata. A status page that could not
                // be fetched or read (null) stores the stream URI in lastBadHtml.
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its URI is not the last one that failed;
                    // a repeated failing URI opens the info at once with empty metadata.
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataListener downloaderCallback = new MetadataListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    Audio223757.this.lastBadHtml = item.uri;
                                }
                                Audio223757.this.showTrackInfo(item, info);
                            }
                        };
                        // The Downloader receives the stream URI, and its result arrives through
                        // the callback, which records a null result in lastBadHtml before showing
                        // the info.
                        Downloader downloader = new Downloader(downloaderCallback);
                        this.infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Non-stream items are read as an asset or from their URL, with both results going
                // straight to showTrackInfo.
                this.pendingItem = item;
                MetadataListener metadataCallback = new MetadataListener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        Audio223757.this.showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        // A non-empty playlist folder is prefixed to the asset path; for example
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", and a null or empty
                        // folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // An asset that cannot be opened clears the pending state at once and,
                        // through a post, swaps the progress dialog for the info sheet with empty
                        // metadata.
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio223757.this.removeDialog(3);
                                    Audio223757.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any remaining item is read from its URI.
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataCallback);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing pending, the progress dialog is removed in a post, since removing it
            // while it is being prepared for display would interfere with that display.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio223757.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle off; any other mode checks shuffle on.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode without a case, leave repeat off checked.
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the tone types passed by requestWritePermission. A grant sets that
     * tone for pendingTrackIndex, and a denial does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneForType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared for every request code, including those passed to the
        // superclass.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only manager-backed playlists are refreshed here. Status EXPANDED expands again, SAVED
     * reloads the JSON with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio223757_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The live scroll position is taken from the sheet only
     * while it is shown; otherwise the stored trackInfoScrollY key is left out and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is saved only when present, so onCreate restores null otherwise.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // The track info strings are saved even when the sheet is closed.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshShown);
        outState.putBoolean("NeedRefreshAction", this.refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service, unless bound or already requested, with a START intent and player
     * type 0. It binds the cache service the same way and registers the three local receivers,
     * each only when it is not already registered. Then it refreshes the controls, which stay
     * disabled until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start, so a preference change takes effect when
        // the activity returns.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; cacheConnection keeps its instance and
        // starts the cache check.
        if ((!this.cacheBound) && (!this.cacheBindRequested)) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver takes state, now-playing text, position, track and error broadcasts
        // in the DEFAULT category.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before any connection callback, so the controls show the no-track state until
        // onServiceConnected refreshes them.
        this.refreshPlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The player and cache
     * bindings and all three receivers are released, and cached views are dropped so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio223757_PlaylistManager.isSavingOrExpanding(this))) {
            this.savePlaylist();
        }

        // The cache check is cancelled before the cache service is unbound; its loop tests
        // isCancelled between tracks.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // The unbind also covers a bind that is requested but not yet connected, so the
        // ServiceConnection is never left registered.
        if ((this.serviceBound) || (this.bindRequested)) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // A bind still pending is released too. cacheService keeps its last reference, as
        // audioService does, so a cache check that is still winding down does not meet null.
        if ((this.cacheBound) || (this.cacheBindRequested)) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so refreshPlayerUi and setTrackTitle look them up again after
        // the next start.
        this.titleView = null;
        this.seekBar = null;
        // The refresh progress is stopped, and the next menu will not restart it.
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch color, so the controls bar keeps its color; the text
     * color is passed on as given, where -1 makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout for this screen.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions, RINGTONE_SET and ERROR;
     * its handler compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, reconcile it with the service and redraw. NOT_LOADED starts
     * an expand, and ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED also saves the playlist back and refreshes the controls; EXPANDED instead
            // ends the refresh progress.
            boolean loaded = "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The decision uses the previous this.playlist, before it is replaced. The service
                // is updated only when it exists and has no playlist or the same one, so another
                // playlist playing in the service is left alone.
                if (Audio223757.this.audioService == null
                        || Audio223757.this.audioService.getPlaylist() != null && !Audio223757.this.audioService.getPlaylist().isSamePlaylist(Audio223757.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio223757.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223757.this.getShuffleMode();
                // The playlist comes from the manager's static staging slot; a null value leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio223757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio223757.this.playlist = loadedPlaylist;
                    Audio223757.this.playlist.repeatMode = repeatMode;
                    Audio223757.this.playlist.shuffleMode = shuffleMode;
                    // Reconciliation runs before refreshList, so the list shows the service's
                    // current track on the new playlist.
                    Audio223757.this.syncServicePlaylist(Audio223757.this.playlist);
                    Audio223757.this.refreshList();
                    Audio223757.this.updateModeIndicators();
                    // Saving right after loading writes back the playlist with the stored modes
                    // applied, and it also stages it as the manager's current playlist.
                    Audio223757.this.savePlaylist();
                    // updateService is true here only when audioService was non-null, so this call
                    // cannot reach a null service.
                    if (updateService) {
                        Audio223757.this.audioService.setPlaylist(Audio223757.this.playlist);
                        Audio223757.this.audioService.retryCount = 0;
                    }
                    // Refreshing here starts progress and blink for a service that already plays
                    // the loaded playlist.
                    Audio223757.this.refreshPlayerUi();
                    if (Audio223757.this.audioService != null && Audio223757.this.isPlayingCurrentPlaylist()
                            && Audio223757.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio223757.this.startBlink();
                    }
                }
                return;
            }
            // A missing or unusable saved copy falls back to expanding from the resource arrays.
            if ("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio223757.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio223757.this.audioService == null
                        || Audio223757.this.audioService.getPlaylist() != null && !Audio223757.this.audioService.getPlaylist().isSamePlaylist(Audio223757.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio223757.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223757.this.getShuffleMode();
                Playlist loadedPlaylist = Audio223757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio223757.this.playlist = loadedPlaylist;
                    Audio223757.this.playlist.repeatMode = repeatMode;
                    Audio223757.this.playlist.shuffleMode = shuffleMode;
                    Audio223757.this.syncServicePlaylist(Audio223757.this.playlist);
                    Audio223757.this.refreshList();
                    Audio223757.this.updateModeIndicators();
                    if (updateService) {
                        Audio223757.this.audioService.setPlaylist(Audio223757.this.playlist);
                        Audio223757.this.audioService.retryCount = 0;
                    }
                }
                // The progress stops even when the manager had no playlist staged.
                Audio223757.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED changes nothing; only ERROR goes on to read a status.
            if (!"com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev679836.app703262.Audio223757.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expand failure changes the UI, by stopping the refresh progress;
                        // save and load failures do nothing here.
                        case ERROR_EXPANDING:
                            Audio223757.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * screen's playlist. State changes update the buttons, title, seek bar and blink and then
     * redraw the rows; position, now-playing text and error broadcasts update the bar or the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This filter covers every action, so broadcasts about another playlist never change
            // this screen.
            if (!Audio223757.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name, so it must match a PlayerState constant.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio223757.this.audioService != null) {
                            Audio223757.this.setTrackTitle(Audio223757.this.audioService.getNowPlayingText());
                        }
                        Audio223757.this.updatePlayPauseButtons(true);
                        Audio223757.this.resetBlinkState();
                        if (Audio223757.this.seekBar != null) {
                            Audio223757.this.seekBar.setProgress(0);
                        }
                        Audio223757.this.setCurrentTime("0:00");
                        break;
                    // A stopped player resets the bar and the buttons, and it blanks the title
                    // unless it already shows the no-track text.
                    case Stopped:
                        Audio223757.this.resetSeekBar();
                        Audio223757.this.updatePlayPauseButtons(false);
                        Audio223757.this.resetBlinkState();
                        if (Audio223757.this.statusText != null
                                && !Audio223757.this.statusText.equals(Audio223757.this.getString(R.string.no_track))) {
                            Audio223757.this.setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        Audio223757.this.refreshPlayerUi();
                        Audio223757.this.updatePlayPauseButtons(true);
                        Audio223757.this.resetBlinkState();
                        break;
                    // Paused shows the play button and starts the time label blink.
                    case Paused:
                        Audio223757.this.updatePlayPauseButtons(false);
                        Audio223757.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn for every state, so the highlighting of the current track
                // follows the player.
                RecyclerView.Adapter adapter = Audio223757.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position extra defaults to 0; nothing changes while no seek bar is cached.
            if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio223757.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
                    Audio223757.this.seekBar.setProgress(position);
                    Audio223757.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text shows the no-track title. A non-empty text is blanked while the player
            // is stopped and the title is something other than no-track.
            if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio223757.this.audioService != null && Audio223757.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio223757.this.statusText != null
                            && !Audio223757.this.statusText.equals(Audio223757.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio223757.this.getString(R.string.no_track);
                }
                Audio223757.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED takes no action; only ERROR shows its message, and only when the
            // message extra is present.
            if (!"com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio223757.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist's tracks with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the UI thread and reads the activity's fields directly. The playlist and
         * service are taken once into locals so they cannot change during the loop, while the
         * cache service is read from the activity field at each use.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Audio223757 activity = Audio223757.this;
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // Storage and download availability are sampled once for the whole pass.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // With the service on another playlist, no track here counts as current, so
                    // only file reconciliation and the queue and stop rules apply.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() is compared instead of the service's item when the
                    // playlists differ.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The cancel check between tracks lets onStop and a new connection end the
                    // pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            // The flag is worked out once per track and used both for the stop
                            // rule and for the status update at the end of the loop.
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                // An entry marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag. An unflagged entry in state
                                // DOWNLOADED gains the flag when its file is present, or is reset
                                // to NONE when it is not.
                                if (entry.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(entry.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the entry fetched above, so the queue and
                                // stop rules use the value from before this pass changed anything.
                                CacheItem.CacheState status = entry.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the track is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // An entry left marked PLAYING or STREAMING for a track that
                                    // is not the current one is marked STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry then takes the player's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and no change
                            // otherwise.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped or preparing player leaves the status as it is.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled with the files
                    // on disk, and no playback states are set.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                // A flagged entry whose file is still present needs no change;
                                // every other flagged entry loses the flag.
                                if (entry.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged entries are touched only in state DOWNLOADED: they
                                    // gain the flag when the file exists and are reset to NONE
                                    // when it does not.
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName)) {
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
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the pass and redraws the rows only when the task was not
         * cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled pass never redraws; the next pass started by a new connection does so
            // instead.
            if (!isCancelled() && changed && Audio223757.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio223757.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
