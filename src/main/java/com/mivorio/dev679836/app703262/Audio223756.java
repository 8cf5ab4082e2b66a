/*
 * Activity that shows one fixed playlist of audio tracks, controls playback through a bound
 * AudioService and keeps per-track download state in a bound AudioCacheService. A track can also
 * be set as ringtone, notification or alarm sound, shared, or shown in a metadata dialog. onCreate
 * builds the playlist straight from resource arrays, or asks Audio223756_PlaylistManager to load
 * or expand it; the result returns as a local broadcast and is read through the manager's static
 * last-playlist slot. onStart binds both services and registers three local receivers, and onStop
 * saves the playlist, unbinds the services and unregisters the receivers. The player UI is
 * refreshed by direct queries in refreshPlayerUi, by a one-second progress ticker and by service
 * broadcasts, which are ignored unless the service holds this activity's playlist. Shuffle and
 * repeat modes are read from a named preference file on every query.
 */
package com.mivorio.dev679836.app703262;

import android.Manifest;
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

public class Audio223756 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed-dialog API. showDialog(DIALOG_BUSY) starts the metadata fetch in
     * onPrepareDialog, and showTrackInfo later removes the busy dialog and shows
     * DIALOG_TRACK_INFO, whose content comes from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    // Context menu group ids
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Values 1 to 3 equal the literal request codes that onContextItemSelected passes to
     * setRingtoneWithPermission, which uses them as permission request codes.
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track-info
     * groups, but onContextItemSelected also handles the download, playback and progress ids.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_DOWNLOADED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    private static boolean debugEnabled = true;
    /**
     * A single static helper shared by every instance. isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

    /**
     * -1 means unset. onCreate fills it from AppLabels.getLabelId, and the two share paths pass it
     * back to AppLabels.getLabel to build the fallback text when a track gives no description.
     */
    int accentColor;
    /**
     * pendingRequestCode and pendingRingtoneType carry one ringtone request across the permission
     * dialog, the system settings screen and the permission callback, with -1 in both meaning
     * none. pendingRingtoneType holds the track position from the context menu, not a
     * RingtoneManager type.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    private PlayerType playerType;
    private Toast toast;
    private int toolbarColor;
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInOptions;
    /**
     * Flipped on every blinker tick. It decides whether the next tick shows or hides the
     * current-time label, so the label blinks while the player is paused.
     */
    private boolean blinkVisible;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a new title may
     * overwrite the current one.
     */
    private String statusText;
    private final Handler handler;
    private Playlist playlist;
    private PlaylistLoader pendingLoader;
    private int rotation;
    /**
     * True when the track resource arrays need expansion by the playlist manager. It selects
     * manager loading in onCreate, saving in onStop, reloading in onRestart and the refresh menu
     * item.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra. Whichever runs first with both a
     * playlist and a service, the service connection or refreshPlaylistView, plays it and resets
     * it to -1. autoPlayPending instead plays track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * Set by cacheConnection and never cleared. Context actions that find it null send an intent
     * to AudioCacheService instead, except cancel download and reset progress, which need the
     * bound instance.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Toggles the current-time label through its runnable. It is started whenever the service is
     * paused on this playlist and stopped by stopBlink, which also makes the label visible again.
     */
    private Blinker blinkHelper;
    /**
     * Self-reposting progress update. It is started by refreshPlayerUi and reposts itself only
     * while the service reports isPlaying, so it ends on its own after a pause or stop.
     */
    private Runnable progressTicker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private boolean retainingInstance;
    /**
     * The showingTrackInfo flag and the trackInfo strings hold the content of the track info
     * dialog. They are saved and restored in instance state so that onPrepareDialog can refill a
     * dialog that is shown again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose metadata fetch returned null or TrackInfo2.empty().
     * onPrepareDialog then shows empty info for that URI at once instead of fetching again.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_BUSY), read in
     * onPrepareDialog and cleared by showTrackInfo or a cancel. It is saved as a parcelable, and
     * onCreate then loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. The busy dialog's cancel listener and onDestroy call cancel(true) on it,
     * and showTrackInfo drops it.
     */
    MetadataTask metadataTask;
    private MenuItem refreshItem;
    /**
     * refreshSpinning records a spinner request made before the options menu exists, and
     * onCreateOptionsMenu applies it. refreshNeeded keeps the refresh item in the menu. Both
     * survive recreation through instance state.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * Local broadcasts stay within the app process. It is created in onCreate and used by onStart
     * and onStop to register and unregister the three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background check of cache records, started on each cache connection and cancelled in onStop
     * or by the next connection.
     */
    private Audio223756.CacheSyncTask syncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets field defaults and builds the service connections, the blinker and the ticker. No view
     * is touched here, because the layout is set only later in onCreate.
     */
    public Audio223756() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInOptions = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the player binding completes. It stores the service, refreshes the controls,
        // resumes blinking if the service is paused on this playlist, then reconciles the two
        // playlists and runs any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The instance comes from the binder's serviceReference. The null checks below
                // keep the rest of the callback from using a service that was not obtained.
                Audio223756.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audio223756.this.serviceBound = true;
                Audio223756.this.refreshPlayerUi();
                if ((Audio223756.this.audioService != null) && (Audio223756.this.isCurrentPlaylistPlaying()) && (Audio223756.this.audioService.getState() == AudioService.PlayerState.Paused)) {
                    if (Audio223756.this.blinkHelper != null) {
                        Audio223756.this.blinkHelper.start();
                    }
                }
                // An empty service gets this playlist without auto-start. If the service already
                // holds the same playlist, its instance is adopted so that the current index and
                // state match what is playing, and the adapter is pointed at it. A different
                // playlist in the service is left untouched.
                if ((Audio223756.this.playlist != null) && (Audio223756.this.audioService != null)) {
                    Playlist playlist = Audio223756.this.audioService.getPlaylist();
                    if ((playlist == null) || (playlist.size() == 0)) {
                        Audio223756.this.audioService.setPlaylist(Audio223756.this.playlist);
                        Audio223756.this.audioService.retryCount = 0;
                        Audio223756.this.audioService.setAutoStart(false);
                    } else if (Audio223756.this.playlist.isSamePlaylist(playlist)) {
                        Audio223756.this.playlist = playlist;
                        Audio223756.this.audioService.retryCount = 0;
                        Audio223756.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio223756.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track wins over autoPlayPending. Both are cleared after playing
                    // so that a later reconnect does not start playback again.
                    if (Audio223756.this.autoPlayTrack >= 0) {
                        Audio223756.this.playTrack(Audio223756.this.autoPlayTrack);
                        Audio223756.this.autoPlayTrack = -1;
                        Audio223756.this.autoPlayPending = false;
                    } else if (Audio223756.this.autoPlayPending) {
                        Audio223756.this.playTrack(0);
                        Audio223756.this.autoPlayPending = false;
                    }
                }
                // The indicators are redrawn from the persisted modes, because the service may
                // have just supplied a different playlist instance.
                Audio223756.this.updateShuffleIndicator(Audio223756.this.getShuffleMode());
                Audio223756.this.updateRepeatIndicator(Audio223756.this.getRepeatMode());
            }

            // Only the bound flag is cleared. audioService keeps its reference, so the later null
            // checks still pass until onDestroy clears it.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio223756.this.serviceBound = false;
            }
        };
        // Each tick sets the label from blinkVisible and then inverts it, so the label alternates
        // between visible and invisible while the blinker runs. Nothing happens until the time
        // view has been looked up.
        this.blinkHelper = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio223756.this.timeCurrentView != null) {
                    if (Audio223756.this.blinkVisible) {
                        Audio223756.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Audio223756.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Audio223756.this.blinkVisible = !Audio223756.this.blinkVisible;
                }
            }
        });
        // Reads the position from the service each second. After a stop or pause the repost
        // condition fails and the chain ends, and refreshPlayerUi starts it again on play.
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                if (Audio223756.this.audioService != null) {
                    if (Audio223756.this.seekBar != null) {
                        int position = Audio223756.this.audioService.getCurrentPosition();
                        String text;
                        // -1 is the service's "no position" value. The label then shows 0:00
                        // instead of a formatted time.
                        if (position != -1) {
                            Audio223756.this.seekBar.setProgress(position);
                            text = TimeFormatter.format(position);
                        } else {
                            Audio223756.this.seekBar.setProgress(position);
                            text = "0:00";
                        }
                        Audio223756.this.setTimeCurrent(text);

                        if (Audio223756.this.audioService.isPlaying()) {
                            Audio223756.this.seekBar.postDelayed(Audio223756.this.progressTicker, 1000L);
                        }
                    }
                }
            }
        };
        // Runs when the cache binding completes. It selects the cache file, merges the
        // activity-named file into it, then starts a CacheSyncTask.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio223756.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audio223756.this.cacheBound = true;

                // The shared cache file is selected first, then the records from the
                // activity-named file are passed to mergeAndDelete.
                Audio223756.this.cacheService.selectCacheFile("audio_cache.dat");
                Audio223756.this.cacheService.mergeAndDelete("Audio223756_cache.dat");
                // With the cache files chosen, the cache records are checked against the files on
                // disk and the player state. A check still running from an earlier connection is
                // cancelled first; onStop cancels this one.
                if (Audio223756.this.syncTask != null) {
                    Audio223756.this.syncTask.cancel(true);
                }
                Audio223756.this.syncTask = new CacheSyncTask();
                // The task reads the playlist and both service references from this activity on a
                // pool thread, so the activity reference must be set before executeOnExecutor.
                Audio223756.this.syncTask.activity = Audio223756.this;
                Audio223756.this.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // cacheBinding is left as is, so onStop still unbinds. pendingLoader is dropped
                // together with the connection.
                Audio223756.this.cacheBound = false;
                Audio223756.this.pendingLoader = null;
            }
        };
    }

    // Builds the "listening to" share text for a track: title (details) and, for remote items, the URI.
    private String describeTrack(AudioItem item) {
        // Example: title "Song", artist "A", empty album and year "1999" gives "Song (A, 1999)". A
        // remote item adds a space and its URI. An untitled item falls back to its URI, and a null
        // item to an empty description, which is still wrapped in listening_to.
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                StringBuilder details = new StringBuilder();
                String[] parts = {item.artist, item.album, item.year};
                for (String part : parts) {
                    if ((part != null) && (part.length() > 0)) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(part);
                    }
                }
                // Parts that are null or empty are skipped, and ", " goes only between kept parts.
                // If all three are empty, the title stays bare, with no parentheses.
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Completes a ringtone request once storage write access is granted. Without the permission it
     * shows a rationale dialog or asks directly with requestCode as the permission code, and
     * onRequestPermissionsResult finishes the request. With the permission it dispatches at once.
     * The ringtoneType parameter is the track position.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        // The request is stored in the fields before any dialog appears, because the dialog
        // listeners and the permission callback read it back from them.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK repeats the system request with the stored code. Cancel, any
                                // other button and a dismissal all clear the pending request, so a
                                // stale request cannot resume later.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223756.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio223756.this.pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio223756.this.pendingRequestCode = -1;
                                        Audio223756.this.pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio223756.this.pendingRequestCode = -1;
                                Audio223756.this.pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 choose ringtone, notification and alarm. Any other code starts
            // nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, accepting it only if younger than
     * MaxAgeMillisecs. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second leads to expandPlaylist.
     */
    private void loadPlaylist(long MaxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.action.LOAD", null, this, Audio223756_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223756_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxAgeMillisecs);
        startService(intent);
    }

    /**
     * Receives the fetch result and fills the dialog fields. The UI work is posted to the handler,
     * which was created with the activity, so the dialog calls run on that thread whichever thread
     * delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText = "";
                    // The busy dialog is removed rather than dismissed, so the next request gets a
                    // freshly created one.
                    Audio223756.this.removeDialog(DIALOG_BUSY);
                    // TrackInfo2.empty() is compared by identity. A null or empty result shows
                    // only the playlist title, with the stream rows hidden.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        Audio223756.this.trackInfoTitle = item.title;
                    } else {
                        // Example: playlist title "Radio" and song "Live Set" give "Radio", two
                        // line separators, then "Live Set". An empty song title leaves only the
                        // playlist title.
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            Audio223756.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio223756.this.trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus reads as online. Four more lines follow: current
                        // with unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastText = Audio223756.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += separator + Audio223756.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastText += separator + Audio223756.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += separator + Audio223756.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += separator + Audio223756.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio223756.this.trackInfoShoutcast = shoutcastText;
                    // This path never fills artist, album or year. Empty strings make
                    // onPrepareDialog hide those rows together with their headings.
                    Audio223756.this.trackInfoArtist = "";
                    Audio223756.this.trackInfoAlbum = "";
                    Audio223756.this.trackInfoYear = "";
                    Audio223756.this.trackInfoDescription = item.description;
                    Audio223756.this.trackInfoScrollY = 0;
                    Audio223756.this.showingTrackInfo = true;
                    Audio223756.this.showDialog(DIALOG_TRACK_INFO);
                    Audio223756.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE and shows the optional toast. commit writes synchronously, so the next
     * getShuffleMode call already reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode ShuffleMode, String ToastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = ShuffleMode;
            // Only SHUFFLE reorders. Switching to SEQUENTIAL changes the flag but keeps the
            // current order.
            if (ShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
        Playlist mediaPlaylist = null;
        if (audioService != null) {
            mediaPlaylist = audioService.getPlaylist();
        }
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = ShuffleMode;
            // If the service's playlist already has the same order, for example because it is the
            // very object just shuffled, it is not shuffled a second time. This keeps the list on
            // screen and the playback order in step.
            if ((ShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!mediaPlaylist.hasSameOrder(playlist)))) {
                mediaPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(ShuffleMode);
        // Modes go to the named preference file, while the list position goes to getPreferences,
        // so the two are stored apart.
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", ShuffleMode.name());
                editor.commit();
            }
        }

        if ((ToastMessage != null) && (ToastMessage.length() > 0)) {
            showToast(ToastMessage);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace the text in place instead of queueing several
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this cache.
     */
    private void setTimeTotal(String TimeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(TimeString);
        }
    }

    /**
     * A palette of -1 takes the primary colour from the toolbar theme's text colour; any other
     * value is used as it is. If the theme attribute is missing and the palette is -1,
     * primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int palette) {
        if (palette == -1) {
            int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleRes));
            }
        } else {
            primaryColor = palette;
        }

        // The secondary colour defaults to the primary and is then derived from the themed context
        // when the toolbar theme exists. It tints the inactive shuffle and repeat indicators.
        secondaryColor = primaryColor;

        int styleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleRes), primaryColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the secondary colour here. updateShuffleIndicator and
        // updateRepeatIndicator then recolour the active one with the primary colour.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * TrackIndex is a playlist position and Type a RingtoneManager constant. The checks run in
     * order: storage mounted, playlist present, valid item, not a live stream, telephony for
     * ringtones. Each failure shows its own toast. On success the item, the asset folder and the
     * type go to SetRingtoneService.
     */
    private void startSetRingtone(int TrackIndex, int Type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(TrackIndex)) {
                    item = playlist.getItem(TrackIndex);
                }
                if (item != null) {
                    // Live streams are rejected for every type. getRingtoneTypeName only supplies
                    // the wording of the toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(Type)), Toast.LENGTH_LONG).show();
                    } else if ((hasCellularPhone() || (Type != RingtoneManager.TYPE_RINGTONE))) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", Type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(Type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily looks up and caches the label. The same cached view is what the blinker toggles and
     * stopBlink restores.
     */
    private void setTimeCurrent(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Selects and plays a track by adapter position. The local index is set first, the item is
     * taken from the adapter, and the service receives this playlist and a play intent.
     * startService keeps playback running beyond the binding. Nothing is played without an adapter
     * item and a service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate, so this method must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoStart(false);
            // TRACK_INDEX tells the service which entry of the playlist just handed to it should
            // play.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the title check in refreshPlayerUi pass, so the
            // new track's now-playing text replaces the old title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and the
            // connection callback refreshes the UI. Otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to localized names for toasts. Any other value throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A descriptor
     * with the persisted modes and the class name as id is handed to setLastPlaylist, then EXPAND
     * is sent with the four array ids. The PLAYLIST_EXPANDED broadcast reads the result back
     * through getLastPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223756_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio223756/playlist_703262_679836_223756";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the same class name that onCreate gives a directly built playlist.
        expander.id = getClass().getName();
        Audio223756_PlaylistManager.setLastPlaylist(expander.build());

        // The four arrays must match by position: files, titles, descriptions and track types.
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file as well.
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223756_track_files);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223756_track_titles);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223756_track_descriptions);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223756_track_types);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223756_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call, restores
     * the saved scroll position, then handles pending auto-play. A null recyclerView makes this a
     * no-op.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times: as context, as item click listener and
        // as context menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223756));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by saveListPosition and is 0 when nothing has been saved yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only when the service is stopped, or paused on another playlist. A
        // service paused on this playlist is left alone, yet autoPlayTrack is still reset to -1,
        // so the request is consumed without playing.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service playing another playlist fails both
                // tests, so nothing plays and the request is dropped.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistPlaying))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, shared by every instance of this activity, holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode. The fallbacks to playlist, service and OFF run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default. onClick,
     * onPrepareOptionsMenu and the receivers all rely on this persisted value, not on the playlist
     * field.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity-private preferences. It is called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list. 0 is stored instead,
            // so the restore scrolls to the top.
            if (listIndexToSave == -1) {
                listIndexToSave = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndexToSave);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     * It gates seeking, the pause button, the service receivers and prev and next.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 WRITE_SETTINGS needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone option stays available.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, its action view is expanded now. Otherwise refreshSpinning is
     * set, and onCreateOptionsMenu expands it once the menu exists.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears a spin that was requested but not yet applied, so a later menu creation does not
     * start it.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up on every call because
     * onStop drops it. With this playlist in the service, it sets range, position and title and
     * restarts the ticker. Otherwise every control goes back to idle.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {

            // audioService may still hold the reference from an earlier binding, because neither
            // disconnect nor onStop clears it.
            if ((this.audioService != null) && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no title view is cached, no title is stored
                    // or the title reads no_track, so an error message or custom text stays up.
                    if ((this.trackTitleView == null)
                            || (this.statusText == null)
                            || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setTimeCurrent(text);

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTimeTotal(text);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist. The time
                // label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio223756.this.audioService != null) {
                            if (Audio223756.this.isCurrentPlaylistPlaying()) {
                                Audio223756.this.audioService.seekTo(progress);
                            }
                            Audio223756.this.setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, play button, 0:00 labels, no_track title and no
                // blinking. The list is redrawn so rows drop any playing mark.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Unlike the branch above, this assumes recyclerView has been set.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setLastPlaylist, then asks it to write the
     * JSON file. The PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.action.SAVE", null, this, Audio223756_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223756_playlist.json");
        Audio223756_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is forced visible, so stopping in the middle of a blink cannot leave it hidden.
     * Nothing happens before the time view has been looked up.
     */
    private void stopBlink() {
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHUFFLE tints the button with the primary colour as active, while SEQUENTIAL and any other
     * mode use the secondary colour with the plain shuffle icon. The SHUFFLE case keeps whatever
     * icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int activeColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = secondaryColor;
                    break;
                case SHUFFLE:
                    activeColor = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The order is service, local playlist, indicator, preference, toast. A null or empty toast
     * message applies the mode silently, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by colour: secondary for OFF, primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int activeColor;

            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    activeColor = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this playlist, so another playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which value,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ButtonListener, DialogInterface.OnCancelListener CancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ButtonListener)
                .setNegativeButton(android.R.string.cancel, ButtonListener)
                .setOnCancelListener(CancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URI that differs from the last failed one. With lastBadHtml null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * First step when WRITE_SETTINGS is not granted. OK opens the system settings screen for this
     * package with request code 50, and onActivityResult then continues with the storage
     * permission through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int RequestCode, int RingtoneType) {
        this.pendingRequestCode = RequestCode;
        this.pendingRingtoneType = RingtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the settings screen open directly on this
                                // app's write-settings switch.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
                                Audio223756.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio223756.this.pendingRequestCode = -1;
                                Audio223756.this.pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio223756.this.pendingRequestCode = -1;
                        Audio223756.this.pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Negative positions, such as -1 for no position, are ignored. Every other position goes
     * straight to playTrack.
     */
    @Override
    public final void onItemClick(int Position) {
        if (Position >= 0) {
            playTrack(Position);
            getEventName(); getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the action as group id and the track position as item id.
     * onContextItemSelected decodes both and treats an item id of -1 as not its own.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu Menu, int Position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(Position)) {
            AudioItem audioItem = playlist.getItem(Position);
            if (audioItem != null) {
                Menu.setHeaderTitle(audioItem.title);
                Menu.add(MENU_TRACK_INFO, Position, android.view.Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                Menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without telephony the ringtone entry is left out; notification and alarm entries
            // depend only on their own flags.
            if (ringtoneEnabled && hasCellularPhone()) {
                Menu.add(MENU_SET_RINGTONE, Position, android.view.Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                Menu.add(MENU_SET_NOTIFICATION, Position, android.view.Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                Menu.add(MENU_SET_ALARM, Position, android.view.Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                Menu.add(MENU_SHARE, Position, android.view.Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223756_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request 50, from the write-settings screen, is handled. The grant is checked again
     * here, because the screen returns no usable result code. super always runs.
     */
    @Override
    protected void onActivityResult(final int request, final int result, final Intent intent) {
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        Audio223756.this.setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One handler for the control bar, dispatched on the view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewID;
            viewID = view.getId();
            // Play always hands this playlist to the service and plays the current index, or 0
            // without a playlist. This can switch the service away from another playlist.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName(); getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewID == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. An unmatched mode leaves the
                // toast text empty, and nothing changes.
                String toastMessage = "";

                Playlist.RepeatMode RepeatMode = getRepeatMode();
                switch (RepeatMode) {
                    case OFF:
                        RepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        RepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        RepeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        break;
                }
                if (toastMessage.length() > 0) {
                    setRepeatMode(RepeatMode, toastMessage);
                }
            }
        }
    }

    /**
     * Decodes a context menu choice into an action on one track and returns true for every handled
     * group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id carries the action, as set in
        // onCreateItemContextMenu. An id of -1 goes to super.
        int TrackIndex = item.getItemId();

        if (TrackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the busy dialog. The fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case MENU_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(TrackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_BUSY);
                    }
                }
                break;
            // With WRITE_SETTINGS already allowed, the storage check runs next. Otherwise the
            // settings screen comes first. 1 selects the ringtone type and TrackIndex rides along
            // as the second argument.
            case MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, TrackIndex);
                    } else {
                        requestWriteSettingsPermission(1, TrackIndex);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, TrackIndex);
                    } else {
                        requestWriteSettingsPermission(2, TrackIndex);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, TrackIndex);
                    } else {
                        requestWriteSettingsPermission(3, TrackIndex);
                    }
                }
                break;
            // Shares describeTrack's text as plain text through a chooser-less SEND intent. A
            // missing item or playlist shows a toast and starts nothing.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(TrackIndex);
                        if (audioItem != null) {
                            String messageToShare = describeTrack(audioItem);
                            if (messageToShare.length() == 0) {
                                messageToShare = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", messageToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a track and then plays it. A play intent for AudioService, carrying the
            // index, the playlist id, the manager prefix, the title and a pending intent that
            // loads the playlist file, is wrapped in a PendingIntent for the cache service. Live
            // streams and non-downloadable items are skipped.
            case MENU_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(TrackIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent takes its request code from IdGenerator.next(). The
                        // system treats pending intents with equal intents and the same request
                        // code as one.
                        int alarmId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String TrackTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", TrackIndex);
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX", Audio223756_PlaylistManager.getActionPrefix());
                        if ((TrackTitle != null) && (!TrackTitle.isEmpty())) {
                            intent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", TrackTitle);
                        }
                        Intent loadIntent = Audio223756_PlaylistManager.createLoadIntent(this, "Audio223756_playlist.json");
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, alarmId, intent, 0);
                        // The toast reports the failure, and true still marks the menu choice as
                        // consumed.
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound service is called directly when present; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same pending intent.
                        if (this.cacheService != null) {
                            this.cacheService.downloadAudio(audioItem.uri, false, true, pending);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", pending);
                            startService(downloadIntent);
                        }
                        getEventName(); getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(TrackIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it the choice is consumed
            // silently.
            case MENU_CANCEL_DOWNLOAD:
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(TrackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY_STREAM:
            case MENU_PLAY_DOWNLOADED:
                this.playTrack(TrackIndex);
                getEventName(); getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist
            // held by the service; any other row does nothing.
            case MENU_PAUSE:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(TrackIndex))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_STOP:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(TrackIndex))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is zeroed if
            // the cache is bound. For any other row only the stored progress is zeroed, which
            // needs the cache service. The list is redrawn only when something changed.
            case MENU_RESET_PROGRESS:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean changed = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(TrackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUrl(TrackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUrl(TrackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case MENU_DELETE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(TrackIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores saved dialog and menu state, reads the auto-play
     * extra, then builds or requests the playlist. It ends by storing the display rotation and
     * applying the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223756_activity_title);
        // The stub becomes the music controls layout. With NO_ID as inflated id, the inflated view
        // keeps the id it has in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick; play and pause are cached for
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation sets it, because the field starts at -1.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending = false;

        // The keys must match onSaveInstanceState exactly, including "LastBad7Html". A saved
        // pendingItem marks a fetch that was still running when the activity was destroyed.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // -1 means no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and a plain one is built at once from the resource arrays. If a load is already
        // running, the result will still arrive as a broadcast, so only the flags and the spinner
        // are restored.
        if (!Audio223756_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223756_track_types, R.array.Audio223756_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // 0 is passed when track info was showing or pending, otherwise 24 × 3600 × 1000 =
                // 86,400,000 ms, one day.
                if ((this.showingTrackInfo) || (trackInfoPending)) {
                    maxAge = 0L;
                } else {
                    maxAge = 24 * 3600 * 1000L; // milliseconds
                }
                loadPlaylist(maxAge);
            } else {
                // The same path, modes and id as expandPlaylist, but the tracks are added
                // directly, so the list appears without a service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio223756/playlist_703262_679836_223756";
                expander = expander.addTracks(this, R.array.Audio223756_track_files, R.array.Audio223756_track_titles, R.array.Audio223756_track_descriptions, R.array.Audio223756_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags. After recreation they were already restored
            // from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio223756_track_types, R.array.Audio223756_track_files);
                refreshNeeded = this.playlistExpandable;
            }
            if (Audio223756_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. Closing the info dialog by OK or cancel clears
     * showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            // The view is kept in a field so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Audio223756.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio223756.this.showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_BUSY) {
            // Indeterminate spinner. Cancelling it stops the fetch and removes the dialog, but
            // only if a task exists. Without one the dialog is simply cancelled.
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Audio223756.this.metadataTask != null) {
                        Audio223756.this.metadataTask.cancel(true);
                        Audio223756.this.metadataTask = null;
                        Audio223756.this.pendingItem = null;
                        Audio223756.this.removeDialog(DIALOG_BUSY);
                    }
                }
            });
            dialog = progressDialog;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then removes or forces the share item and keeps the refresh item
     * only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInOptions true, share is always shown in the action bar with its own icon.
        if (!shareInOptions) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // refreshItem is kept only when it stays in the menu. updateRefreshItem and
        // stopRefreshSpinner then work on it.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running metadata fetch is cancelled, and the pending item and the service reference are
     * dropped before super runs.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        if (this.pendingItem != null) {
            this.pendingItem = null;
        }

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * handled decides whether super also receives the item. The repeat entries count as handled
     * only with a playlist, and the shuffle entries never do.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, because the expanded playlist replaces the adapter
            // contents and refreshPlaylistView restores the position from preferences.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName(); getActivityTitleForAnalytics();
                handled = true;
                break;
            // Options menu repeat choices pass no toast message, so the mode changes silently.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text when it is prepared, adding the URI for
            // remote items. Otherwise the playlist's current item is described. Example: service
            // not prepared, current index 2: describeTrack of item 2. With no index and no service
            // text, the app label is used.
            case R.id.share: {
                String shareMessage = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        String audioURL = audioItem.uri;
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioURL;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(audioItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false, so super also receives the item after the mode change.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saving here keeps the scroll position even when the activity is not stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * DIALOG_TRACK_INFO fills each row from the trackInfo fields and hides empty rows together
     * with their heading and divider. DIALOG_BUSY chooses and starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            view.setText(this.trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream statistics and description all follow the same
                    // show-or-hide pattern, and each view is null-checked because the layout may
                    // lack it.
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(this.trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(this.trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the dialog has been laid
                            // out. Scrolling before layout would have no height to move through.
                            final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, Audio223756.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_BUSY) {
            // The fetch choice: a live stream uses Downloader unless its URI failed last time, an
            // asset is opened from the APK assets, and anything else goes to UrlMetadataTask.
            // Every path ends in showTrackInfo.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // For a live stream, a null or empty result records its URI in lastBadHtml, so the
                // next request shows empty info at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        Downloader task = new Downloader(new MetadataListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                if ((info == null) || (info == TrackInfo2.empty())) {
                                    Audio223756.this.lastBadHtml = audioItem.uri;
                                }
                                Audio223756.this.showTrackInfo(audioItem, info);
                            }
                        });
                        this.metadataTask = task;
                        task.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = audioItem;
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 info) {
                            Audio223756.this.showTrackInfo(audioItem, info);
                        }
                    };
                    // For assets, the descriptor is opened here on the calling thread, and only
                    // metadata extraction runs in the task.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task2 = new AssetMetadataTask(callback);
                        metadataTask = task2;
                        try {
                            String fileUri;
                            String baseFileUri = audioItem.uri;
                            String assetFolder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3", and an
                            // empty folder opens "a.mp3". playlist must be non-null here.
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                fileUri = assetFolder + "/" + baseFileUri;
                            } else {
                                fileUri = baseFileUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileUri);
                            task2.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // A missing asset clears the task and the item and still shows the
                            // dialog, with only the playlist title.
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio223756.this.showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files are read from their URI by UrlMetadataTask.
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, for example after recreation during a fetch, the busy
                // dialog is removed through the handler instead of staying up.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio223756.this.removeDialog(DIALOG_BUSY);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry that matches the persisted mode. Any repeat mode outside the three
     * known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = null;
                Playlist.ShuffleMode ShuffleMode = getShuffleMode();
                if (ShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    submenuItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = null;
                Playlist.RepeatMode RepeatMode = getRepeatMode();
                switch (RepeatMode) {
                    case OFF:
                        submenuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        submenuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        submenuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        submenuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 resume the stored track position with the matching ringtone type when the first
     * result is granted. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared in every case, whether granted, denied or unrelated.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * On return to the activity, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio223756_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000L);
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
     * Sets retainingInstance during a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The keys must match exactly, and pendingItem is
     * written only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // lastBadHtml is saved even when null, so a recreated activity does not fetch again a
        // stream that just failed.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing. Otherwise the
        // last stored value is saved.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and the cache services if neither is bound or binding, registers the three
     * local receivers, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // A START intent is used for the binding. The connection callback reconciles playlists and
        // auto-play once it arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; cacheConnection keeps its instance and
        // starts the cache check. cacheBinding stops a second bind while one is pending.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop clears the
        // fields, so an onStart/onStop pair registers each one exactly once.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // The services usually have not connected yet at this point, so this uses any earlier
        // reference, and the connection callbacks refresh again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache check,
     * unbinds both services, unregisters the receivers and drops cached views. onStart rebuilds
     * all of it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The isSaving test keeps two saves of the same file from running together.
        if ((this.playlistExpandable) && (!Audio223756_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // A bind still pending is released too. cacheService keeps its last reference, as
        // audioService does, so a cache check that is still winding down does not meet null.
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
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

        // The cached views are dropped, so refreshPlayerUi and playTrack look them up again. The
        // time views stay cached.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls background as it is. The foreground colours are applied
     * again with the accent in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accent) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the playlist manager's results. A loaded or expanded playlist becomes this
     * activity's playlist, keeps the persisted modes and is handed to the service without losing
     * the playing track. A missing saved file leads to expansion, and errors may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Hands the new playlist to the audio service, keeping the currently playing track selected.
        private void expandAndApply(Playlist newPlaylist) {
            if ((Audio223756.this.audioService != null) && (newPlaylist != null)) {
                Playlist mediaPlaylist = Audio223756.this.audioService.getPlaylist();
                if (mediaPlaylist != null) {
                    // If the service's playlist equals this activity's old one, the new one
                    // replaces it directly. If not, the new playlist is applied only when it is
                    // the same playlist as the service's; any other playlist in the service is
                    // left playing untouched.
                    boolean samePlaylist = mediaPlaylist.isEqualTo(Audio223756.this.playlist);
                    if (!samePlaylist) {
                        if (!mediaPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // The service's current index is kept when its entry still matches the
                        // item actually playing. Otherwise the playing item is searched in the new
                        // list, first by identity and then by URI.
                        int mediaTrackIndex = mediaPlaylist.getCurrentIndex();
                        boolean trackOK;
                        if (mediaTrackIndex == -1) {
                            trackOK = false;
                        } else {
                            AudioItem playlistTrack = mediaPlaylist.getItem(mediaTrackIndex);
                            AudioItem audioTrack = Audio223756.this.audioService.getCurrentItem();
                            trackOK = AudioItem.areSame(playlistTrack, audioTrack);
                        }
                        // Example: the playing item moved from position 3 to 4. indexOf finds 4.
                        // An index that is still -1 or out of range is not applied.
                        int newTrackIndex = -1;
                        if (!trackOK) {
                            AudioItem audioItem = Audio223756.this.audioService.getCurrentItem();
                            if (audioItem != null) {
                                newTrackIndex = newPlaylist.indexOf(audioItem);
                                if (newTrackIndex == -1) {
                                    newTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                                }
                            }
                        } else {
                            newTrackIndex = mediaTrackIndex;
                        }
                        if (newPlaylist.isValidIndex(newTrackIndex)) {
                            newPlaylist.setCurrentIndex(newTrackIndex);
                        }
                    }
                    // The player state is copied, so the new playlist reports playing or paused
                    // like the one it replaces.
                    newPlaylist.playerState = Audio223756.this.audioService.getState();
                }
                Audio223756.this.audioService.setPlaylist(newPlaylist);
                Audio223756.this.audioService.retryCount = 0;
            }
        }

        /**
         * Dispatches on the action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = null;
            Playlist newPlaylist = null;
            boolean playing = false;

            String action = intent.getAction();
            // playing is true when the service has no playlist or holds this activity's old one.
            // Only then is the fresh instance pushed again after expandAndApply.
            if ("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playing = false;
                if (Audio223756.this.audioService != null) {
                    Playlist mediaPlaylist = Audio223756.this.audioService.getPlaylist();
                    if ((mediaPlaylist == null) || (mediaPlaylist.isSamePlaylist(Audio223756.this.playlist))) {
                        playing = true;
                    }
                }
                // The modes are read from preferences before the playlist is replaced, so the
                // loaded file cannot override the user's current shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = Audio223756.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223756.this.getShuffleMode();
                newPlaylist = Audio223756_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    Audio223756.this.playlist = newPlaylist;
                    Audio223756.this.playlist.repeatMode = repeatMode;
                    Audio223756.this.playlist.shuffleMode = shuffleMode;
                    expandAndApply(Audio223756.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once, so the saved file carries the
                    // modes just applied.
                    savePlaylist();

                    // audioService is non-null here, because playing can only be true when it was
                    // set.
                    if ((playing)) {
                        Audio223756.this.audioService.setPlaylist(Audio223756.this.playlist);
                        Audio223756.this.audioService.retryCount = 0;
                    }

                    refreshPlayerUi();

                    if ((Audio223756.this.audioService != null) && (isCurrentPlaylistPlaying()) && (Audio223756.this.audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (Audio223756.this.blinkHelper != null) {
                            Audio223756.this.blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED without the save, because expandPlaylist asked the
                // manager to save after expanding. The spinner stops even when no playlist came
                // back.
                playing = false;
                if (Audio223756.this.audioService != null) {
                    Playlist mediaPlaylist = Audio223756.this.audioService.getPlaylist();
                    if ((mediaPlaylist == null) || (mediaPlaylist.isSamePlaylist(Audio223756.this.playlist))) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Audio223756.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio223756.this.getShuffleMode();
                newPlaylist = Audio223756_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    Audio223756.this.playlist = newPlaylist;
                    Audio223756.this.playlist.repeatMode = repeatMode;
                    Audio223756.this.playlist.shuffleMode = shuffleMode;

                    expandAndApply(Audio223756.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ((playing)) {
                        Audio223756.this.audioService.setPlaylist(Audio223756.this.playlist);
                        Audio223756.this.audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev679836.app703262.Audio223756.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; an unknown name makes valueOf throw. Only
                // ERROR_EXPANDING stops the spinner.
                status = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEncoded = PlaylistStatus.valueOf(status);
                    switch (statusEncoded) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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
     * Updates the controls from the player service's broadcasts. Every broadcast is dropped unless
     * the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stateEncoded;

            String action = intent.getAction();
            // This same-playlist test also drops events while the service is unbound, because it
            // needs audioService.
            boolean toplist = isCurrentPlaylistPlaying();
            if (!toplist) {
                return;
            }

            if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
                stateEncoded = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                // STATE must carry a PlayerState name. A missing extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateEncoded);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and resets
                    // progress, before the duration is known.
                    case Preparing:
                        if (Audio223756.this.audioService != null) {
                            setTrackTitle(Audio223756.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (Audio223756.this.seekBar != null) {
                            Audio223756.this.seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped resets progress and buttons and blanks a real title, while a
                    // no_track title stays. The seek bar is looked up again if onStop dropped it.
                    case Stopped:
                        if (Audio223756.this.seekBar == null) {
                            Audio223756.this.seekBar = (SeekBar) Audio223756.this.findViewById(R.id.seekbar);
                        }
                        if (Audio223756.this.seekBar != null) {
                            Audio223756.this.seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((Audio223756.this.statusText != null)
                                && (!Audio223756.this.statusText.equals(Audio223756.this.getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which sets range and position and starts the
                    // ticker.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio223756.this.blinkHelper != null) {
                            Audio223756.this.blinkHelper.start();
                            break;
                        }
                        break;
                }
                // Rows are redrawn after every state change so that their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio223756.this.seekBar != null) {
                    // A missing extra reads as 0. Without a seek bar the event is ignored.
                    int position = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
                    Audio223756.this.seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a real title is blanked instead
                // of replaced, the same rule as the Stopped case.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
                // Error text replaces the title and becomes statusText, so refreshPlayerUi keeps
                // it until a state change overwrites it.
                String message = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Checks every cache record of the playlist against the files on disk and the player state on
     * a pool thread. It returns whether any record changed, and onPostExecute then redraws the
     * list. The activity reference must be set before execution.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio223756 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // The activity fields are read once at the start, so a service bound during the run is
            // not seen.
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;

            if ((playlist == null) || (this.activity.cacheService == null)) {
                return new Boolean(result);
            }

            // Both checks are taken once for the whole pass.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (audioService != null) {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem;
                if (matchesCurrentPlaylist) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    // AudioItem.empty() is the current item when the service holds another
                    // playlist.
                    currentItem = AudioItem.empty();
                }

                int count = playlist.size();
                for (int i = 0; !this.isCancelled() && (i < count); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String audioURL = audioItem.uri;
                        boolean matchesCurrentItem = (audioItem.matches(currentItem));
                        if (this.activity.cacheService.hasItem(audioURL)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(audioURL);
                            // A record marked downloaded loses the flag when its file is missing
                            // or has no name. When storage is unavailable, the flag is cleared
                            // whether or not the file exists.
                            if (cacheItem.downloaded) {
                                boolean delete = true;
                                // Example: storage available and the file exists, so delete is
                                // false and the flag stays. Storage unmounted, so delete stays
                                // true and the flag is cleared.
                                if (storageAvailable) {
                                    boolean isLocal = false;
                                    if ((this.activity.cacheService != null) && (cacheItem.fileName != null)) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                            isLocal = file.exists();
                                        }
                                    }
                                    delete = (!isLocal);
                                }
                                if (delete) {
                                    this.activity.cacheService.setItemFlag(audioURL, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is settled one way or the
                                // other: the flag is set when the file exists, otherwise the state
                                // returns to NONE. Both cases count as a change.
                                boolean keepFile = false;
                                if (storageAvailable) {
                                    boolean isLocal = false;
                                    if ((this.activity.cacheService != null) && (cacheItem.fileName != null)) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                            isLocal = file.exists();
                                        }
                                    }
                                    keepFile = (isLocal);
                                }
                                if (keepFile) {
                                    this.activity.cacheService.setItemFlag(audioURL, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(audioURL, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // The state comes from the record fetched above. Queued items are
                            // downloaded again only when downloading is allowed and the item is
                            // downloadable and not a live stream.
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                    this.activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark is kept only on the item the service
                                // is actually playing from this playlist. Every other such record
                                // becomes STOPPED.
                                if ((!matchesCurrentPlaylist) || (!matchesCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(audioURL, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current item is marked last, so it shows STREAMING, PLAYING or
                        // PAUSED as the service reports. A stopped service leaves its record as
                        // the checks above set it.
                        if (matchesCurrentPlaylist) {
                            if (matchesCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(audioURL, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(audioURL, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(audioURL, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a service only the downloaded-flag checks run. Queued and playing states
                // are left as they are.
                int count = playlist.size();
                for (int i = 0; !this.isCancelled() && (i < count); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String audioURL = audioItem.uri;
                        if (this.activity.cacheService.hasItem(audioURL)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(audioURL);
                            if (cacheItem.downloaded) {
                                boolean delete = true;
                                if (storageAvailable) {
                                    boolean isLocal = false;
                                    if ((this.activity.cacheService != null) && (cacheItem.fileName != null)) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                            isLocal = file.exists();
                                        }
                                    }
                                    delete = (!isLocal);
                                }
                                if (delete) {
                                    this.activity.cacheService.setItemFlag(audioURL, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepFile = false;
                                if (storageAvailable) {
                                    boolean isLocal = false;
                                    if ((this.activity.cacheService != null) && (cacheItem.fileName != null)) {
                                        if (cacheItem.fileName.length() > 0) {
                                            File file = new File(this.activity.cacheService.getFilePath(cacheItem.fileName));
                                            isLocal = file.exists();
                                        }
                                    }
                                    keepFile = (isLocal);
                                }
                                if (keepFile) {
                                    this.activity.cacheService.setItemFlag(audioURL, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(audioURL, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task is a raw AsyncTask.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, reported a change and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
