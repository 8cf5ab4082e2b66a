/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and manages their
 * download cache through a bound AudioCacheService. onCreate builds the Playlist straight from
 * resource arrays, or asks Audio223769_PlaylistManager to load or expand it. The manager answers
 * with local broadcasts, and PlaylistManagerReceiver then swaps the new list in and shares it with
 * the audio service. onStart binds both services and registers three local receivers, and onStop
 * undoes all of this, so every playback control and cache action has to cope with a null service.
 * Shuffle and repeat modes live in SharedPreferences, and the ringtone actions pass through a
 * write-settings step and then a storage-permission step.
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
 * Screen controller that acts as the click listener for its own control buttons and as the
 * row-click and context-menu listener for PlaylistAdapter, so one instance routes all user input.
 * Its playback UI only reflects the service when isCurrentPlaylistPlaying() holds, that is, when
 * the service's playlist is the same playlist as the local one.
 */
public class Audio223769 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 marks the value as not yet resolved. onCreate fills it from AppLabels.getLabelId, and the
     * share actions pass it to AppLabels.getLabel when they have no track text to send.
     */
    private int accentColor = -1;

    /**
     * Track whose info dialog is being prepared. It is set before showDialog(3), cleared by
     * showTrackInfo, by cancelling the progress dialog or by onDestroy, and saved under
     * "GettingTrackInfo" so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * Metadata fetch that is running for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and nulled by showTrackInfo once a result arrives.
     */
    MetadataTask infoTask = null;
    /**
     * URI of the last live stream whose info came back null or empty. isNewBadHtml compares
     * against it so that the same stream is not fetched again, and it survives recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static boolean enabled = true;

    /**
     * Returns the string "audio_event", built by lowercasing "Audio" and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance of this screen shares it. It is used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Both hold -1 when no sound request is pending. pendingRequestCode is 1, 2 or 3 (ringtone,
     * notification, alarm), and pendingPermissionCode holds the playlist position, which lets a
     * permission result that arrives later finish the right action.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Set by audioServiceConnection from the binder and nulled in onDestroy. Every use checks for
     * null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * Obtained in onCreate. The receivers below are registered on it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates one only when the
     * field is null, and onStop unregisters it and nulls the field, so no receiver is registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * cacheServiceBound turns true once the connection arrives. cacheServiceBindRequested is set
     * just before bindService, so a second onStart does not bind again while the first connection
     * is pending. onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Background reconciliation of cache entries. It is started on each cache-service connection
     * and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Inflated once in onCreateDialog(2) and filled by onPrepareDialog(2) each time that dialog is
     * shown.
     */
    private View trackInfoView;

    /**
     * Content of the track info dialog. showTrackInfo writes these fields and onPrepareDialog(2)
     * reads them, and they go through the saved instance state so the dialog can be rebuilt with
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True when the playlist comes from the playlist manager's file rather than straight from
     * resources. onStop then saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the audio service connection plays track 0 once, then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only when the menu keeps its refresh entry. While it is null, showRefreshing records
     * the request in progressRunning instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressRunning means a refresh spinner is owed but the menu item did not exist yet, and
     * onCreateOptionsMenu shows it later. refreshNeeded decides whether the refresh entry stays in
     * the menu. Both are saved across recreation.
     */
    private boolean progressRunning;
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be visible. Its OK button and cancel clear it,
     * and it is saved so the dialog comes back after rotation.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's freshly loaded or expanded list.
     */
    private Playlist playlist;
    private PlaylistLoader cacheTask;

    /**
     * Views are looked up lazily when first needed. onStop nulls trackTitleView and seekBar so
     * they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223769_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onItemClick(int position) {

        // A negative position, such as RecyclerView.NO_POSITION from a row that is no longer
        // bound, is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Default control colour. applyThemeColors replaces it, and tintColor starts equal to it until
     * applyThemeColors derives a secondary colour.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = primaryColor;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for one track: the title, then any of artist, album and year in
     * parentheses, then the URI for remote items. For example, title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)". With no title the URI alone is used, and the result
     * is wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String secondLine = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String temp = title + " (";
                    if (hasArtist) {
                        temp += artist;
                        if (hasAlbum) {
                            temp += ", " + album;
                        }
                        if (hasYear) {
                            temp += ", " + year;
                        }
                    } else if (hasAlbum) {
                        temp += album;
                        if (hasYear) {
                            temp += ", " + year;
                        }
                    } else if (hasYear) {
                        temp += year;
                    }
                    title = temp + ")";
                }
                // The URI is appended after a space only for remote items, so shared text for
                // local tracks carries no URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                secondLine = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    secondLine = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, secondLine);
    }

    /**
     * Called on the main thread once the audio service binding completes. serviceReference.get()
     * may give null, and every step after it checks for that.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // If this screen's playlist is the one the service holds and playback is paused,
                // the current-time view starts blinking.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // When the service already holds a non-empty copy of the same playlist, that instance
            // is adopted so both sides share one current index and order. When the service holds
            // nothing, it is given the local list. A different non-empty list in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested through the AutoPlayTrack intent extra wins over the generic
                // auto-play of track 0. Both are reset so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes now that the service can be asked as
            // well.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio223769_cache.dat");
            // Then the rows' cache entries are reconciled in the background; onStop cancels it.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            // The activity is attached before execute because doInBackground reads the playlist
            // and services through it.
            syncTask.activity = Audio223769.this;
            syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceBound = false;
            cacheTask = null;
        }

    };

    /**
     * Each tick flips the current-time view between visible and invisible, which marks a paused
     * track. resetTitleBlink stops it and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223769_activity_title);

        // The controls stub is inflated with the music_controls layout. With an inflated id of
        // View.NO_ID the inflated root keeps its own id, which onToolbarSwatchReady later looks up
        // as R.id.music_controls.
        ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            audioControls.setInflatedId(View.NO_ID);
            View controlsView = audioControls.inflate();
            if (controlsView == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only get the click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }


        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Rows do not change the RecyclerView's own size, so setHasFixedSize lets it skip relayout
        // when the data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while still at the -1 sentinel.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        boolean oldShowingTrackInfo = false;

        // A pending track info fetch counts as a visible dialog, so the playlist load below gets a
        // max age of 0 instead of a day.
        if (savedInstanceState != null) {
            oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = oldShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                oldShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight into the title view so the header does not
            // flash the default text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. refreshList and the service connection consume a
            // value of 0 or more.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When no other instance is loading the list, an expandable list is loaded through the
        // manager service, with a max age of 0 ms while track info is open or 86400000 ms (24
        // hours) otherwise. A plain list is built synchronously from the four resource arrays and
        // shown at once.
        if (!Audio223769_PlaylistManager.isLoading(this)) {
            // No one else is working on the list,
            // check to see if we need to expand a compact list file
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223769_track_types, R.array.Audio223769_track_files);
            if (playlistExpandable) {
                // List has to be expanded
                refreshNeeded = true;
                loadPlaylist((showingTrackInfo || oldShowingTrackInfo) ? 0L : 86400000L);
            } else {
                // The expander reads files, titles, descriptions and types from parallel resource
                // arrays. The modes come from preferences, and the id is set to this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio223769/playlist_703262_679836_223769";
                expander = expander.addTracks(this, R.array.Audio223769_track_files, R.array.Audio223769_track_titles,
                        R.array.Audio223769_track_descriptions, R.array.Audio223769_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // If we are not restoring an earlier state,
            // then we must have started while a previous
            // instance was still working on the list.
            if (savedInstanceState == null) {
                // Only recomputed for a fresh start, because a restored state already carries
                // these flags.
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio223769_track_types, R.array.Audio223769_track_files);
                playlistExpandable = refreshNeeded;
            }
            // If the manager is still expanding, only the spinner is shown. PLAYLIST_EXPANDED
            // later delivers the list.
            if (Audio223769_PlaylistManager.isExpanding(this)) {
                // Still expanding, just show progress
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null && audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null && audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays another playlist, skipping only moves this list's
                    // current index and never starts playback.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adp = recyclerView.getAdapter();
                            if (adp != null) {
                                adp.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adp = recyclerView.getAdapter();
                            if (adp != null) {
                                adp.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Each press advances the mode one step. For example, OFF becomes ONE_TRACK
                    // with the "repeating current song" toast, and ALL_TRACKS wraps back to OFF.
                    switch (mode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id carries the action. Groups 1 to 4
     * and 6 match those added in onCreateItemContextMenu, and 11 to 19 are handled here too.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // An item id of -1 carries no playlist position, so it is passed straight to the
        // superclass.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1: //Set As Ringtone
                    if (ringtoneMenuEnabled) {
                        // The sound actions pass through two gates. Without system-settings write
                        // access the user is first sent to the settings screen, and
                        // onActivityResult resumes with the storage-permission step using the
                        // saved codes.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: //Set As Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: //Set As Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Share text comes from describeTrack, with the app label used when that text is
                // empty.
                case 4: //Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {

                                String secondLine = describeTrack(audioItem);

                                if (secondLine.length() == 0) {
                                    secondLine = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, secondLine);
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
                // The track is stored in pendingItem and the progress dialog is shown.
                // onPrepareDialog(3) then starts the fetch.
                case 6: //TrackInfo
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // A PendingIntent to play this track in AudioService, with the playlist id, the
                // manager prefix, the title and a nested intent that reloads the playlist, is
                // handed to the cache service. It goes directly when bound, or as a DOWNLOAD
                // intent with AUTOPLAY extras otherwise.
                case 11: //Download and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps the system from
                            // treating two play requests as the same PendingIntent, since extras
                            // are not part of PendingIntent equality.
                            int pendingId = IdGenerator.next();
                            Playlist p = playlist;
                            String label = audioItem.title;
                            Intent intentPlay = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, Audio223769.this, AudioService.class);
                            intentPlay.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", id);
                            intentPlay.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intentPlay.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", p.id);
                            }
                            intentPlay.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio223769_PlaylistManager.getActionPrefix());
                            if (label != null && !label.isEmpty()) {
                                intentPlay.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", label);
                            }
                            Intent loadIntent = Audio223769_PlaylistManager.createLoadIntent(Audio223769.this, "Audio223769_playlist.json");
                            intentPlay.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio223769.this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pending = PendingIntent.getService(Audio223769.this, pendingId, intentPlay, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.uri, false, true, pending);
                                } else {
                                    Intent intent2 = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                                    intent2.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent2);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio223769.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: //Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Live streams and non-downloadable items are skipped. The unbound path
                        // sends AUTOPLAY false, so the download only fills the cache.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 13: //Cancel Download
                    // Cancelling needs the bound cache service, and nothing happens without it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: //Play
                case 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: //Pause
                    // Acts only when the service holds this playlist and the chosen row is its
                    // current track. In any other case the item still counts as handled but
                    // nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (ok) {
                            ok = playlist.isCurrentIndex(id);
                            if (ok) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                Intent intent2 = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent2);
                                return true;
                            }
                        }
                    }
                    break;
                case 17: //Stop
                    if (audioService != null && playlist != null) {
                        boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (ok) {
                            ok = playlist.isCurrentIndex(id);
                            if (ok) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                Intent intent2 = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent2);
                                return true;
                            }
                        }
                    }
                    break;
                case 18: //Clear a Resume Point
                    // For the track the service is on, playback is also rewound to 0. For any
                    // other track only the stored progress is reset through the cache service. The
                    // rows are redrawn so the resume marker disappears.
                    if (audioService != null && playlist != null) {
                        boolean playerChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                            }
                            playerChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                            playerChanged = true;
                        }
                        if (playerChanged) {
                            RecyclerView.Adapter adp = recyclerView.getAdapter();
                            if (adp != null) {
                                adp.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // Delete Cached File
                    // Deletion goes directly to the bound cache service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intentDelete = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intentDelete.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                                startService(intentDelete);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void requestStoragePermission(int requestCode, int position) {
        // The codes are recorded before any asynchronous step so that the rationale dialog or
        // onRequestPermissionsResult can finish the action. When the permission is already granted
        // the sound is set at once and the codes are cleared.
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // If the system asks for a rationale, the user must confirm before the permission
                // request is made. Declining or cancelling drops the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio223769.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the sound types used in requestStoragePermission, and the
        // position comes from pendingPermissionCode. The pending codes are cleared after every
        // result, including codes handed on to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If access was
        // granted there, the flow continues to the storage step, and otherwise the pending action
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView detailView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (detailView != null) {
                            detailView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        // The artist, album, year, stream and description sections each show their
                        // heading, divider and text only when the value is non-empty, and hide all
                        // three otherwise.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        detailView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (detailView != null) {
                                detailView.setText(trackInfoArtist);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        detailView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (detailView != null) {
                                detailView.setText(trackInfoAlbum);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        detailView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (detailView != null) {
                                detailView.setText(trackInfoYear);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        detailView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (detailView != null) {
                                detailView.setText(trackInfoShoutcast);
                                detailView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        detailView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (detailView != null) {
                                detailView.setText(trackInfoDescription);
                                detailView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text. Before layout, scrollTo would have no content height
                                // to scroll into.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                        R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (detailView != null) {
                                detailView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    // A live stream whose URI already failed is not fetched again, and empty info
                    // is shown at once. Other streams start a Downloader.
                    if (isStream) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Downloader task = new Downloader(new MetadataListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            TrackInfo2 trackInfo = TrackInfo2.empty();
                            showTrackInfo(item, trackInfo);
                        }
                    } else {
                        pendingItem = item;
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        // Asset tracks are opened under the playlist folder: folder "music" and
                        // uri "a.mp3" open "music/a.mp3". Other files go through UrlMetadataTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try {
                                String streamName = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    streamName = folder + "/" + streamName;
                                }
                                task.execute(getAssets().openFd(streamName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            MetadataTask task = new UrlMetadataTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The dialog switch runs on the handler's thread, the main thread, whatever thread
        // delivered the callback. The result object is compared by reference with
        // TrackInfo2.empty().
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String iceInfo = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String crlf;
                        crlf = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the track
                        // title, a blank line, then the song. The stream block lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                item.title + crlf + crlf + trackInfo.getSongTitle() :
                                item.title;
                        iceInfo += getString(trackInfo.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + crlf;
                        iceInfo += getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + crlf;
                        iceInfo += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + crlf;
                        iceInfo += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + crlf;
                        iceInfo += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = iceInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that gave no info is remembered, so the next info request for
                    // it shows empty info without fetching.
                    if (item.type.isLiveStream() && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The sequential mode uses the muted tintColor and shuffle uses primaryColor, so the icon
        // stands out only while shuffling.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffling reorders the local list and rebinds the adapter. The service's list is
        // reshuffled only when its order differs from the local one, which avoids shuffling one
        // shared instance twice. The mode is then stored under PLAYLIST_MODE with commit, so a
        // read right after sees it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK use primaryColor with their own icons, while OFF and any other
        // value use the muted tintColor.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the local list, the indicator and the stored REPEAT_MODE preference are all
        // updated, so getRepeatMode agrees everywhere afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyThemeColors(int primaryColorArg) {
        // -1 means the primary colour is taken from the toolbar theme's text colour. tintColor is
        // then derived as the theme's secondary colour, and stays equal to primaryColor when the
        // theme attribute does not resolve. Transport buttons and times use primaryColor, and the
        // shuffle and repeat indicators use tintColor.
        if (primaryColorArg == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = primaryColorArg;
        }
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int vibrantColor) {
        // A swatch of -1 leaves the controls background unchanged. The vibrant colour is passed on
        // and may itself be -1, which falls back to the theme colours.
        if (toolbarSwatch != -1) {
            swatchColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share entry is forced into the toolbar with an icon, and
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only while a manager refresh is possible. A spinner requested
        // before the menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before re-expanding, so refreshList can return to it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null && audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when it has a prepared track,
                // skipping the "no track" placeholder and adding the URI for remote items.
                // Otherwise it describes the local current item, and as a last resort it uses the
                // app label.
                String secondLine = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        secondLine = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (secondLine.length() > 0) {
                            secondLine += " ";
                        }
                        secondLine += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    secondLine = describeTrack(playlist.getCurrentItem());
                }
                if (secondLine.length() == 0) {
                    secondLine = getString(R.string.listening_to,
                            AppLabels.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, secondLine);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                // Repeat entries count as handled only when a playlist exists, and otherwise the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int checkId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(checkId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int checkId;
                switch (currentMode) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(checkId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause, so refreshList can
        // restore them.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not post dialogs to a destroyed
        // screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must stay identical to the ones onCreate reads, including "LastBad7Html".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View detailView = trackInfoView.findViewById(R.id.scrollview);
            if (detailView != null) {
                trackInfoScrollY = detailView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connection handling runs asynchronously, and the bind-requested flags keep a repeated
        // onStart from binding twice. updateControls at the end first shows the idle state until
        // the service connects.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the audio service if it is not running. The START intent also
        // carries player type 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheServiceConnection keeps its
        // instance.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Receives state, position, now-playing, track and error broadcasts from the audio
        // service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Receives the set-ringtone result and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives loaded, not-loaded, saved, expanded and error broadcasts from the playlist
        // manager.
        if (playlistManagerReceiver == null) {
            IntentFilter mgrFilter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mgrFilter.addAction("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mgrFilter.addAction("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mgrFilter.addAction("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mgrFilter.addAction("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.ERROR");
            mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, mgrFilter);
            }

        }
        updateControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is written back unless the manager is already saving it.
        if (playlistExpandable && !Audio223769_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding that was only requested is still unbound, because bindService already
        // registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these makes updateControls and setTrackTitle look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshing();

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio223769_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // check to see if we need to refresh the compact list file
                long secs = 86400000L;
                loadPlaylist(secs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager service reads the named file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. The second answer leads PlaylistManagerReceiver to expand the list
        // from resources.
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.action.LOAD", null, this,
                Audio223769_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223769_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setPlaylistFromService(Playlist newPlaylist) {
        // When the service holds a different playlist from the new one, the service is left
        // untouched. Otherwise the new list keeps the service's current track, first by item
        // equality and then by URI, and takes the service's player state before the service
        // receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new list
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void refreshList() {
        // The adapter is created once and only rebound afterwards. The saved scroll position comes
        // from getPreferences, a file separate from getPrefs().
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio223769));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(SM_PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this same list keeps
                // its position.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrackAt(int position) {
        // The item is fetched through the adapter, so nothing plays when no adapter is set or the
        // position has no row. The play intent is also used to bind when no binding exists yet,
        // and otherwise the controls are refreshed immediately.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private static final String SM_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SM_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String SM_PREF_LIST_INDEX = "listIndex";

    /**
     * Shuffle and repeat modes live in this named file, separate from the per-activity
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Enum.valueOf never returns null and throws on an unknown name, so the playlist, service
        // and SEQUENTIAL fallbacks apply only when getPrefs gives null.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SM_PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, with OFF as the stored default and the final fallback.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(SM_PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void savePlaylistPosition() {
        // The first fully visible row is stored, and NO_POSITION is stored as 0. The player state
        // name and current track index go in too, and commit writes synchronously before the
        // screen pauses.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SM_PREF_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this screen, whether or not it is
        // actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime grant exists for writing system settings, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // On confirmation the system write-settings screen opens for this package with request
        // code 50, which onActivityResult handles. Declining or cancelling clears the pending
        // action.
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available, and reports false only for
        // PHONE_TYPE_NONE.
        boolean hasTelephony = true;
        TelephonyManager teleman = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (teleman != null) {
            hasTelephony = teleman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used by setAsSound are accepted. Any other type
        // throws IllegalArgumentException.
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void setAsSound(int pos, int type) {
        // External storage must be mounted, the item must be a real track and not a live stream,
        // and a ringtone also needs telephony. The work is then handed to SetRingtoneService
        // together with the playlist folder.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ?
                        playlist.getItem(pos) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showRefreshing() {
        // If the menu item already exists its action view is expanded. Otherwise progressRunning
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void resetTitleBlink() {
        // Needs both the blinker and the time view. The view is forced visible because the blinker
        // may have stopped on its hidden phase.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Flipped on each blinker tick to alternate the time view's visibility.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    private boolean isNewBadHtml(String url) {
        // A null URL gives false. A URL gives false only when it equals the last stream that
        // returned no info.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or outside taps go to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Last text put in the title view. It is compared with the "no track" string to decide whether
     * a service title may overwrite it, and saved across recreation.
     */
    private String statusText;

    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state is honoured only while the service holds this playlist. Exactly one of
        // the play and pause buttons is visible afterwards.
        if (playing) {
            playing = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        // The manager receives a playlist holding only path, modes and id through the static
        // setCurrentPlaylist, along with the resource array ids to fill it. It saves after
        // expanding and then broadcasts PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio223769_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio223769/playlist_703262_679836_223769";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio223769_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223769_track_files);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223769_track_titles);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223769_track_descriptions);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223769_track_types);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223769_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These gate the context menu entries and the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set by cacheServiceConnection and nulled in onStop. Cache actions fall back to service
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private int swatchColor;
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is played once and then reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    private void updateControls() {
        // When the service holds this playlist, the seek bar takes its range and position from the
        // service. The title changes only if it is empty or the "no track" text, and a one-second
        // updater starts while playing. Otherwise every control returns to the idle state and the
        // rows are redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String progressText = "0:00";
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        progressText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(progressText);

                    progressText = "0:00";
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        progressText = TimeFormatter.format(pos);
                    }

                    setTotalTimeText(progressText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromUser) {
                        // Only drags by the user seek, so progress set by the updater or by
                        // broadcasts does not loop back into the service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service is playing. It stops once playback
        // stops or onStop has nulled the seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String progressText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        progressText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        // The playlist travels to the manager through the static setCurrentPlaylist rather than in
        // the intent. The PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.action.SAVE", null,
                Audio223769.this, Audio223769_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223769_playlist.json");
        Audio223769_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name string and is parsed back with valueOf.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sStatus);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // On stop, a real title is blanked, while the "no track" text stays in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While stopped, a new title is blanked if a real
                // title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The service's match is checked against the old list before the new one replaces it.
            // The manager's list then takes the stored modes, is synced with the service, shown
            // and saved back. A matching service gets the new instance, and a paused match
            // restarts the blink.
            String action = intent.getAction();
            if ("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceListMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio223769_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceListMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without saving, because the expand request
                // already asked the manager to save, and with the spinner hidden.
                boolean serviceListMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio223769_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceListMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev679836.app703262.Audio223769.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // Only an expansion error affects the UI, by hiding the spinner. Save and load
                    // errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Raw AsyncTask whose result is a Boolean telling whether any cache entry changed, so the rows
     * need a redraw. A cancelled task skips the redraw.
     */
    final private class CacheSyncTask extends AsyncTask {

        Audio223769 activity;

        @Override
        protected void onPostExecute(Object result) {
            boolean notify = (Boolean) result;
            if (!isCancelled() && notify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notify = false;
            // The cache service is read once, since onStop may clear the field while this runs.
            final AudioCacheService cacheService = activity.audioCacheService;
            // The playlist and audio service are also read once, so the loop works on a fixed list
            // even if the screen swaps its list meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // hasFile requires this flag as well as an existing cached file, so a false flag
                // unpins downloaded entries.
                boolean wifi = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Compare the service's playlist with this (maybe) different playlist.
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Without a matching playlist the current item is AudioItem.empty(), and the
                    // stop check below then covers every row.
                    AudioItem currentItem = playlistMatches ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row, so cancellation from onStop or a new connection
                        // ends the loop promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (cacheService.hasItem(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                // A flagged entry whose file is missing loses its flag. An
                                // unflagged entry in state DOWNLOADED gets its flag back when the
                                // file exists, and falls back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = wifi &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    boolean forcePin = hasFile;
                                    // Unpin if not on WiFi,
                                    // or if don't have the file
                                    if (!forcePin) {
                                        cacheService.setItemFlag(key, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = wifi &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (hasFile) {
                                        // Repin it if on WiFi and have the file
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark on anything but the service's current
                                // track becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistMatches || !currentTrack)) {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (playlistMatches) {
                                if (currentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        }
                                        notify = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                        notify = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download flags are reconciled, and the
                    // playback states are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.hasItem(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = wifi &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    boolean forcePin = hasFile;
                                    // Unpin if not on WiFi,
                                    // or if don't have the file
                                    if (!forcePin) {
                                        cacheService.setItemFlag(key, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = wifi &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (hasFile) {
                                        // Repin it if on WiFi and have the file
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object. onPostExecute casts it back.
            return new Boolean(notify);
        }

        @Override
        protected void onCancelled() {
        }
    }

}
