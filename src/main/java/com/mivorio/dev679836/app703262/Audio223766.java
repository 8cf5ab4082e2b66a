/*
 * Shows a playlist of audio tracks with transport controls, and drives playback through an
 * AudioService and downloads through an AudioCacheService, both bound in onStart and unbound in
 * onStop. The playlist is either built at once from resource arrays or requested from
 * Audio223766_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors player state into the controls.
 * Whichever of onServiceConnected or refreshList first holds both a playlist and a bound service
 * consumes the autoplay request. Set-as actions cross permission round trips through pendingType
 * and pendingIndex, and track info is fetched behind dialog 3 and shown in dialog 2.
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

public class Audio223766 extends MivorioActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of the activity; isParentReachable asks it, with the
     * argument "material", whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Label id for AppLabels, -1 until onCreate looks it up. The share actions pass it to
     * AppLabels.getLabel to build a fallback message when no track can be described.
     */
    int appColor;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private PlaylistLoader queuedTask;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources call for expansion through the playlist manager. In that case
     * the playlist is loaded or expanded asynchronously, saved in onStop and reloaded in
     * onRestart, instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is given, track 0 is started once both a playlist and
     * the bound service exist; onCreate resets it to false and both autoplay paths clear it after
     * use.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh progress should run while the refresh menu item does not exist yet.
     * onCreateOptionsMenu starts the progress once the item is found, and the value is saved
     * across recreation under "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable,
     * and it is restored from the bundle after recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Set-as type (1 ringtone, 2 notification, 3 alarm) and playlist index that wait for a
     * permission or settings result. -1 in both means nothing is pending; the result handlers and
     * the dialog cancel paths reset them to -1.
     */
    private int pendingType;
    private int pendingIndex;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over autoPlayPending and is consumed once, by onServiceConnected or by
     * refreshList.
     */
    private int autoPlayTrack;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether the service's text may
     * replace the title.
     */
    private String statusText;
    private PlayerType podcastType;
    private MenuItem refreshItem;
    /**
     * A single Toast reused by showToast, so repeated messages update the same toast instead of
     * each creating a new one.
     */
    private Toast toast;
    /**
     * Gates for the context menu entries; each flag is checked both when the menu is built and
     * again when its entry is chosen.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Whether the share action stays in the options menu, where it is shown as an always-visible
     * icon.
     */
    private boolean shareVisible;
    /**
     * Tints for the primary controls and for the shuffle and repeat indicators. Both start at the
     * same constant and are replaced by applyThemeColors in onCreate and again when a toolbar
     * swatch arrives.
     */
    private int colorLight;
    private int colorDark;
    private int toolbarColor;

    /**
     * playerBound becomes true on connection. bindRequested is set as soon as bindService is
     * called, so onStart does not issue a second bind before the connection arrives, and onStop
     * unbinds when either flag is set.
     */
    private boolean playerBound;
    private boolean bindRequested;
    /**
     * The bound player; null until onServiceConnected and again after onDestroy, so callers check
     * it before use.
     */
    private AudioService audioService;
    private android.content.ServiceConnection playerConnection;
    /**
     * Bound cache service, null while unbound; download and delete actions then fall back to
     * sending intents that start AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // Set while a bind to the cache service is requested, so onStop unbinds even before it connects.
    private boolean cacheBinding;
    private android.content.ServiceConnection cacheConnection;
    private Audio223766.AudioServiceReceiver audioServiceReceiver;
    private Audio223766.SetRingtoneReceiver setRingtoneReceiver;
    private Audio223766.PlaylistManagerReceiver playlistManagerReceiver;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched behind dialog 3. It is saved as "GettingTrackInfo"
     * and restored in onCreate, where a restored item also counts as showing track info.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it; showTrackInfo clears it once a result arrives.
     */
    MetadataTask infoTask;
    /**
     * URI of a live stream whose last metadata fetch returned nothing. isNewHtml compares against
     * it so the same stream is not fetched again, and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Which visibility the next blinker tick applies to the current time view.
     */
    private boolean blinkVisible;
    private Blinker blinker;
    /**
     * Created in the constructor, so it posts to the thread that creates the activity;
     * showTrackInfo uses it to move metadata results onto that thread before touching dialogs.
     */
    private final Handler handler;
    private Runnable progressUpdater;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation;

    private Audio223766.CacheSyncTask cacheSyncTask;

    /**
     * Sets the sentinels the rest of the class tests against, -1 for appColor, pendingType,
     * pendingIndex, rotation and autoPlayTrack, and builds the two service connections, the pause
     * blinker and the one-second progress updater.
     */
    public Audio223766() {
        super();
        this.appColor = -1;
        this.pendingType = -1;
        this.pendingIndex = -1;
        this.podcastType = PlayerType.STREAM;
        this.toast = null;
        this.colorLight = -536870913;
        this.colorDark = -536870913;
        this.playerBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the running service, which is read through
                // serviceReference and cast to AudioService.
                Audio223766.this.audioService = AudioService.class.cast(ServiceBinder.class.cast(iBinder).serviceReference.get());
                Audio223766.this.playerBound = true;
                // Controls are refreshed first, against whatever playlist the service already
                // holds, before the playlists are reconciled below.
                Audio223766.this.refreshControls();
                // If the service is already paused on this playlist, the time display starts
                // blinking, just as AudioServiceReceiver does on a Paused broadcast.
                if (Audio223766.this.audioService != null && Audio223766.this.isPlayingThisPlaylist() && Audio223766.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Audio223766.this.blinker != null) {
                        Audio223766.this.blinker.start();
                    }
                }
                // Reconciliation needs both sides. Without a local playlist, for example while the
                // manager is still loading it, the service keeps its own and the PLAYLIST_LOADED
                // handler hands the new one over later.
                if (Audio223766.this.playlist != null && Audio223766.this.audioService != null) {
                    Playlist playlist = Audio223766.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds a non-empty copy of the same playlist,
                        // the activity adopts the service's instance so both share one current
                        // index and player state. A different non-empty playlist in the service is
                        // left untouched.
                        if (Audio223766.this.playlist.isSamePlaylist(playlist)) {
                            Audio223766.this.playlist = playlist;
                            // Resetting retryCount and turning off auto-start here means binding
                            // alone never begins playback. Only the autoplay step below starts a
                            // track.
                            Audio223766.this.audioService.retryCount = 0;
                            Audio223766.this.audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio223766.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is replaced by the activity's, with
                        // auto-start off so no track begins by itself.
                        Audio223766.this.audioService.setPlaylist(Audio223766.this.playlist);
                        Audio223766.this.audioService.retryCount = 0;
                        Audio223766.this.audioService.setAutoStart(false);
                    }
                    // An explicit track index wins over the pending flag, and both are cleared so
                    // refreshList will not start the same request again. Unlike refreshList, this
                    // path starts the track without checking whether the service is already
                    // playing.
                    if (Audio223766.this.autoPlayTrack >= 0) {
                        Audio223766.this.playTrack(Audio223766.this.autoPlayTrack);
                        Audio223766.this.autoPlayTrack = -1;
                        Audio223766.this.autoPlayPending = false;
                    } else if (Audio223766.this.autoPlayPending) {
                        Audio223766.this.playTrack(0);
                        Audio223766.this.autoPlayPending = false;
                    }
                }
                // Indicators are set from the stored preferences, which getShuffleMode and
                // getRepeatMode read before either playlist's own modes.
                Audio223766.this.updateShuffleIndicator(Audio223766.this.getShuffleMode());
                Audio223766.this.updateRepeatIndicator(Audio223766.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                Audio223766.this.playerBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Same binder pattern as the player connection: the cache service instance is read
                // from the binder's reference.
                Audio223766.this.audioCacheService = AudioCacheService.class.cast(ServiceBinder.class.cast(iBinder).serviceReference.get());
                Audio223766.this.cacheBound = true;
                // Both cache file names are set before the sync task starts, because the task
                // reads cache entries through this service from a worker thread.
                Audio223766.this.audioCacheService.selectCacheFile("audio_cache.dat");
                Audio223766.this.audioCacheService.mergeAndDelete("Audio223766_cache.dat");
                // With the cache files chosen, one pass brings the cache states in line with the
                // files and with playback; onStop cancels it.
                Audio223766.this.cacheSyncTask = new CacheSyncTask();
                Audio223766.this.cacheSyncTask.activity = Audio223766.this;
                Audio223766.this.cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // queuedTask is dropped too; audioCacheService stays set until onStop clears it.
                Audio223766.this.cacheBound = false;
                Audio223766.this.queuedTask = null;
            }
        };
        // Toggles the current time display while playback is paused
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // blinkVisible is applied and then flipped, so successive ticks alternate between
                // visible and invisible while the blinker runs.
                if (Audio223766.this.currentTimeView != null) {
                    Audio223766.this.currentTimeView.setVisibility(Audio223766.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio223766.this.blinkVisible = !Audio223766.this.blinkVisible;
                }
            }
        });
        // Reads the player position once per second while the service reports playing. After a
        // pause or stop the next run does not repost itself, so the loop ends on its own, and
        // refreshControls restarts it when playback resumes.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio223766.this.audioService != null && Audio223766.this.seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String on;
                    // A position of -1 means the player has none yet and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        on = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        on = "0:00";
                    }
                    setCurrentTimeText(on);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio223766.this.progressUpdater, 1000L);
                        return;
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a playlist item. With a title, any present artist, album and year
     * follow in parentheses, separated by commas; a remote item also gets its uri after a space.
     * Without a title the uri alone is used. The result is formatted into the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
                // 1999)"; with none of the three the title stays "Song" and no parentheses are
                // added.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                string = title;
                // For a remote item the uri is appended, so "Song (Live)" becomes "Song (Live) "
                // followed by the uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    string = title + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        string = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, string);
    }

    /**
     * type is the set-as type (1 ringtone, 2 notification, 3 alarm) and position the playlist index. Both
     * are stored first, so they survive the asynchronous permission flow.
     */
    private void requestSetAs(int type, int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        // The storage permission is checked first; when it is already granted, the set-as action
        // runs at once in the switch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, a confirm dialog comes first and
            // only its OK button goes on to ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is the button pressed; the default case falls into the negative
                        // case, so anything but OK clears the pending request.
                        switch (which) {
                            default: {
                                Audio223766.this.pendingType = -1;
                                Audio223766.this.pendingIndex = -1;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio223766.this.pendingType = -1;
                                Audio223766.this.pendingIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pendingType value at click time (1 to
                                // 3), which onRequestPermissionsResult maps back to a ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio223766.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio223766.this.pendingType = -1;
                        Audio223766.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested directly, again with the type as
            // request code. pendingType and pendingIndex stay set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Types 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getSetAsLabel accepts. Any
        // other type does nothing but clear the pending state.
        switch (type) {
            case 1: {
                this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Reached after the set-as call or for an unknown type; either way the request is finished
        // here.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds of a saved playlist that may be reused. 0 forces a
     * fresh load.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager service answers with a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
        // broadcast; PlaylistManagerReceiver turns PLAYLIST_NOT_LOADED into an expandPlaylist
        // call.
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.action.LOAD", null, this, Audio223766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223766_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows a metadata result for audioItem. infoTask and pendingItem are cleared at once, and the
     * dialog work is posted to handler so it runs on the activity's thread whichever thread the
     * listener calls from. The progress dialog is removed, the info fields are filled and dialog 2
     * is shown; its views are filled from those fields in onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio223766.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by identity as the no-data marker, and null
                    // is treated the same way.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        String trackTitle = audioItem.title;
                        if (info.getSongTitle().length() > 0) {
                            // Example with "\n" as separator: title "Radio" and song title "Tune"
                            // give "Radio\n\nTune"; an empty song title leaves just "Radio".
                            trackTitle = trackTitle + separator + separator + info.getSongTitle();
                        }
                        Audio223766.this.trackInfoTitle = trackTitle;
                        // Five lines of stream data: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        String shoutcastText = Audio223766.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio223766.this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }) + separator + Audio223766.this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }) + separator + Audio223766.this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }) + separator + Audio223766.this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate });
                        Audio223766.this.trackInfoShoutcast = shoutcastText;
                    } else {
                        Audio223766.this.trackInfoTitle = audioItem.title;
                        Audio223766.this.trackInfoShoutcast = "";
                    }
                    // These three are cleared in both branches, so the artist, album and year
                    // sections of dialog 2 are hidden for every result shown here.
                    Audio223766.this.trackInfoArtist = "";
                    Audio223766.this.trackInfoAlbum = "";
                    Audio223766.this.trackInfoYear = "";
                    Audio223766.this.trackInfoDescription = audioItem.description;
                    Audio223766.this.trackInfoScrollY = 0;
                    Audio223766.this.showingTrackInfo = true;
                    Audio223766.this.showDialog(2);
                    // A live stream that produced no data is remembered, so the next request for
                    // the same uri shows empty info without another network fetch.
                    if (audioItem.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
                        Audio223766.this.lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode use the shuffle icon with colorDark; SHUFFLE keeps the current
     * drawable and uses colorLight, so the lit indicator marks shuffle on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.colorDark;
                    break;
                }
                case SHUFFLE: {
                    color = this.colorLight;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            // The activity playlist is reordered at once and the adapter is given it again so the
            // list shows the new order.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(this.playlist);
            }
        }
        final Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when its order differs from the activity's,
            // or when the activity has no playlist; one that already has the activity's order is
            // left as is, so both keep one order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE with commit, a synchronous write; getShuffleMode
        // reads this value first, so it outlives both playlists and later playlist loads.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // The options menu passes null and so changes the mode silently; the indicator button
        // passes a message that is toasted.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and any other mode use the plain repeat icon with colorDark. ONE_TRACK switches to the
     * repeat-one icon, and both ONE_TRACK and ALL_TRACKS end with colorLight from the
     * setColorFilter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.colorDark;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.colorLight;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.colorLight;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator and stores
     * it under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener receives OK and Cancel and tells them apart by its which argument; a back
     * press or outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is offered only when the service is playing this activity's playlist; while
        // another playlist plays, play is shown. Each button is looked up once and then cached in
        // its field.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri, so a live item without a uri gets empty info without a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues from there; Cancel, back
     * or any other button clears the request.
     */
    private void requestWriteSettings(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio223766.this.pendingType = -1;
                        Audio223766.this.pendingIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio223766.this.pendingType = -1;
                        Audio223766.this.pendingIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio223766.this.pendingType = -1;
                Audio223766.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
     * the service holds an unrelated playlist, nothing changes. Otherwise the current index is
     * carried over, the player state copied and the service given the new playlist.
     */
    private void applyLoadedPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers have just assigned the new playlist to this.playlist, so this asks
                // whether the service already holds an equal playlist; then no index search is
                // made and only the state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Example: index 3 no longer matches, the current item sits at
                    // position 5 of the new list, indexOf finds 5 and the new playlist's index
                    // becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // When neither the item nor its uri is found, the index stays -1 and the new
                    // playlist keeps its own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's state so the list and controls show the
                // right play state.
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist yet; retryCount is reset along with
            // the handover.
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text is ignored; the single toast is created on first use and its text
     * replaced on later calls.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(Audio223766.this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color == -1 means to derive the colour from the toolbar theme. With no toolbar theme, colorLight
     * keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.colorLight = color;
            }
        }
        else {
            this.colorLight = color;
        }
        // colorDark starts equal to colorLight and becomes the toolbar theme's secondary shade of
        // it when such a theme exists.
        this.colorDark = this.colorLight;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.colorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.colorLight);
        }
        // The transport buttons and time and title texts take colorLight; the shuffle and repeat
        // indicators take colorDark until their own update methods recolor them.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.colorLight);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.colorLight);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.colorLight, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.colorDark, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.colorLight);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid index exist,
     * that the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a long toast. The work itself is left to SetRingtoneService, which receives
     * the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            final AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the requested sound type from getSetAsLabel.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSetAsLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds are allowed on any
                    // device.
                    if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSetAsLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to currentIndex, then asks the service to play it. The item is fetched
     * through the adapter, so without an adapter or item the method returns after the index has
     * already moved. The service gets the playlist before the PLAY intent carrying TRACK_INDEX is
     * sent.
     */
    private void playTrack(int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = ((playlistAdapter != null) ? playlistAdapter.getItem(currentIndex) : null);
        if (audioItem == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing titleView makes refreshControls replace the title with the service's
            // now-playing text.
            this.titleView = null;
            // If the service is not bound yet, the same intent is used to bind; onServiceConnected
            // then refreshes the controls.
            if (!this.playerBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSetAsLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is stored before the view lookup, so it is kept and saved in the bundle even when
     * the title view is absent.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell playlist
     * with path, load mode, the stored modes and the class name as id is registered as the
     * manager's current playlist first, then the EXPAND request goes out with the array ids and a
     * request to save to the JSON file afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio223766_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio223766/playlist_703262_679836_223766";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio223766_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223766_track_files);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223766_track_titles);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223766_track_descriptions);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223766_track_types);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223766_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh progress runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        this.startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row and then handles a pending
     * autoplay. The adapter is created once and afterwards only given the new playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio223766));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is written by savePosition into the activity's own preferences, not into the
        // shared file that holds the modes.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a bound service the autoplay request is left for
        // onServiceConnected.
        if (this.playlist == null || this.audioService == null) {}
        else {
            boolean shouldPlay = true;
            // Autoplay only runs when the service is stopped, or is paused on some other playlist.
            // A playing or preparing service, or one paused on this same playlist, is left alone, and
            // the request is still consumed.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (!this.audioService.isPaused()) {
                        shouldPlay = false;
                    }
                    else if (samePlaylist) {
                        shouldPlay = false;
                    }
                }
                if (shouldPlay) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing requested, returns before autoPlayPending is touched.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (!this.audioService.isStopped()) {
                    if (!this.audioService.isPaused() || samePlaylist) {
                        shouldPlay = false;
                    }
                }
                if (shouldPlay) {
                    this.playTrack(0);
                }
            }
            // Both branches consume the request here, whether or not playback was started.
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode first, default OFF. The playlist and service fallbacks apply only if
     * no preferences object is returned. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default and the same
     * valueOf behavior on unknown names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshList, plus the playlist's player state and
     * current track, in the activity's preferences.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; row 0 is stored
            // instead.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether playing, paused or stopped;
     * seek, previous and next go through the service only then, and player broadcasts are ignored
     * otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view expands now and progressRunning becomes false;
     * without it progressRunning becomes true and onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void startRefreshProgress() {
        boolean deferred = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            deferred = false;
        }
        this.progressRunning = deferred;
    }

    /**
     * Collapses the action view if present and clears any start deferred by startRefreshProgress.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressRunning = false;
    }

    /**
     * Rebuilds the control area from the service. The seek bar is looked up again on each call
     * because onStop drops it. When the service holds this playlist, range, times, title and
     * buttons follow the player; otherwise everything resets to 0:00 and no_track, blinking stops
     * and the list redraws.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // title still shows no_track, so a newer broadcast title is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    final String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progressUpdater loop only while the player is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only on this playlist. Programmatic
                        // setProgress calls arrive with fromUser false and are ignored.
                        if (fromUser && Audio223766.this.audioService != null) {
                            if (Audio223766.this.isPlayingThisPlaylist()) {
                                Audio223766.this.audioService.seekTo(progress);
                            }
                            Audio223766.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Disabled so the user cannot seek while the service holds another playlist or
                // none.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity playlist as the manager's current playlist, then asks the manager to
     * save it to the JSON file; the PLAYLIST_SAVED answer needs no action in the receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.action.SAVE", null, this, Audio223766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223766_playlist.json");
        Audio223766_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops blinking and forces the time visible, so a blink stopped mid-cycle does not leave it
     * hidden. Nothing happens before the time view has been found.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Context entries use the group id for the action and the item id for the playlist
        // position, which onContextItemSelected decodes. Group 6, track info, is offered only when
        // the item exists.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in setAsRingtone.
                if (this.ringtoneEnabled && this.isPhone()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio223766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio223766.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, requestSetAs runs again and may still ask for storage permission;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestSetAs(this.pendingType, this.pendingIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and sends PLAY with the
     * playlist's current index, or 0 without a playlist; pause and stop send the matching actions.
     * Without a bound service these three buttons do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int intExtra;
                    if (this.playlist != null) {
                        intExtra = this.playlist.getCurrentIndex();
                    }
                    else {
                        intExtra = 0;
                    }
                    intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", intExtra);
                    intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else {
                // Previous and next go through the service when it holds this playlist. Otherwise
                // only the local index moves and the list redraws, without starting playback.
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the
                    // new state.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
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
            }
        }
    }

    /**
     * Dispatches context entries by group id, with the item id as playlist position; an item id of
     * -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                outer:
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }
                    // Shares a text describing the item, or listening_to with the app label when
                    // the description is empty.
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    final String describeItem = this.describeItem(item);
                                    String text = describeItem;
                                    if (describeItem.length() == 0) {
                                        text = this.getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.appColor) });
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Groups 11 to 19 act on downloads and playback of single items; any other
                    // group goes to the superclass.
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Download and play: a PLAY PendingIntent for AudioService
                                        // is built carrying the track index, playlist id, manager
                                        // prefix, title and a second PendingIntent that reloads
                                        // the playlist from the JSON file, and it is handed to the
                                        // cache service with the download request.
                                        final int next = IdGenerator.next();
                                        final Playlist playlist = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX", Audio223766_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio223766_PlaylistManager.createLoadIntent(this, "Audio223766_playlist.json");
                                        // Each PendingIntent gets a fresh IdGenerator request
                                        // code, since PendingIntents with equal intents and
                                        // request codes would otherwise resolve to one shared
                                        // instance.
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, next, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes out as a DOWNLOAD intent with
                                            // AUTOPLAY true and the PendingIntent attached.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.downloadAudio(item.uri, false, true, service);
                                                break;
                                            }
                                            final Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // Without a PendingIntent the track could not be started
                                        // from the download, so the user is told.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Missing, non-downloadable or live items end the selection as
                                // handled without action.
                                break outer;
                            }
                            // Download only, through the bound service or a DOWNLOAD intent with
                            // AUTOPLAY false.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(item.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            // Both groups play the item at once through playTrack.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause, like stop below, acts only on the service's current track of
                            // this playlist, with auto-start off.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoStart(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }
                            // Restart from the beginning. The service's current track is sought to
                            // 0 and its stored progress reset; for any other item only the stored
                            // progress is reset, which needs the bound cache service. The list
                            // redraws after a reset.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    boolean reset = false;
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.retryCount = 0;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                        }
                                        reset = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(item.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        // Reached after a started download-and-play request or a play request.
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                // Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog
                // starts the fetch for it.
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            // Selections that leave the switch, including disabled entries and failed lookups,
            // report true.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the controls, the list and restored state, then obtains the playlist. Expandable
     * playlists are requested from the manager and arrive by broadcast; others are built here at
     * once. Autoplay comes from the "AutoPlayTrack" extra and runs once both a playlist and a
     * bound service exist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio223766_activity_title);
        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // recyclerView is used without null checks in other methods, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appColor == -1) {
            this.appColor = AppLabels.getLabelId(this);
        }
        boolean showingTrackInfo = false;
        // Track-info dialog state, the title and the refresh flags are restored; a pending
        // track-info item also counts as showing.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, the track resources decide between an
        // asynchronous load and a direct build.
        if (!Audio223766_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223766_track_types, R.array.Audio223766_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                // A maximum age of 0 while track info is showing or pending forces a fresh load;
                // otherwise a saved playlist up to 86,400,000 ms old, 24 × 60 × 60 × 1000 or one
                // day, may be reused.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed playlist is built from the four resource arrays with the stored modes,
                // and refreshList binds it immediately.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio223766/playlist_703262_679836_223766";
                final Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this, R.array.Audio223766_track_files, R.array.Audio223766_track_titles, R.array.Audio223766_track_descriptions, R.array.Audio223766_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy the result arrives by broadcast. On a fresh start the
            // flags are recomputed; after recreation the restored ones are kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223766_track_types, R.array.Audio223766_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion already under way shows its progress.
            if (Audio223766_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Colors are derived from the toolbar theme now; onToolbarSwatchReady reapplies them when
        // a swatch arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and is filled in onPrepareDialog; dialog 3 is the indeterminate
     * progress shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear the showingTrackInfo field, so the dialog is no
                    // longer refilled or saved as showing.
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                // creates it anew and onPrepareDialog starts a new fetch. Nothing happens if no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio223766.this.infoTask != null) {
                            Audio223766.this.infoTask.cancel(true);
                            Audio223766.this.infoTask = null;
                            Audio223766.this.pendingItem = null;
                            Audio223766.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * The share item becomes an always-shown icon when enabled. The refresh item is kept only when
     * refreshNeeded is set, and a progress start deferred by startRefreshProgress is carried out
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding already happened
     * in onStop.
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll row is saved before expansion so refreshList can restore it when the new
            // playlist arrives.
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // The share text prefers the service's now-playing text, plus the uri for a remote
            // item; without a prepared service it describes the playlist's current item, and an
            // empty result becomes listening_to with the app label.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeItem(this.playlist.getCurrentItem());
                }
                final String text = message.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.appColor) }) : message;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the shuffle items are also passed to the superclass.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop reports handled even when no service is bound.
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
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll row, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 3 starts the metadata fetch for pendingItem; for dialog 2 fills the track-info
     * view from the stored fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams use a Downloader unless the uri already gave no data, in which
                    // case empty info is shown directly.
                    if (item.type.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            final MetadataListener liveListener = new MetadataListener() {
                                @Override
                                public final void onTrackInfo(final TrackInfo2 info) {
                                    Audio223766.this.showTrackInfo(item, info);
                                }
                            };
                            final Downloader downloader = new Downloader(liveListener);
                            this.infoTask = downloader;
                            downloader.execute(new String[] { item.uri });
                            return;
                        }
                        this.showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    this.pendingItem = item;
                    final MetadataListener listener = new MetadataListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo2 info) {
                            Audio223766.this.showTrackInfo(item, info);
                        }
                    };
                    // Asset tracks are read from the APK. The playlist folder is prefixed when it
                    // is set: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.infoTask = assetTask;
                        try {
                            final String url = item.uri;
                            final String folder = this.playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the info dialog still appears, with
                            // the title and description only.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio223766.this.showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item has its metadata read from its uri.
                    final UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                    this.infoTask = urlTask;
                    urlTask.execute(new String[] { item.uri });
                    return;
                }
                // With no pending item the progress dialog is removed on a later message loop
                // pass, so it does not stay open with nothing to wait for.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio223766.this.removeDialog(3);
                        }
                    });
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each section's heading, divider and text are shown only when its text is non-empty;
            // the title falls back to track_has_no_title.
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied through post, so it runs after the view
                    // has been laid out.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, Audio223766.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu2.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestSetAs and match the set-as types; a grant runs
     * setAsRingtone with the stored index. The pending request is cleared in every case, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED expands again, SAVED reloads
     * with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio223766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info dialog state, title text and refresh flags under the keys onCreate reads
     * back; the two sides must use the same keys, such as "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view only while dialog 2 is showing; otherwise the
        // last stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services unless already bound or binding, registers the three local receivers,
     * then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        this.podcastType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind between this call and the connection.
        if (!this.playerBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the music service; cacheConnection keeps its instance.
        if (!this.cacheBound && !this.cacheBinding) {
            // The result of bindService is kept, so a failed bind is not counted as pending and is
            // not unbound in onStop.
            this.cacheBinding = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Controls reflect the service at once if it is still bound; otherwise onServiceConnected
        // refreshes them.
        this.refreshControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already in progress, cancels
     * the cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio223766_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still waiting for its connection.
        if (this.playerBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped; refreshControls and setTrackTitle look them up again.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh item's progress view and clears any deferred start.
        this.stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' background alone; a foreground of -1 makes
     * applyThemeColors derive the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarBackground, final int toolbarForeground) {
        if (toolbarBackground != -1) {
            this.toolbarColor = toolbarBackground;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(toolbarForeground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Applies results from the playlist manager to the list, the indicators and the bound service.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Whether the service should receive the new playlist is decided before playlist
                // is replaced: only when a service is bound and it holds no playlist or the same
                // playlist as the activity's previous one.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes from preferences override whatever the loaded file contains.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio223766_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist keeps the service's current track; refreshList then
                    // rebinds the list and may start a pending autoplay.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back to the
                    // JSON file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without saving, since the expand request
                // already asked for a save, and ending the refresh progress.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio223766_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if (!"com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev679836.app703262.Audio223766.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
                    if (stringExtra == null) {
                        return;
                    }
                    // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has a visible
                    // effect, ending the refresh progress. A missing extra is ignored.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls of this screen.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so they cannot change this screen's
            // controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                // The STATE extra names an AudioService.PlayerState. Preparing shows the new title
                // and the pause button and resets the time to 0:00.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the time and shows play; a real title is blanked, while
                    // no_track stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing calls refreshControls, which sets the seek range and restarts the
                    // one-second updater.
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused starts the blinking time; the other states call stopBlink to end it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list redraws after every state broadcast so rows can show the player's
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
                // Sets the seek bar and time from the SEEK_POSITION extra, 0 when missing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text while stopped blanks a shown
                // title, matching the Stopped case above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of the playlist's items with the files on disk, the storage and
     * download settings and the player's state. It starts once the cache service connects and is
     * cancelled in onStop; the loops stop early when cancelled, and the result tells whether any
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set before execute; doInBackground reads playlist and both services through it.
         */
        Audio223766 activity;
        // The cache service captured when the task starts, so the worker keeps one reference.
        AudioCacheService cacheService;

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Runs on a worker thread and reads the activity's fields directly. activity must be
            // assigned before execute, because the reads at the start dereference it.
            final Playlist currentPlaylist = activity.playlist;
            cacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (currentPlaylist != null && cacheService != null) {
                // cachingOn tells whether storage is available and downloadsOn whether downloads
                // are allowed now.
                boolean cachingOn = NetworkState.isStorageAvailable();
                boolean downloadsOn = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // The downloaded flag is cleared when storage is off or the file
                                // is gone; an entry in DOWNLOADED state without the flag gets the
                                // flag back if its file exists, or drops to NONE. Example: a
                                // flagged file deleted from disk is unflagged on the next pass.
                                if (cacheItem.downloaded) {
                                    if (!(cachingOn && isCachedFile(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingOn && isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Schedule download, if allowed
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when downloads are allowed and
                                // the item is a downloadable, non-live file. A PLAYING or
                                // STREAMING entry that is not the player's current track becomes
                                // STOPPED.
                                if (downloadsOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Fix paused/playing/streaming status of the current track
                            if (samePlaylist && currentTrack) {
                                CacheItem.CacheState status;
                                // The current track's entry takes the player's state: STREAMING or
                                // PLAYING while playing, PAUSED when paused; otherwise it is left
                                // unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Update file status only
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                // Same file checks as the branch above; entries that need no
                                // change continue before changed is set.
                                if (cacheItem.downloaded) {
                                    if (cachingOn && isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingOn && isCachedFile(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or state write.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * True only for a non-empty file name whose file exists at the cache service's path.
         */
        private boolean isCachedFile(final String fileName) {
            return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after the work; the list redraws only when something changed and
         * the task was not cancelled.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
