/*
 * Runs a playlist player screen: tracks appear in a RecyclerView, playback goes through a bound
 * AudioService and cached files through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers; onStop cancels the cache sync, unbinds and
 * unregisters them, so the service fields are only usable in between. The playlist is built from
 * resource arrays or loaded and expanded by Audio223772_PlaylistManager, whose broadcasts replace
 * it and push it into the service when that service plays the same list. Shuffle and repeat modes
 * are kept in one named preferences file and mirrored into both playlists; context-menu actions
 * set ringtones, share, download or show track info.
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
import android.content.res.Resources;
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
 * The activity is the click listener for the transport buttons, for playlist rows and for their
 * context menus. audioService stays null until playerConnection connects, so the handlers below
 * check it, or call isPlayingThisPlaylist, before sending any intent to the service.
 */
public class Audio223772 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean trackingEnabled = true;

    private int toolbarColor;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private String statusText;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the playlist row index of the track that waits for a permission result, because
     * onContextItemSelected passes the row index as the ringtoneType argument; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;

    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy; the
     * get() result is used as it is, so it can be null and every use checks it first.
     */
    private AudioService audioService;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, so repeated starts do not stack bindings.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection to AudioService; when it connects it aligns the activity's playlist with the
     * service's, refreshes the controls and then runs any autoplay request that arrived before the
     * service was available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            // A service paused on this list gets the blinking time display right away, as the
            // Paused broadcast would do, because that broadcast may have been sent before the
            // receiver saw this screen.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (seekHideHandler != null) {
                    seekHideHandler.start();
                }
            }
            // When the service has no tracks it is handed this list without autostart; when it
            // already holds the same playlist, the activity adopts the service's instance, so both
            // sides and the adapter share one object and see the same current index.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Autoplay is consumed once: an AutoPlayTrack extra of 3 plays row 3 and resets
                // the field to -1, and a pending flag without an index plays row 0;
                // refreshTrackList handles the case where the playlist arrives after the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode may fall back
            // to the service's modes, which only exist once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, so code that checks
            // only for null can still reach a service that has gone away.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    private PlaylistLoader cacheTask;
    /**
     * Connection to AudioCacheService; on connect it picks the shared cache file, hands over the
     * per-activity file name, and starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // selectCacheFile runs before mergeAndDelete, so the service already has its target
            // file chosen when it is handed the per-activity cache file name.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio223772_cache.dat");
            // Then the rows' cache entries are reconciled in the background; onStop cancels it.
            if (cacheSyncTask != null) {
                // A run left from an earlier connection is cancelled, so one task at a time walks
                // the rows and writes cache status.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio223772.this;
            // The thread-pool executor lets this run alongside other AsyncTasks, such as the
            // track-info tasks, instead of waiting in the default serial queue.
            cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset here; audioCacheService itself is set to null in onStop
            // when the binding is released.
            cacheBound = false;
            cacheTask = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio223772.CacheSyncTask cacheSyncTask;

    /**
     * Background reconciliation of cache entries with files on disk and with the service's play
     * state. doInBackground returns a Boolean that is true when any entry was changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execution; the task reads the activity's playlist and
         * services through this reference from its worker thread.
         */
        Audio223772 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean dirty = false;
            // The playlist and cache service are read once, so a stop or a reload on the main
            // thread cannot change them while this run iterates.
            Playlist trackList = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            AudioService audioService = activity.audioService;

            if (trackList != null && cache != null) {
                // When storage is unavailable, keepCache is false, so every entry flagged as
                // downloaded is unflagged and every DOWNLOADED entry is reset to NONE in this run.
                boolean keepCache = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                // With a connected service, play status is also synced for the row being played;
                // without one, only the file checks in the else branch run.
                if (audioService != null) {
                    boolean isActivePlaylist = trackList.isSamePlaylist(
                            audioService.getPlaylist());
                    // isCurrentItem is only used together with isActivePlaylist below, so
                    // comparing against the AudioItem.empty() placeholder for a list the service
                    // does not play cannot mark any row as current.
                    AudioItem currentItem = isActivePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = trackList.size();
                    // isCancelled is tested before each row, so cancel(true) from onStop or from a
                    // new connection stops the walk between rows.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = trackList.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemFileId = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (cache.hasItem(itemFileId)) {
                                CacheItem cacheItem = cache.getItem(itemFileId);
                                // An entry flagged as downloaded whose file is missing is
                                // unflagged; for example, a file removed from storage turns a row
                                // back to not-downloaded and marks the run dirty.
                                if (cacheItem.downloaded) {
                                    boolean itemCached = keepCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!itemCached) {
                                        cache.setItemFlag(itemFileId, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemCached = keepCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName);
                                    if (itemCached) {
                                        cache.setItemFlag(itemFileId, true);
                                    } else {
                                        cache.setItemStatus(itemFileId, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING entry that is not the service's current track on this
                                // list is set to STOPPED.
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.downloadFile(audioItem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                        itemStatus == CacheItem.CacheState.STREAMING) &&
                                        (!isActivePlaylist || !isCurrentItem)) {
                                    cache.setItemStatus(itemFileId,
                                            CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING from the service while it
                            // plays and PAUSED while paused; in any other service state its cache
                            // status is left as it is.
                            if (isActivePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setItemStatus(itemFileId,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(itemFileId,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    cache.setItemStatus(itemFileId,
                                            CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service no row is current, so only the downloaded flag and
                    // DOWNLOADED state are checked against the files.
                    int trackCount = trackList.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = trackList.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemFileId = audioItem.uri;
                            if (cache.hasItem(itemFileId)) {
                                CacheItem cacheItem = cache.getItem(itemFileId);
                                if (cacheItem.downloaded) {
                                    boolean itemCached = keepCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!itemCached) {
                                        cache.setItemFlag(itemFileId, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemCached = keepCache &&
                                            activity.isCachedFilePresent(cacheItem.fileName);
                                    if (itemCached) {
                                        cache.setItemFlag(itemFileId, true);
                                    } else {
                                        cache.setItemStatus(itemFileId, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean dirty = (Boolean) o;
            if (!isCancelled()) {
                if (dirty && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The row whose track info dialog 3 is fetching; it is saved in instance state, and onCreate
     * uses it to pick the reload age for the playlist.
     */
    private AudioItem pendingItem;
    /**
     * Set when the refresh progress is requested before the options menu exists;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
     * for a playlist that can be expanded.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist that Audio223772_PlaylistManager must expand
     * and save, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView; it can be replaced by a playlist-manager broadcast or by
     * the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * True while dialog 2 shows track info; cleared by its OK button or cancel, and saved so the
     * dialog's scroll position can be restored.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch for dialog 3; cancelled when the dialog is cancelled or the
     * activity is destroyed, and set to null by showTrackInfo.
     */
    MetadataTask infoTask;
    /**
     * The URI of the live stream whose last info lookup gave no data; isNewTrackInfo compares
     * against it so that stream is not fetched again. It is volatile because it is written from a
     * posted runnable and read elsewhere.
     */
    volatile String lastBadHtml;
    /**
     * Request to play row 0 once both the playlist and the service exist; onCreate resets it, so
     * it only becomes true if other code sets it.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1; consumed by whichever of
     * onServiceConnected or refreshTrackList first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The request code of the permission flow in progress: 1 for ringtone, 2 for notification
     * sound, 3 for alarm, -1 for none.
     */
    private int pendingPermissionRequest = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting icon tints; applyToolbarTheme replaces both with colors resolved from the toolbar
     * theme.
     */
    private int normalIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * Feature switches for the context menu: each one decides whether its item is added and
     * whether its handler in onContextItemSelected acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareItemVisible = true;

    /**
     * Builds share text for a row: the title followed by whichever of artist, album and year are
     * non-empty, in brackets and comma-separated; for example title Song, artist Band, album Live
     * gives "Song (Band, Live)". The result is always passed through the listening_to format
     * string, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotYear = false;
                String artistTag = item.artist;
                String albumTag = item.album;
                String yearTag = item.year;
                gotArtist = artistTag != null && artistTag.length() > 0;
                gotAlbum = albumTag != null && albumTag.length() > 0;
                gotYear = yearTag != null && yearTag.length() > 0;
                if (gotArtist || gotAlbum || gotYear) {
                    text = trackTitle + " (";
                    if (gotArtist) {
                        text = text + artistTag;
                        if (gotAlbum) {
                            text = text + ", " + albumTag;
                        }
                        if (gotYear) {
                            text += ", " + yearTag;
                        }
                    } else if (gotAlbum) {
                        text = text + albumTag;
                        if (gotYear) {
                            text += ", " + yearTag;
                        }
                    } else if (gotYear) {
                        text += yearTag;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }
                // Remote items add their URI after a space, so a shared stream can be opened by
                // the recipient.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the URI alone is used, and an item with neither leaves the text
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A track counts as stopped when it is not playing or when the service plays a different list;
     * exactly one of the play and pause buttons is visible. Both views are looked up lazily and
     * cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean stopped = !playing || !isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!stopped) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (stopped) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ticks once a second while the service plays, moving the seek bar and the elapsed time; it
     * stops rescheduling itself as soon as isPlaying is false or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service reports no position, so the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rebuilds the transport area from the service state; the seek bar is looked up again on every
     * call because onStop clears the field.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // A missing service or a service playing another list resets everything to the idle look
        // and redraws the rows, so no row keeps a playing marker from before.
        if (audioService == null || !isPlayingThisPlaylist() ) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTrackTitleSpinner();
            RecyclerView.Adapter rva = playlistView.getAdapter();
            if (rva != null) {
                rva.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service's title is only applied when no title view was cached or the status
            // still shows the no-track text, so a title set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                setTotalTimeText(TimeFormatter.format(totalTime));
            } else {
                setTotalTimeText("0:00");
            }
            // The ticker is only started while the service is playing; it stops itself when
            // playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is installed again on every refresh; only touch changes act, and they seek
        // the service only when it plays this list, otherwise just the time label moves.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Identity test used across the class: true only when both exist and isSamePlaylist matches
     * them, so the controls never act on a list the service plays for another screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks Audio223772_PlaylistManager to expand the playlist from resource arrays and save it to
     * Audio223772_playlist.json; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio223772_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio223772/playlist_703262_679836_223772";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The empty playlist built here, carrying this class name as id and the stored modes, is
        // handed over through the static setter before startService sends the intent.
        Audio223772_PlaylistManager.setCurrentPlaylist(expander.build());
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio223772_track_files);
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio223772_track_titles);
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio223772_track_descriptions);
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio223772_track_types);
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
                "Audio223772_playlist.json");
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);

        // Shows the refresh progress at once, or marks it pending until the menu exists; it is
        // hidden again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshItem();
    }

    /**
     * Stops the paused-time blinker and leaves the time visible, since the blinker can stop on
     * either visibility.
     */
    private void hideTrackTitleSpinner() {
        if (seekHideHandler != null && currentTimeView != null) {
            seekHideHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on first use and
     * swapping its list afterwards, then restores the saved scroll row and runs any pending
     * autoplay.
     */
    private void refreshTrackList() {

        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            RecyclerView.Adapter rva =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223772);
            playlistView.setAdapter(rva);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState under listIndex is restored, defaulting to the
            // top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts a track only when the service is stopped or is paused on
                // another playlist. A track already playing is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The index is cleared even when the service was busy, so an autoplay request is
                // tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay requested, the method ends here and autoPlayPending keeps its
                // false value.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads REPEAT_MODE from the named preferences with OFF as default, so the playlist and
     * service fallbacks are used only when getPreferences4 returns null; a stored name that is not
     * a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode storedMode;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            storedMode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            storedMode = null;
        }
        if (storedMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return storedMode;
    }

    /**
     * Same scheme for shuffle under the PLAYLIST_MODE key with SEQUENTIAL as default; the stored
     * preference wins over the playlist's and the service's modes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode storedMode;
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            storedMode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            storedMode = null;
        }
        if (storedMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return storedMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index into the activity's own preferences; commit writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePos == -1) {
                visiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", visiblePos);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private preferences used for the scroll row and player state.
     */
    private SharedPreferences getPreferences4() {
        return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Tints the shuffle button by mode; only the SEQUENTIAL and default cases reset the drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores it and shows an optional toast. Switching to SHUFFLE reorders the local
     * list and hands it to the adapter again so rows follow the new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (playlistView != null && playlistView.getAdapter() != null) ((PlaylistAdapter) playlistView.getAdapter()).setPlaylist(playlist);
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when the activity has no list or hasSameTracks
            // reports a difference, so a service list holding this list's tracks is not reshuffled
            // separately.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !svcPlaylist.hasSameTracks(playlist): true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Chooses the drawable and tint for the repeat button; ONE_TRACK uses the repeat-one icon, the
     * other modes the plain repeat icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Repeat mode is set on the service directly and on the local list, then stored and shown, so
     * the next call to getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }

    }

    /**
     * Play and transport buttons are sent to AudioService as startService intents, which keeps it
     * running after onStop unbinds. Prev and next move only the local index when the service plays
     * another list; shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vi = v.getId();
            if (vi == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this list and starts from its current index, or index
                    // 0 when there is no list, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex(): 0);
                    startIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vi == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (vi == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vi == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Off the service's list, previous and next only move the local current index
                    // and redraw the rows, so the marked row changes without playback.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter rva = playlistView.getAdapter();
                        if (rva != null) rva.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vi == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter rva = playlistView.getAdapter();
                        if (rva != null) rva.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vi == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vi == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Makes a row current and starts it in the service. The row's item is looked up through the
     * adapter, and a missing adapter or item ends the call after the playlist index was already
     * moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter rva = playlistView.getAdapter();
        AudioItem audioItem = rva != null ? ((PlaylistAdapter)rva).getItem(trackIndex)
                : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes refreshPlayerControls treat the title as unset
            // and take the service's now-playing text.
            trackTitleView = null;
            // Without a bound service, the same start intent is used to bind, and the connection
            // callback then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M no runtime check exists for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio223772.this);
        } else {
            return true;
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * statusText is stored even when the view is missing, so it is saved in instance state and
     * restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Visibility for the next blink tick, flipped by the Blinker runnable.
     */
    private boolean blinkVisible;
    /**
     * Main-thread handler used to post dialog changes from the track-info callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Blinks the current time while playback is paused.
    private Blinker seekHideHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each Blinker tick shows or hides the time text and flips the flag, so the time
            // flashes while paused until hideTrackTitleSpinner stops it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Row taps play that row; a negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The cache service is read once into a local, because CacheSyncTask calls this from a worker
     * thread while onStop may set the field to null; an empty file name counts as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts or finishes a ringtone, notification or alarm assignment. The request code and row
     * index are stored first so that the rationale dialog or onRequestPermissionsResult can finish
     * the job; with the storage permission already granted, codes 1, 2 and 3 go straight to
     * setAsSound.
     */
    private void requestRingtonePermission(int requestCode, final int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is used, so the result arrives in
                                // onRequestPermissionsResult under the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio223772.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears both pending values, so a later
                                // result cannot apply an old row.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        } else {
            // Here ringtoneType holds the row index, and the request code picks the sound type.
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package under request code 50;
     * onActivityResult then continues with requestRingtonePermission if writing is allowed by
     * then.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent wrsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        wrsIntent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
                        startActivityForResult(wrsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Both buttons share one listener that tells them apart by whichButton, and back or outside
     * taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * True for any URI other than the live stream whose last lookup came back empty; a null URI
     * gives false.
     */
    private boolean isNewTrackInfo(String bad7html) {
        return bad7html != null && !bad7html.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private void showToast(String message) {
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
     * Asks Audio223772_PlaylistManager to load Audio223772_playlist.json with the given maximum
     * age in milliseconds; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent plIntent = new Intent("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.LOAD",
                null, this, Audio223772_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
                "Audio223772_playlist.json");
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(plIntent);
    }

    /**
     * The current list is handed over through the static setter before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.action.SAVE",
                null, this, Audio223772_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
                "Audio223772_playlist.json");
        Audio223772_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    // Without a refresh menu item yet, remember to start the progress once it exists.
    private void showRefreshItem() {
        // The refresh item's action view is expanded to show progress, and the pending flag is
        // cleared because the request is now on screen.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Resolves the icon tints: -1 means take the text color of the toolbar theme, any other value
     * is used directly. activeIconColor starts equal to normalIconColor and becomes the theme's
     * secondary color when a toolbar theme exists; the play, pause, prev, next and time views take
     * normalIconColor and the shuffle and repeat buttons activeIconColor.
     */
    private void applyToolbarTheme(int toolbarPopupTheme) {
        int themeAttr;
        int primaryColor = toolbarPopupTheme;
        if (primaryColor == -1) {
            themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context defTheme = ThemeUtils.getThemedContext(this, themeAttr);
                primaryColor = ThemeUtils.getTextColor(defTheme);
                normalIconColor = primaryColor;
            }
        } else {
            normalIconColor = primaryColor;
        }
        activeIconColor = normalIconColor;
        int defTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defTheme != 0) {
            Context theme = ThemeUtils.getThemedContext(this, defTheme);
            activeIconColor = ThemeUtils.getSecondaryColor(theme, normalIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalIconColor);
        }
        TextView trackInfo = (TextView)findViewById(R.id.time_current);
        if (trackInfo != null) {
            trackInfo.setTextColor(normalIconColor);
        }
        ImageView backIcon = (ImageView) findViewById(R.id.prev);
        if (backIcon != null) {
            backIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackInfo1 = (TextView)findViewById(R.id.time_total);
        if (trackInfo1 != null) {
            trackInfo1.setTextColor(normalIconColor);
        }
    }

    // Adopts the service's playlist position and state when it plays the same playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service holds a different instance of the same playlist, the loaded list takes
        // the service's current index, falling back to finding the service's current item by
        // identity and then by URI. Example: if the service plays the item at index 4 and the
        // loaded list holds it at index 2, index 2 becomes current.
        if (audioService != null && loadedPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
                        // A service list of a different playlist leaves the service untouched and
                        // returns.
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the loaded list, so rows show the
                // right marker after a reload.
                loadedPlaylist.playerState = audioService.getState();
            }
            // The service ends up holding the loaded list, including when it had no list at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives AudioService broadcasts and maps them to the controls; everything is ignored while
     * the service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Only react when playing the playlist
                return;
            }
            if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; valueOf throws for any other string
                // and for a missing extra.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // time, before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleSpinner();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        hideTrackTitleSpinner();
                        break;
                    // Paused starts the time blinker; Playing and Preparing stop it through
                    // hideTrackTitleSpinner.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (seekHideHandler != null) {
                            seekHideHandler.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleSpinner();
                        // Clear the status text unless it shows the "no track" message
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so their playing markers follow the
                // service.
                RecyclerView.Adapter rva = playlistView.getAdapter();
                if (rva != null) rva.notifyDataSetChanged();
            } else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message; with the service stopped and another
                // title on screen, the title is blanked instead.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }
                setTrackTitle(playingText);
            } else if ("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the list from the static getter,
     * apply the stored modes, sync it with the service and redraw; NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests the service against the
                // previous list; a service with no list also qualifies.
                boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio223772_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Stored shuffle and repeat preferences override whatever modes the loaded
                    // file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away, while an expanded list relies on
                    // the SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (seekHideHandler != null) {
                            seekHideHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio223772_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen, by hiding the refresh progress.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * The menu group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 the sound types and 4
     * share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {

        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as its switch.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; with writing now allowed and a request
        // still pending, the storage-permission step is resumed with the same code and row.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 apply the chosen sound to the stored row when the first permission was granted;
     * both pending values are cleared afterwards for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Validates before handing off to SetRingtoneService: external storage must be mounted, the
     * row must exist and not be a live stream, and a ringtone also needs a phone radio. Each
     * failure shows a toast naming the sound type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex): null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the sound type go to SetRingtoneService, which
                // answers with RINGTONE_SET or ERROR broadcasts.
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
                svcIntent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svcIntent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svcIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the row index; an id of -1 goes straight to super. Groups 1 to 6 come from
     * onCreateItemContextMenu; the inner switch handles groups 11 to 19 and passes unknown groups
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Track info: the row is stored as pendingItem and dialog 3 starts the metadata
                // fetch in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Each sound type first needs write-settings access, then the storage permission;
                // the row index travels as the second argument.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        break;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        break;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        break;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text comes from buildNowPlayingText; an empty result
                                // is replaced by the app label in the listening_to format.
                                String nowText = buildNowPlayingText(audioItem);
                                if (nowText.length() == 0) {
                                    nowText = getString(R.string.listening_to,
                                            AppLabels.getLabel(Audio223772.this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Download and play: a PendingIntent that starts AudioService on this row
                        // is built first and passed to the cache service, directly or through a
                        // DOWNLOAD intent when it is unbound, so playback begins once the file
                        // arrives.
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    int playId = IdGenerator.next();
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent(
                                            "com.mivorio.dev679836.app703262.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    playIntent.putExtra(
                                            "com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio223772_PlaylistManager.getKeyPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
                                    }
                                    // The play intent also carries a PendingIntent that reloads
                                    // Audio223772_playlist.json through the playlist manager.
                                    Intent loadIntent = Audio223772_PlaylistManager.createLoadIntent(this,
                                            "Audio223772_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                    loadIntent, 0));
                                    // A fresh IdGenerator value is used as request code, which
                                    // keeps this PendingIntent apart from others with the same
                                    // action.
                                    PendingIntent pi = PendingIntent.getService(this, playId, playIntent, 0);
                                    if (pi != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadAudio(audioItem.uri, false, true, pi);
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                    "com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", pi);
                                            startService(downloadIntent);
                                        }
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        // Plain download without autoplay, through the bound cache service or a
                        // DOWNLOAD intent when it is unbound; rows that are not downloadable or
                        // are live streams are skipped.
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            return true;
                        // Cancelling a download needs the bound cache service; without it the call
                        // does nothing.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            return true;
                        // Groups 14 and 15 both play the row, then fall through to the analytics
                        // calls below the switch.
                        case 14:
                        case 15:
                            playTrack(index);
                            break;
                        case 16:
                            // Pause and stop act only when the service plays this playlist and the
                            // row is its current track.
                            if (audioService != null && playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                            return true;
                        case 17:
                            if (audioService != null && playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                            return true;
                        // Restart from the beginning: on the current row of this list the service
                        // also seeks to 0; in every case with a cache service the saved progress
                        // is reset to 0 and rows redraw.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean update = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                                    }
                                    update = true;
                                } else if (audioCacheService != null)  {
                                    audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                                    update = true;
                                }
                                if (update) {
                                    RecyclerView.Adapter rva = playlistView.getAdapter();
                                    if (rva != null) {
                                        rva.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        // Deletes the row's cached file, through the bound service or a DELETE
                        // intent when it is unbound.
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(audioItem.uri);
                                    } else {
                                        Intent deleteIntent = new Intent(
                                                "com.mivorio.dev679836.app703262.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223772_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Static helper shared by every instance; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Resolved once in onCreate and used as the fallback share text when no track text exists.
     */
    int appLabelId = -1;

    /**
     * Sets up the controls and list, restores saved dialog and title state, reads the autoplay
     * extra, then gets a playlist: built directly when not expandable, loaded from file when
     * expandable, or left to the manager when it is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio223772_activity_title);

        // The controls layout is inflated into the stub; a null result hides the stub.
        ViewStub previewStub = (ViewStub) findViewById(R.id.music_controls);
        if (previewStub != null) {
            previewStub.setLayoutResource(R.layout.music_controls);
            previewStub.setInflatedId(View.NO_ID);
            View columnLayout = previewStub.inflate();
            if (columnLayout == null) {
                previewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list has a fixed size, so adapter changes do not remeasure the RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean shouldRetrieveTrackInfo = false;
        // Keys restored here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldRetrieveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Only when the manager is not already busy does this screen start its own build or load.
        if (!Audio223772_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223772_track_types, R.array.Audio223772_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio223772/playlist_703262_679836_223772";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio223772_track_files,
                        R.array.Audio223772_track_titles, R.array.Audio223772_track_descriptions,
                        R.array.Audio223772_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            } else {
                refreshNeeded = true;
                // A track info dialog showing or pending passes a maximum age of 0 instead of
                // 86400000 ms (24 hours) to the load.
                loadPlaylist(showingTrackInfo || shouldRetrieveTrackInfo ? 0 : 86400000);
            }
        } else {
            // With the manager already loading, the expandability is recomputed on a fresh start
            // only; after recreation the saved values stay, and an expansion in progress shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223772_track_types, R.array.Audio223772_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio223772_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The metadata task is cancelled so it cannot post into a destroyed activity; the service
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A swatch color of -1 leaves the controls' background as it is; the title text color always
     * goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            // Update the background of the transport controls
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    /**
     * The scroll row and player state are saved on every pause, so refreshTrackList can restore
     * them after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio223772_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so it stops between rows
        // instead of using a service this activity no longer holds.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A connection that is bound or still binding is unbound, because unbindService throws
        // for a connection that was never bound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        // Receivers are unregistered here and registered again in onStart, so broadcasts reach
        // this screen only while it is started.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * The share item is forced into the toolbar when visible; the refresh item is kept only when
     * refreshNeeded, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleModeSelection = shuffleModeMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeSelection != null) {
                    shuffleModeSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatModeSelection = repeatModeMenu.findItem(repeatModeId);
                if (repeatModeSelection != null) {
                    repeatModeSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share uses the service's now-playing text and remote URI when it is prepared, otherwise the
     * playlist's current row, and falls back to the app label. The shuffle items report
     * itemHandled false, so they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;
        case R.id.share:
            String nowText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowText = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (nowText.length() > 0) {
                        nowText += " ";
                    }
                    nowText += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem current = playlist.getCurrentItem();
                nowText = buildNowPlayingText(current);
            }
            if (nowText.length() == 0) {
                nowText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowText);
            startActivity(shareIntent);
            itemHandled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
            break;
        case R.id.repeat_mode_single:
            // Repeat items only act when a playlist exists; without one they also go to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
            break;
        // Refresh saves the scroll state before asking for a new expansion.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            itemHandled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            itemHandled = true;
            break;
        }
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Reads the player type preference, binds both services once, and registers the three
     * receivers. refreshPlayerControls then runs at once and, with no connected service yet, shows
     * the idle state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType  = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            startIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service; cacheConnection keeps its instance.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev679836.app703262.Audio223772.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
        refreshPlayerControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to the screen an expandable list is refreshed from the manager's last status:
     * EXPANDED expands again and SAVED reloads with a maximum age of 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio223772_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info fields, the dialog scroll position while dialog 2 is showing, the
     * refresh flags and the status text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
           outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Dialog 2 shows track info from a freshly inflated view kept in trackInfoView; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Only a running task leads to removal of the dialog here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 fills each section from the trackInfo fields, hiding heading, line and text
     * together when a field is empty. Dialog 3 starts the metadata fetch for pendingItem on each
     * preparation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A live stream is fetched only when its URI differs from the last one that
                    // returned nothing; otherwise the dialog opens at once with empty info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataListener infoCallbacks = new MetadataListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            Downloader liveTask = new Downloader(infoCallbacks);
                            infoTask = liveTask;
                            liveTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        MetadataListener taskCallbacks = new MetadataListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        // Assets are opened through the AssetManager, prefixed with the playlist
                        // folder when one is set; other items are fetched by URI.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(taskCallbacks);
                            infoTask = assetTask;
                            try {
                                String assetPath = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // An asset that cannot be opened closes the progress dialog
                                // through a posted runnable, after onPrepareDialog has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlMetadataTask uriTask = new UrlMetadataTask(taskCallbacks);
                            infoTask = uriTask;
                            uriTask.execute(audioItem.uri);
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
        }
    }

    /**
     * Callback target of every metadata task: it clears the task and pending item, then on the
     * main thread swaps the progress dialog for the info dialog, scrolled to the top. A live
     * stream with no info is remembered in lastBadHtml so it is not fetched again.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (audioItem.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info. With info, a non-empty song
     * title is added below the item title after a blank line, and the stream stats become five
     * lines: online status, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are always left empty, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String liveStreamStats;
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine + info.getSongTitle() : item.title;
            liveStreamStats =
                    getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            liveStreamStats = "";
        }
        trackInfoShoutcast = liveStreamStats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
