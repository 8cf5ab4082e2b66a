/*
 * Shows one playlist of audio tracks as a list with a play, pause, previous, next, shuffle and
 * repeat panel, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloaded copies of the tracks. The playlist is either built at once from resource arrays or,
 * when expandable, loaded and expanded in the background by Audio223734_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Both services are bound in
 * onStart and released in onStop together with the three local receivers, so service-driven screen
 * updates only happen between those two calls. The playlist field, the two service references and
 * statusText are shared by the receivers, the service connections, the menus and the seek bar
 * updater. Per-track context actions cover track info dialogs, sharing, downloads, playback
 * commands, and setting a track as ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as click listener for the control panel buttons and as row-click and context-menu listener
 * for PlaylistAdapter, which is built with this activity passed three times in refreshList.
 */
public class Audio223734 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean logEnabled = true;
  /**
   * One helper shared by every instance of the activity; isParentReachable asks it about the
   * parent under the key material.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Handles the audio service's local broadcasts registered in onStart. Every broadcast is dropped
   * unless isPlayingCurrent is true, so playback of some other playlist never changes this
   * screen's panel or rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrent()) {
        return;
      }
      if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
        intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException for a state name with no constant and
        // NullPointerException when the extra is missing, so the service must always send a valid
        // state name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
          case Stopped:
          {
            // Clear the progress shown in the seek bar
            if (seekBar == null) {
              // onStop nulls seekBar, so a Stopped broadcast after a restart looks the view up
              // again before resetting it.
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            // Stop blinking the current position
            stopBlinking();
            // Clear the Now Playing message unless it already says there is no track
            if (statusText != null && !statusText.equals(Audio223734.this.getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing:
          {
            // bindPlayerControls reloads max, position and both times from the service and, while
            // playing, schedules seekBarUpdater to keep the bar moving.
            bindPlayerControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Preparing:
          {
            // While preparing, the title comes straight from the service and
            // updatePlayPauseButtons(true) already shows pause, so the new track appears before it
            // can report a position.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            // Clear the progress shown in the seek bar
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            // A paused track makes the current time blink; stopBlinking in the other states stops
            // it and restores the view to VISIBLE.
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
          default:
            break;
        }
        // Synchronize the list appearance with the current track status
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra goes straight into the bar, so it must use the same unit as the max
          // taken from getDuration in bindPlayerControls; a missing extra gives 0 and shows 0:00.
          int seekPosition = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no-track message. A non-empty text is blanked
        // instead when the service is stopped and the title isn't already no-track, matching the
        // Stopped branch so an old title does not come back after a stop.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = Audio223734.this.getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                && statusText != null && !statusText.equals(Audio223734.this.getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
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
      if (!"com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces this
   * activity's playlist, a failed load starts an expansion, and an expansion error ends the
   * refresh progress. The new list is read from the manager's static current playlist, not from
   * the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: true when the service has no playlist or holds
        // this one. Only then is the service switched to the new list below, so another screen's
        // playback is left alone.
        boolean wasPlayingThisActivity = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Load new playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio223734_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // attachServiceQueue moves the service's current track onto the new playlist object when
          // both describe the same playlist, so the highlighted row and next or previous keep
          // following the playing track.
          attachServiceQueue(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is written back through savePlaylist, which sets it as the manager's
          // current playlist and starts the SAVE action.
          savePlaylist();
          // Update the service playlist if it was playing in this activity playlist
          if (wasPlayingThisActivity) {
            audioService.setPlaylist(playlist);
            // retryCount is reset to 0 whenever the service is given a playlist.
            audioService.retryCount = 0;
          }
          bindPlayerControls();
          // bindPlayerControls never starts the blinker itself, so a paused track of this playlist
          // starts blinking here.
          if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        expandPlaylist();
      } else if ("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as for PLAYLIST_LOADED, but with no savePlaylist call, since
        // expandPlaylist already sets the save-after-expanding extra, and with no
        // bindPlayerControls; the refresh progress is hidden whether or not a playlist came back.
        boolean wasPlayingThisActivity = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Load new playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio223734_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachServiceQueue(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Update the service playlist if it was playing in this activity playlist
          if (wasPlayingThisActivity) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshAction();
      } else if (!"com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is parsed with valueOf, which throws on a name with no constant. Only
        // ERROR_EXPANDING has an effect, ending the refresh progress that expandPlaylist started.
        String statusString = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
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
   * Reconciles the cache service's record for each playlist track with the files on disk and with
   * the service's current track, off the main thread, then redraws the list if any record changed.
   * Its inputs are read through the activity field, which must be set before execution, as
   * cacheConnection does.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio223734 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Set to true whenever any cache record is changed; it becomes the task result that
      // onPostExecute uses to decide on a redraw.
      boolean refresh = false;
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      if (playlist != null && activity.cacheService != null) {
        // With no storage available useCached is false, so every file counts as missing: each
        // flagged record loses its flag and each DOWNLOADED record falls back to NONE.
        boolean useCached = NetworkState.isStorageAvailable();
        boolean downloadFromCache = NetworkState.isDownloadAllowed();
        if (audioService != null) {
          // isPlaying only means the service holds this same playlist, not that audio is sounding;
          // audioService.isPlaying is checked separately further down.
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          // AudioItem.empty() is used as the playing item when another playlist is playing, so the
          // isPlayingThisItem test below is meant not to single out any track of this list.
          AudioItem playingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex += 1) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              String trackUrl = trackItem.uri;
              boolean isPlayingThisItem = trackItem.matches(playingItem);
              // Tracks without a cache record skip the reconciliation, but the playing-state block
              // below still runs for them.
              if (activity.cacheService.hasItem(trackUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                // Keeps the downloaded flag and the DOWNLOADED state in step. A flagged record
                // whose file is gone loses its flag. An unflagged DOWNLOADED record gets the flag
                // if its file exists, else its state falls back to NONE. Example: state
                // DOWNLOADED, flag false, file present, so the flag is set to true and refresh
                // becomes true.
                if (cacheItem.downloaded) {
                  boolean exists = useCached && activity.cachedFileExists(cacheItem.fileName);
                  if (!exists) {
                    activity.cacheService.setItemFlag(trackUrl, false);
                    refresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = useCached && activity.cachedFileExists(cacheItem.fileName);
                  if (exists) {
                    activity.cacheService.setItemFlag(trackUrl, true);
                  } else {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                  }
                  refresh = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED records start downloading only when downloads are allowed and the track
                // is downloadable and not a live stream. PLAYING or STREAMING records of tracks
                // the service is not on are reset to STOPPED, so only one row stays marked as
                // active.
                if (downloadFromCache && state == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(trackItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaying || !isPlayingThisItem) {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                    refresh = true;
                  }
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; in any other service state its record is left as it is.
              if (isPlaying && isPlayingThisItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                  }
                  refresh = true;
                } else if (audioService.isPaused()) {
                  activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                  refresh = true;
                }
              }
            }
          }
        } else {
          // With no audio service only the downloaded-flag reconciliation runs, and no playing
          // states are touched, since nothing is known about playback.
          int trackCount = playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex += 1) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
              String trackUrl = trackItem.uri;
              if (activity.cacheService.hasItem(trackUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                if (cacheItem.downloaded) {
                  boolean exists = useCached && activity.cachedFileExists(cacheItem.fileName);
                  if (exists) {
                    // A flagged record whose file still exists needs no change and does not cause
                    // a redraw.
                    continue;
                  }
                  activity.cacheService.setItemFlag(trackUrl, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    // Unflagged records in any state but DOWNLOADED need nothing and do not cause
                    // a redraw.
                    continue;
                  }
                  boolean exists = useCached && activity.cachedFileExists(cacheItem.fileName);
                  if (exists) {
                    activity.cacheService.setItemFlag(trackUrl, true);
                  } else {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                  }
                }
                refresh = true;
              }
            }
          }
        }
      }
      // Returned boxed because the raw AsyncTask passes its result as Object; onPostExecute casts
      // it back.
      return new Boolean(refresh);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean refreshValue = (Boolean) result;
      // A task cancelled by onStop must not touch the views; onStop also clears the cacheSyncTask
      // field.
      if (isCancelled()) {
        return;
      }
      if (refreshValue && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared helper for this activity under the key material.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int background, int foreground) {
    // A background of -1 means no swatch color was found, so the panel keeps its color; the
    // foreground still goes to applyThemeColors, where -1 means derive colors from the toolbar
    // theme.
    if (background != -1) {
      toolbarColor = background;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foreground);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers all three receivers with this manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio223734_activity_title);

    // Inflate the music controls panel
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility on
    // every state change; the other buttons only need their click listener.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setOnClickListener(this);
    }
    ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setOnClickListener(this);
    }

    // recyclerView must exist in the layout: it is used without a null check here and in several
    // later methods.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the app label resource as not yet resolved; it feeds the share text fallback.
    if (appNameRes == -1) {
      appNameRes = AppLabels.getLabelId(this);
    }

    boolean waitingForTrackInfo = false;
    // waitingForTrackInfo is true when the activity is recreated while the track info dialog was
    // shown or a metadata fetch was pending; it makes the playlist load below use a max age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      waitingForTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        waitingForTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring statusText through setTrackTitle puts the last title back on screen before the
      // service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack from the launching intent names a track to start once both the playlist and
      // the service are available, in refreshList or in playerConnection; -1 means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is still loading or expanding, nothing is loaded here; the result arrives
    // through PlaylistManagerReceiver. Otherwise an expandable playlist is loaded asynchronously
    // through the manager, and a fixed one is built at once from the resource arrays.
    if (!Audio223734_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio223734_track_types, R.array.Audio223734_track_files);
      if (playlistExpandable) {
        // Load the saved playlist, forcing a reload while track info is pending
        needRefreshAction = true;
        // Example: a fresh start with no track info pending passes 86400000 as the max age; a
        // recreation during a track info fetch passes 0.
        loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ? 86400000L : 0L);
      } else {
        // Build the playlist directly from the resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio223734/playlist_703262_679836_223734";
        expander = expander.addTracks(this,
          R.array.Audio223734_track_files, R.array.Audio223734_track_titles,
          R.array.Audio223734_track_descriptions, R.array.Audio223734_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // While the manager is busy, a fresh start only computes whether the list is expandable,
      // which decides if the refresh menu item is kept; the list stays empty until the manager's
      // broadcast arrives.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio223734_track_types, R.array.Audio223734_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio223734_PlaylistManager.isExpanding(this)) {
        // showRefreshAction expands the refresh item now or, if the menu does not exist yet, sets
        // progressStartPending so onCreateOptionsMenu does it.
        showRefreshAction();
      }
    }

    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 derives the panel colors from the toolbar theme; onToolbarSwatchReady can later apply a
    // swatch foreground instead.
    applyThemeColors(-1);
  }

  /**
   * Starts the manager with the LOAD action for the JSON file and the given max age, unchanged;
   * the outcome is handled by the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches of
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.action.LOAD",
      null, this, Audio223734_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223734_playlist.json");
    loadIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Hands the manager an empty playlist carrying this activity's path, id and modes as its static
   * current playlist, set before startService, plus the four resource array ids to fill it from.
   * The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio223734_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio223734/playlist_703262_679836_223734";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio223734_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio223734_track_files);
    expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio223734_track_titles);
    expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio223734_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio223734_track_types);
    expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223734_playlist.json");
    expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * The playlist travels through the manager's static current playlist rather than the intent, so
   * it is set before the SAVE action starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.action.SAVE",
      null, this, Audio223734_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223734_playlist.json");
    Audio223734_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * first fully visible row that savePlaybackState stored.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio223734));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play needs a connected service: an explicit AutoPlayTrack index, else track 0 when
    // autoPlayPending is set. It starts only if the service is stopped, or paused on another
    // playlist, so current playback is not cut off. Example: service paused on this playlist with
    // AutoPlayTrack 3, so nothing plays but the index is still reset to -1.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          // Without a pending auto-play the method returns here, before the flag reset, which
          // would not change anything.
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Acts only with a connected service and a new list. A service playlist that differs from the
   * current one and is not the same playlist as the new one makes the method return without
   * touching the service. Otherwise the new list takes the service's track index and player state
   * and is handed to the service.
   */
  private void attachServiceQueue(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Find the track the service is playing in the new playlist
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service index is trusted only if it points at the item the service reports as
          // current; otherwise the item is searched by identity, then by URI. Example: index 2 but
          // the current item sits at 5 in the new list, so 5 is used. A result of -1 fails
          // isValidIndex and the new list keeps its own index.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes over the service's player state, which savePlaybackState later
        // stores.
        newPlaylist.playerState = audioService.getState();
      }
      // Every place that hands a playlist to the service also resets retryCount to 0; keep the
      // two steps together.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Counts the file as missing for a null or empty name or an unbound cache service; otherwise the
   * cache service resolves the path and the disk is checked. CacheSyncTask calls it off the main
   * thread.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
      && new File(cacheService.getFilePath(fileName)).exists();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean handled = false;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the action bar only when shareMenuVisible is true, and removed
    // otherwise.
    if (shareMenuVisible) {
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
    // The refresh item is kept only when needRefreshAction is set, i.e. for expandable playlists;
    // its reference lets showRefreshAction and hideRefreshAction expand or collapse it, and a
    // request made before the menu existed is applied here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base class gets the inflater and the menu with handled false, and its answer is
    // returned.
    handled = super.onCreateOptionsMenu(inflater, menu, handled);
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored modes each time the menu opens; any repeat
    // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id = R.id.shuffle_mode_on;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        }
        MenuItem subItem = subMenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem subItem = subMenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean override = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // Scroll position and current track go into preferences before the list is rebuilt by
        // expansion.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        override = true;
        break;
      case R.id.goto_current_track:
        Toast
          .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
        override = true;
        break;
      case R.id.shuffle_mode_on:
        // Shuffle entries pass a null status text, so no toast is shown, and leave override false,
        // so the base class also receives the item.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat entries act only with a playlist; without one the item is passed on to the base
        // class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          override = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          override = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          override = true;
        }
        break;
      case R.id.share: {
        // The text prefers the service's now-playing line plus the URI of a remote current item,
        // falls back to the playlist's current item, and finally to the app label, each wrapped in
        // listening_to. Example: service text S and remote item URI U give listening_to(S), a
        // space, then U.
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
          String newStatus = audioService.getNowPlayingText();
          if (newStatus != null && newStatus.length() > 0
            && !newStatus.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, newStatus);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = getNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
            AppLabels.getLabel(Audio223734.this, appNameRes));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        override = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as a start command carrying the service's own stop action and class
          // rather than as a direct method call.
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
        override = true;
        break;
      default:
        break;
    }
    // Items not handled above go to the base class; handled ones return true.
    if (!override) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // A stopped screen coming back re-syncs an expandable playlist from the manager's last status:
    // EXPANDED expands again, SAVED reloads with the 86400000 max age, and other statuses leave
    // the list as it is.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio223734_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamingMode = PodcastPreferences.getPlayerType(this);
    // serviceBinding prevents a second bindService while the first is pending; onStop clears both
    // flags after unbindService.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent audioIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
      // The player type extra is 0 here, as in every play intent of this class.
      audioIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound beside the audio service; cacheConnection keeps its instance.
    // cacheBinding blocks a second bindService in the same way until onStop.
    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only while its field is null; onStop unregisters it
    // and nulls the field, so each start pairs with one stop.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223734.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Called before the service connects, this first shows the stopped, no-track state;
    // playerConnection calls it again once connected.
    bindPlayerControls();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause so refreshList can scroll back and the current track is kept in
    // preferences.
    savePlaybackState();
    retainingInstance = false;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // NO_POSITION, when no row is fully visible, is stored as 0. playerState and currentTrack
      // are written only with a playlist, and commit writes synchronously.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the track info dialog state and the refresh and expandable flags that onCreate
    // restores. The scroll offset is read from the live dialog only while it is shown; otherwise
    // the key is not written and restores as 0.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onDestroy() {
    // A running metadata fetch is cancelled here; its listener would otherwise call showTrackInfo,
    // which posts showDialog through handler.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent = null;
    int requestId;
    // The item id carries the playlist position and the group id the action; an id of -1 and
    // unknown groups go to the base class.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          // Groups 1 to 3 first need WRITE_SETTINGS on API 23 and up; without it a confirm dialog
          // leads to the system screen and onActivityResult resumes with the saved group and row.
          if (canWriteSettings()) {
            setSoundWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          int errorStringId = 0;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String nowPlaying = getNowPlayingText(audioItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                  AppLabels.getLabel(Audio223734.this, appNameRes));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              errorStringId = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorStringId = R.string.error_no_playlist;
          }
          if (errorStringId != 0) {
            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Set before showDialog(3) because onPrepareDialog reads pendingTrackItem to choose
            // the fetch, and removes the progress dialog when it is null.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The play intent is wrapped in a PendingIntent the cache service is given for after
            // the download; it carries the track index, playlist id, the manager prefs name and a
            // second PendingIntent that reloads the playlist JSON.
            requestId = IdGenerator.next();
            Playlist playlist = this.playlist;
            String title = audioItem.title;
            // Intent that plays the track once the cache service has downloaded it
            Intent playIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, Audio223734.this,
              AudioService.class);
            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX", Audio223734_PlaylistManager.getPrefsName());

            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
            }

            // Create an intent to load the playlist if it is gone when the cache service finishes
            Intent loadPlaylistIntent = Audio223734_PlaylistManager.createLoadIntent(Audio223734.this, "Audio223734_playlist.json");
            playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(Audio223734.this, IdGenerator.next(), loadPlaylistIntent, 0));

            PendingIntent doWhenDoneIntent = PendingIntent.getService(this, requestId, playIntent, 0);
            if (doWhenDoneIntent != null) {
              // With the cache service bound the download is requested directly; otherwise a
              // DOWNLOAD start command carries the same URI, autoplay flag and PendingIntent.
              if (cacheService != null) {
                cacheService.downloadAudio(audioItem.uri, false, true, doWhenDoneIntent);
              } else {
                intent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", doWhenDoneIntent);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(Audio223734.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Plain download without autoplay, only for downloadable tracks that are not live
            // streams, through the bound service or a DOWNLOAD command.
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause, like stop in group 17, acts only on the row the service is on in this same
        // playlist; retryCount is reset and auto-start turned off before the command.
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
        break;
      case 17:
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
        break;
      case 18:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          // On the current row the player seeks to 0 and the stored progress is cleared; on other
          // rows only the stored progress is cleared, which needs the cache service. The list is
          // redrawn only if something changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUrl(index), 0);
            }
            handled = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(
              playlist.getUrl(index), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on the way out, unless the manager is saving it already or
    // expanding it (expanding saves afterwards).
    if (playlistExpandable && !Audio223734_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The sync task reads cacheService through the activity, so it is cancelled before the cache
    // service is unbound below.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // unbindService also runs when binding was only requested, since bindService was already
    // issued; resetting both flags lets onStart bind again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
    }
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
    // Dropping the cached views makes later calls look them up again; a null trackTitleView also
    // makes bindPlayerControls rewrite the title from the service.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service instance comes from the binder's reference, which can be null; the steps below
      // check audioService before use.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      bindPlayerControls();
      if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A non-empty service playlist that is the same as this one is adopted, so activity and
          // service share one instance and its index and state; a different non-empty one is left
          // playing. An empty or missing service playlist is replaced by this activity's list.
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (playlist.isSamePlaylist(servicePlaylist)) {
              // The service already holds this playlist, use its instance
              playlist = servicePlaylist;
              audioService.retryCount = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            // Attach this activity's playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
          }
          // Auto-play here starts without the stopped-or-paused check that refreshList applies.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The shared cache file is selected and this activity's own file merged into it before the
      // sync task starts reconciling records.
      cacheService.selectCacheFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio223734_cache.dat");
      // The records are then checked against the files on disk and the playing track; onStop
      // cancels the task.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio223734.this;
      cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      playlistAdapterHolder = null;
    }
  };

  /**
   * The playlist index is set before the row check. Nothing starts without an adapter item at that
   * index or a service reference. Otherwise the service gets the playlist and a play command with
   * the index; if it is not bound, it is bound with the same intent and the controls are refreshed
   * on connection instead.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // A null trackTitleView makes bindPlayerControls rewrite the title from the service text.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      bindPlayerControls();
    }
  }

  private void bindPlayerControls() {
    // Two outcomes: with the service on this playlist the bar is enabled and filled from the
    // service and a listener seeks on user drags; otherwise everything resets to 0:00 and no
    // track. A position or duration of -1 shows as 0:00.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrent()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is refreshed from the service only with no cached title view, no status
          // text, or the no-track text, so an error message set by the receiver stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getCurrentPosition();
          String currentTime;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            currentTime = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            // seekBarUpdater reposts itself every 1000 ms and stops once the service no longer
            // reports playing.
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service is on this playlist; setProgress
            // calls from the receiver and updater report fromUser false and do not seek.
            if (fromUser && audioService != null) {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void setCurrentTime(String string) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(string);
    }
  }

  private void setTotalTime(String string) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(string);
    }
  }

  private void setTrackTitle(String string) {
    // statusText is kept even when no title view exists, because the receiver and
    // bindPlayerControls compare against it and onSaveInstanceState saves it.
    statusText = string;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(string);
    }
  }

  private void stopBlinking() {
    if (blinker != null) {
      // The blinker is stopped only once the time view is cached, and the view is made visible in
      // case a blink left it hidden.
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Each tick sets the time view from titleVisible and then flips it; the flag starts false, so
   * the first tick hides the view and the next shows it.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  private static String getAnalyticsEventName() {
    // Evaluates to audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio223734_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      // Stops when the service or the seek bar reference is gone, as after onStop nulls seekBar. A
      // position of -1 is put on the bar as is while the time shows 0:00.
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int seekPosition = audioService.getCurrentPosition();
      if (seekPosition != -1) {
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.format(seekPosition));
      } else {
        seekBar.setProgress(seekPosition);
        setCurrentTime("0:00");
      }
      boolean playing = audioService.isPlaying();
      if (playing) {
        seekBar.postDelayed(seekBarUpdater, 1000L);
      }
    }
  };

  private Playlist.RepeatMode getRepeatMode() {
    // The stored preference wins and defaults to OFF's name, so with preferences the mode is never
    // null and the playlist and service fallbacks apply only when getPrefs gives null. valueOf
    // throws on a stored name with no constant.
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString(
        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      } else if (audioService != null) {
        return audioService.getRepeatMode();
      } else {
        return Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(
        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      } else if (audioService != null) {
        return audioService.getShuffleMode();
      } else {
        return Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      // Ignore invalid positions
      return;
    }
    // A tapped row plays at once through playTrack, which also hands the playlist to the service.
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null) {
      return;
    }
    // Item ids are the row position and group ids select the action in onContextItemSelected; the
    // track info entry needs an item and the ringtone entry a phone.
    if (!playlist.isValidIndex(position)) {
      return;
    }
    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, Menu.NONE,
        R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled) {
      boolean providesService = isPhoneAvailable();
      if (providesService) {
        menu.add(1, position, Menu.NONE,
          R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationMenuEnabled) {
      menu.add(2, position, Menu.NONE,
        R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, position, Menu.NONE,
        R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(4, position, Menu.NONE,
        R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play sends the playlist's current index, or 0 with no playlist.
          playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
        }
        break;
      case R.id.prev:
        // While the service plays this playlist, previous and next are service commands; otherwise
        // they only move the playlist index, next in MANUAL mode, and redraw the list without
        // starting anything.
        if (isPlayingCurrent()) {
          Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(audioIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.next:
        if (isPlayingCurrent()) {
          Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(audioIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }
        }
        break;
      case R.id.indicator_shuffle:
        // Tapping flips shuffle on or off and cycles repeat OFF, ONE_TRACK, ALL_TRACKS, OFF, each
        // with a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
        break;
      default:
        break;
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
    // Applied to the service, the playlist, the indicator and the REPEAT_MODE preference that
    // getRepeatMode reads back; a null or empty text, as from the options menu, skips the toast.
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
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
    // Update the mode in both the activity and the service playlists
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // SHUFFLE reorders the activity list and gives it to the adapter again; SEQUENTIAL only
      // changes the mode field. The service's list is shuffled separately only when there is no
      // activity list or hasSameTracks reports a difference.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
        && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int tintColor;
      // SHUFFLE tints with primaryColor and SEQUENTIAL with secondaryColor; SEQUENTIAL and the
      // default case also reset the drawable.
      switch (shuffleMode) {
        case SHUFFLE:
          tintColor = primaryColor;
          break;
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tintColor = secondaryColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int tintColor;
      // ONE_TRACK shows the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted primaryColor
      // and OFF ends tinted secondaryColor.
      switch (repeatMode) {
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tintColor = primaryColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          tintColor = primaryColor;
          break;
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tintColor = secondaryColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void showToast(String message) {
    if (message == null || message.length() <= 0) {
      return;
    }
    // A single Toast is created once and reused, its text replaced on each call.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  private void updatePlayPauseButtons(boolean playPending) {

    // Exactly one of play and pause is visible: pause only when playPending is true and the
    // service holds this playlist. Example: onStart calls bindPlayerControls before the service
    // connects, so isPlaying is false and play is shown.
    boolean isPlaying = playPending && isPlayingCurrent();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * -1 derives the primary color from the toolbar theme, as its text color (the contrast color of
   * its background). Any other value is used as given.
   */
  private void applyThemeColors(int appliedColor) {
    if (appliedColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themeContext = ThemeUtils.getThemedContext(this, themeId);
        int color = ThemeUtils.getTextColor(themeContext);
        primaryColor = color;
      }
    } else {
      primaryColor = appliedColor;
    }
    // secondaryColor starts as primaryColor and is replaced by a theme-derived secondary color
    // when the toolbar theme attribute resolves; with -1 and no toolbar theme both keep
    // primaryColor's earlier value.
    secondaryColor = primaryColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themeContext = ThemeUtils.getThemedContext(this, themeId);
      secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
    }

    // Main controls and texts take primaryColor; the shuffle and repeat indicators take
    // secondaryColor until the indicator methods retint them by mode.
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info, keeping its view in trackInfoView for onPrepareDialog and
    // onSaveInstanceState; dialog 3 is an indeterminate progress while metadata loads.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Clearing showingTrackInfo stops onSaveInstanceState from reading the scroll view
              // and onCreate from forcing a max age of 0.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      case 3:
        ProgressDialog result = new ProgressDialog(this);
        result.setMessage(getString(R.string.getting_track_info));
        result.setIndeterminate(true);
        result.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels a running fetch and drops the pending item,
            // so the listener no longer opens dialog 2.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return result;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section, artist, album, year, shoutcast and description, shows its heading, line and
    // text only when its value is non-empty, else all three are GONE; a missing title shows the
    // no-title text.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View leftView = trackInfoView.findViewById(R.id.artist_heading);
        View rightView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (leftView != null) {
            leftView.setVisibility(View.VISIBLE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (leftView != null) {
            leftView.setVisibility(View.GONE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        leftView = trackInfoView.findViewById(R.id.album_heading);
        rightView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (leftView != null) {
            leftView.setVisibility(View.VISIBLE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (leftView != null) {
            leftView.setVisibility(View.GONE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        leftView = trackInfoView.findViewById(R.id.year_heading);
        rightView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (leftView != null) {
            leftView.setVisibility(View.VISIBLE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (leftView != null) {
            leftView.setVisibility(View.GONE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        leftView = trackInfoView.findViewById(R.id.shoutcast_heading);
        rightView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (leftView != null) {
            leftView.setVisibility(View.VISIBLE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (leftView != null) {
            leftView.setVisibility(View.GONE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        leftView = trackInfoView.findViewById(R.id.description_heading);
        rightView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (leftView != null) {
            leftView.setVisibility(View.VISIBLE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Restore the saved scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after layout, when the description text has its height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (leftView != null) {
            leftView.setVisibility(View.GONE);
          }
          if (rightView != null) {
            rightView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        final AudioItem thisTrackItem = audioItem;
        // A live stream is fetched only if its URI differs from the last one that gave no
        // metadata; a repeat of that URI shows the item with an empty TrackInfo2 at once. The
        // listener stores the URI in lastBadHtml on a null result and clears it on success.
        if (audioItem.type.isLiveStream()) {
          if (isDifferentFromLast(audioItem.uri)) {
            pendingTrackItem = audioItem;
            MetadataListener receiver = new MetadataListener() {
              @Override
              public void onTrackInfo(TrackInfo2 trackInfo) {
                if (trackInfo != null) {
                  lastBadHtml = null;
                } else {
                  lastBadHtml = thisTrackItem.uri;
                }
                showTrackInfo(thisTrackItem, trackInfo);
              }
            };
            Downloader task = new Downloader(receiver);
            trackInfoTask = task;
            task.execute(new String[]{audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, TrackInfo2.empty());
          return;
        }
        pendingTrackItem = audioItem;
        MetadataListener receiver = new MetadataListener() {
          @Override
          public void onTrackInfo(TrackInfo2 trackInfo) {
            showTrackInfo(thisTrackItem, trackInfo);
          }
        };
        // Asset tracks are opened from the assets, prefixed by the playlist folder when set:
        // folder a and URI b.mp3 open a/b.mp3. An IOException clears the pending fetch and posts a
        // toast and the dialog removal.
        if (audioItem.isAsset()) {
          AssetMetadataTask task = new AssetMetadataTask(receiver);
          trackInfoTask = task;
          try {
            String fileUri = audioItem.uri;
            String folderName = playlist.folder;
            if (folderName != null && !"".equals(folderName)) {
              fileUri = folderName + "/" + fileUri;
            }
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  Toast
                    .makeText(Audio223734.this,
                      String.format(getString(R.string.unable_to_get_file), thisTrackItem.uri),
                      Toast.LENGTH_LONG).show();
                  removeDialog(3);
                }
              });
            }
          }
          return;
        }
        // Any other track has its metadata read from its URI.
        UrlMetadataTask task = new UrlMetadataTask(receiver);
        trackInfoTask = task;
        task.execute(new String[]{audioItem.uri});
        return;
      }
      // With no pending item the progress dialog is removed on a later handler turn rather than
      // during preparation.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // The view work is posted to handler, which is created with the activity: the progress dialog
    // goes, the fields are rebuilt and dialog 2 is shown. Only a non-empty TrackInfo2 adds its
    // song title after two line separators and the status, listener, peak, max and bitrate lines;
    // artist, album and year are always blank here.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String description = "";
          if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            description += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
              getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = description;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLast(item.uri);
        }
      });
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write settings screen, the saved group and row resume if writing is now
    // allowed; otherwise the pending pair is cleared. The base class always gets the result too.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionSlot != -1) {
          setSoundWithPermission(pendingPermissionRequest, pendingPermissionSlot);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionSlot = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // The group and row are remembered before the dialog, since the settings screen returns only
    // the request code.
    pendingPermissionRequest = requestCode;
    pendingPermissionSlot = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionSlot = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionSlot = -1;
      }
    };
    showConfirmDialog(message, listener, cancelListener);
  }

  private boolean isPhoneAvailable() {
    boolean providesService;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE means no phone,
    // which hides the ringtone entry and blocks setting a ringtone.
    if (manager != null) {
      providesService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } else {
      providesService = true;
    }
    return providesService;
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Below API 23 there is no runtime grant for system settings, so writing is treated as
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private void setSoundWithPermission(int requestCode, int trackIndex) {
    // Second permission step, for external storage. Without the grant, a rationale dialog leads to
    // requestPermissions or the request is made at once, both with the group 1 to 3 as request
    // code so onRequestPermissionsResult maps it back to a sound type. With it, the sound is set
    // now and the pending pair cleared.
    pendingPermissionRequest = requestCode;
    pendingPermissionSlot = trackIndex;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCategory = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCategory != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        final String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio223734.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionSlot = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionSlot = -1;
          }
        };
        showConfirmDialog(message, listener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
      return;
    }
    switch (requestCode) {
      case 1:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionSlot = -1;
  }

  private void setAsSound(int trackIndex, int type) {
    // Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
    // and a phone for ringtones; each failure shows a toast. On success SetRingtoneService
    // receives the item, the folder and the RingtoneManager type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
              .show();
            return;
          }
          if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
          .show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
      getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the context menu groups; on a grant the row in pendingPermissionSlot is set
    // as that sound type. Other codes go to the base class, and the pending pair is cleared in
    // every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionSlot, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionSlot, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionSlot, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionSlot = -1;
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Positive and negative buttons share one listener, which tells them apart by the which
    // argument.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private boolean isDifferentFromLast(String newPage) {
    // True for any non-null URI other than the last one that gave no metadata; with lastBadHtml
    // null every non-null URI counts as different.
    return newPage != null && !newPage.equals(lastBadHtml);
  }

  private boolean isPlayingCurrent() {
    // The main gate of this class: true only with a connected service and a playlist that
    // isSamePlaylist matches with the service's playlist.
    boolean result = audioService != null && playlist != null;
    if (result) {
      result = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return result;
  }

  private String getSoundTypeName(int type) {
    int resourceId;
    // Maps the three RingtoneManager types to their display names; any other type throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  private String getNowPlayingText(AudioItem item) {
    // Builds the title with the non-empty album, artist and year in parentheses, then appends the
    // URI for remote items; with no title the URI alone is used. Example: title T, no album,
    // artist A, year Y gives T (A, Y). The result is always wrapped in listening_to, even for a
    // null item.
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        result = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

  private SharedPreferences getPrefs() {
    // Modes live in this named preferences file, while list position and current track go to
    // getPreferences in savePlaybackState.
    return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
  }

  private void showRefreshAction() {
    // With the refresh item present its action view is expanded now; otherwise
    // progressStartPending records the request for onCreateOptionsMenu, and the flag is saved
    // across recreation.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }

  private void hideRefreshAction() {
    // The pending flag is cleared even with no menu, so a later onCreateOptionsMenu does not start
    // the progress.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * Request code for the write settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
  private int displayRotation = -1;
  private final Handler handler = new Handler();
  int appNameRes = -1;
  /**
   * -1 when nothing is pending; otherwise the context menu group 1 to 3 whose sound is waiting on
   * a permission.
   */
  private int pendingPermissionRequest = -1;
  /**
   * -1 when nothing is pending; otherwise the playlist row to set as sound once permission
   * arrives.
   */
  private int pendingPermissionSlot = -1;
  private int toolbarColor;

  private PlayerType streamingMode = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound is set in onServiceConnected; serviceBinding from the bind call until onStop.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean titleVisible = false;

  /**
   * Set by playerConnection and cleared only in onDestroy; onServiceDisconnected resets
   * serviceBound but keeps this reference.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private boolean cacheBinding;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;

  View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  MetadataTask trackInfoTask;
  /**
   * URI of the last live stream whose metadata fetch returned null; isDifferentFromLast compares
   * against it to skip a repeat fetch.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;

  private String statusText;

  private boolean playlistExpandable;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean progressStartPending;
  private boolean needRefreshAction;
  /**
   * Replaced by load and expansion broadcasts and by the service's instance on connection; for an
   * expandable list it stays null until the manager answers.
   */
  private Playlist playlist;
  private PlaylistAdapter playlistAdapterHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means no auto-play request; refreshList and playerConnection reset it to -1 after handling
   * it.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }
}
