/*
 * Runs a music-player screen: a RecyclerView playlist, play/pause/seek controls and per-track
 * context actions such as ringtone, share, download and track info. Playback lives in a bound
 * AudioService and cached downloads in a bound AudioCacheService. Both are bound in onStart and
 * unbound in onStop, and their local broadcasts reach the screen through receivers registered over
 * the same span. The playlist is either built directly from resource arrays or loaded and expanded
 * by Audio223732_PlaylistManager, which hands results back through a static holder and
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. After each playlist or service change,
 * syncServicePlaylist, refreshList and updateControls bring the service, the list and the controls
 * back into agreement, and most control handlers send service commands only when
 * isPlayingCurrentPlaylist is true.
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
 * Implements the view click listener and the adapter's item-click and context-menu listeners
 * itself, so the control buttons and every playlist row call straight back into this activity.
 */
public class Audio223732 extends MivorioActivity implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog contents, a pending metadata fetch, the refresh-action flags and the status line
     * survive recreation.
     */
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static boolean logEnabled = true;
    /**
     * Scroll offset of the track-info dialog's scroll view; onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text behind dialog 2; showTrackInfo fills these, and onPrepareDialog hides each section
     * whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info dialog 3 is fetching; set before showDialog(3), parcelled across
     * recreation, and cleared when showTrackInfo runs or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch started by onPrepareDialog; kept so cancelling dialog 3 or destroying
     * the activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream that returned no metadata; isNewHtml compares against it, so the
     * same stream is not fetched again and its dialog opens at once with empty info.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be visible; its OK and cancel handlers clear it, and a restored
     * true value sets the playlist load age to zero in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Resolved once in onCreate through AppLabels, -1 until then; used for the share-text
     * fallback.
     */
    int labelId = -1;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Playlist shown in the list. It can be replaced by a loaded or expanded playlist, or by the
     * service's own instance when onServiceConnected finds the same playlist there, so keep
     * references to it short-lived.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because
     * controls can fire before the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    /**
     * serviceBound and cacheBound are set once connected, serviceBinding and cacheBinding once
     * bindService was called; onStart checks both of a pair to avoid a second bind, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean cacheBinding;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirrors the title view text; setTrackTitle sets it, onSaveInstanceState saves it, and
     * broadcast handlers compare it with the no_track string to tell whether a real title is
     * showing.
     */
    private String statusText;
    private boolean serviceBinding=false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the resource arrays describe a playlist that needs expanding; it routes onCreate,
     * onRestart and onStop through the PlaylistManager load, expand and save path.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once playlist and service are
     * both ready; onCreate resets it to false.
     */
    private boolean autoRefresh;
    private boolean retainingInstance;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Running CacheSyncTask, started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Local broadcast manager for all three receivers; set in onCreate, before onStart registers
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the menu is built or when the refresh action is removed; startRefreshAnimation
     * and stopRefreshAnimation check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh progress should start as soon as the refresh menu item exists;
     * startRefreshAnimation sets it while the item is still null and onCreateOptionsMenu consumes
     * it.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Inflated layout of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Single reused toast for showToast, so repeated mode changes replace the text instead of
     * queueing toasts.
     */
    private Toast toast = null;
    /**
     * Initial control tint until applyToolbarColors replaces it with a theme or swatch colour;
     * iconColor starts from the same value.
     */
    private int accentColor = -536870913;
    private int iconColor = accentColor;
    /**
     * Feature switches for the context menu and share action; each is checked both when building
     * the menu and when handling a selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean textVisible = false;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    /**
     * Created during construction on the main thread, so it posts to the main looper;
     * showTrackInfo and onPrepareDialog use it to run UI work from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; refreshList or onServiceConnected,
     * whichever first sees both playlist and service, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text from the item's tags. With a title, album, artist and year follow in
     * that order inside parentheses, comma-separated and skipping empty ones, and a remote item
     * gets its URI appended after a space. Example: title Song, no album, artist Ann, year 1999,
     * remote with uri u gives Song (Ann, 1999) u. Without a title only the URI is used, and a null
     * item yields an empty argument; the text is then formatted through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    info = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                info = title;

                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";

                    if (hasAlbum) {
                        info += album;

                        if (hasArtist) {
                            info += ", " + artist;
                        }

                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;

                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }

                    info += ")";
                }

                // Tack URL onto title for full description.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }

                    info += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needed no runtime grant, so
     * Settings.System.canWrite is consulted only from M on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE is
     * the only thing that reports no telephony.
     */
    private boolean hasTelephony(){
        boolean rc = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            rc = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return rc;
    }

    /**
     * OK and Cancel share one click listener, which must switch on the button id; dismissing with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the ringtone type and track before sending the user to the system write-settings
     * screen, because the answer arrives later in onActivityResult under request code 50.
     * Declining or cancelling clears both pending values, so a later result does nothing.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionCode = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonClicked) {
                    switch (buttonClicked) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app rather
                            // than the general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
            });
    }

    /**
     * Expanding the refresh item's action view shows the progress state. If the options menu has
     * not been created yet, progressShowing records the request and onCreateOptionsMenu starts it
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu created later does not start progress for work that
     * already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressShowing = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again each call because
     * onStop clears the cached field. With no service, or a service playing another playlist,
     * everything resets to 0:00 and no_track so this screen never shows another playlist's
     * progress. Otherwise the range and position come from the service, the title is filled only
     * if nothing real is shown yet, and progressUpdater is scheduled while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView must already be set, as onCreate does, before this runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Keeps a title that a broadcast already set; fills it only when the view is
                    // missing or still shows no_track.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String time;

                    // The service reports -1 when no position is known; it is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);
                    int total = audioService.getDuration();

                    if (total != -1) {
                        time = TimeFormatter.format(total);
                    } else {
                        time = "0:00";
                    }

                    setTotalTime(time);

                    // progressUpdater reposts itself each second while the service keeps playing,
                    // so one post here starts the ticking.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attaching a listener replaces the previous one, so repeated calls do not stack
                // listeners. Only user drags seek, and only when the service plays this playlist;
                // the time label follows the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
        }
    }

    /**
     * The flag is ANDed with isPlayingCurrentPlaylist, so a service playing another playlist shows
     * the play button here. When both views exist exactly one of play and pause is visible; views
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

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
     * Stores the list scroll index plus the playlist's player state and current track in the
     * activity-private preferences from getPreferences, a different file from getPrefs.
     * NO_POSITION, returned when no row is fully visible, is stored as 0. commit writes
     * synchronously before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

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
     * Compares playlists with isSamePlaylist rather than by reference and is false whenever either
     * side is missing; most control handlers gate service commands on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean rc = false;

        if (audioService != null && playlist != null) {
            rc = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return rc;
    }

    /**
     * Lower-cases the type and appends a suffix: Audio gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes the control-bar buttons by view id. Play, pause and stop act only when a service is
     * bound; prev and next fall back to moving the local playlist cursor when the service is on
     * another playlist, and toast error_no_playlist when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before the play intent, so TRACK_INDEX
                    // refers to it; retryCount is reset so earlier failures do not count against
                    // the new start.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local cursor moves and the list is redrawn to show the new current row.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: sequential becomes shuffle, and anything else becomes sequential.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Item ids carry the track position and group ids the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info), which onContextItemSelected decodes. Nothing is added for an
     * invalid position. The ringtone entry also needs telephony, matching setRingtone's refusal of
     * the ringtone type without it.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Every break in the
     * switch reaches the return true after it, so only the default case and an id of -1 defer to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id != -1) {
            final int groupId = item.getGroupId();
            final int trackIndex = id;

            switch (groupId) {
                // Ringtone, notification and alarm go straight to setRingtoneWithPermission when
                // system settings are writable, otherwise through the write-settings request,
                // which resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    } else {
                        break;
                    }

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    } else {
                        break;
                    }

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()){
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    } else {
                        break;
                    }

                case 4:
                    if (shareEnabled) {
                        // A share intent is built only when the item exists; otherwise error holds
                        // the string id for the toast.
                        int error = 0;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String message = describeItem(audioItem);

                                // Falls back to the app label when the description came out empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, labelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }

                        if (error != 0) {
                            Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        break;
                    } else {
                        break;
                    }

                // Track info: pendingItem is stored before showDialog(3) because onPrepareDialog
                // for that dialog reads it to choose and start the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;

                // Both groups play the track directly, the same as tapping the row.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause (16) and stop (17) act only when the row is the service's current track in
                // this same playlist, and switch off auto-start first; for any other row the break
                // still returns true without doing anything.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }

                    break;

                // Resets saved progress to 0. For the service's current track the player also
                // seeks to 0; for other rows only the cache entry changes, and only when the cache
                // service is bound. The list is then redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            }

                            updated = true;
                        } else {
                            if (cacheService != null) {
                                updated = true;
                                cacheService.setItemProgress(playlist.getUrl(trackIndex), 0);
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                // Download-then-play: the play command for this row is packed into a PendingIntent
                // that goes to the cache service with the download request.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). PendingIntents for the same action that differ
                            // only in extras would otherwise be reused with the first one's
                            // extras, because flags are 0.
                            final int requestCode = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;

                            Intent playTrack = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playTrack.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", trackIndex);
                            playTrack.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);

                            if (playlistCopy != null) {
                                playTrack.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            playTrack.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio223732_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playTrack.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
                            }

                            // A second PendingIntent wraps a PlaylistManager load of the same JSON
                            // file as loadPlaylist uses and rides inside the play intent as
                            // PLAYLIST_LOAD_INTENT; it gets its own IdGenerator request code.
                            Intent loadIntent = Audio223732_PlaylistManager.createLoadIntent(this,
                                    "Audio223732_playlist.json");
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0);

                            playTrack.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            PendingIntent callbackIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playTrack,
                                    0);

                            // With the cache service bound the download is requested directly;
                            // otherwise an explicit DOWNLOAD intent carrying AUTOPLAY and the
                            // callback starts AudioCacheService.
                            if (callbackIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.uri,
                                            false,
                                            true, // auto-start play when ready
                                            callbackIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }

                            return true;
                        }
                    }

                    break;

                // Download only: the same two routes as group 11 but with no callback and AUTOPLAY
                // false.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent downloadIntent;

                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                // Deleting the cached copy works bound or unbound; the unbound path sends a DELETE
                // intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Keeps statusText in step with the view, since statusText is what gets saved and compared
     * with no_track.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Blinker toggles the time label's visibility, so after stopping it the label is forced
     * visible in case it stopped on the hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop clears only titleView and seekBar, so this
     * cached view is reused across restarts.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Bound in onStart, or by playTrack when not yet bound. On connect the controls are redrawn
     * and a paused player on this playlist restarts the blinking time label before the playlists
     * are reconciled.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if(playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback.
                if(servicePlaylist == null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else {
                    // The service already holds the same playlist: adopt its instance so the
                    // activity, the adapter and the service share one current index and state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack wins over autoRefresh and both are cleared so the start happens
                // once; unlike refreshList this plays regardless of the service state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefresh = false;
                } else if (autoRefresh) {
                    playTrack(0);
                    autoRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * selectCacheFile runs before mergeAndDelete, then CacheSyncTask goes on the thread pool
     * executor so its file checks run off the main thread and alongside other AsyncTasks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio223732_cache.dat");

            // Bring the cache entries in line with the playlist and the player; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Plays one row. The local cursor moves first, even when nothing ends up playing. The item is
     * read through the adapter, and playback needs both an item and a service; the service gets
     * this playlist, a zero retry count and no auto-start before the PLAY intent names the index.
     * titleView is cleared so setTrackTitle looks the view up again. Without a binding the same
     * intent binds the service and onServiceConnected redraws; otherwise updateControls runs now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrack.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", trackIndex);
            startService(playTrack);
            titleView = null;

            if (! serviceBound) {
                serviceBinding = true;
                bindService(playTrack, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the PlaylistAdapter on first use and swapping
     * its playlist afterwards, then scrolls back to the index savePosition stored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio223732);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter typedAdapter = (PlaylistAdapter)adapter;

            if (typedAdapter != null) {
                typedAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With both playlist and service present a pending autoplay is consumed: the track starts
        // only if the service is stopped, or paused on another playlist, so playback already under
        // way here is not interrupted. autoPlayTrack is reset whether or not it played, and
        // autoRefresh whenever either branch ran.
        if (playlist != null && audioService != null) {
            boolean refresh = false;

            if (autoPlayTrack >= 0) {
                refresh = true;
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoRefresh) {
                refresh = true;
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying)) {
                    playTrack(0);
                }
            }

            if (refresh) {
                autoRefresh = false;
            }
        }
    }

    /**
     * Fixed-name preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored; the stored string must
     * be an enum constant name, as setRepeatMode writes it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;

            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }

        return mode;
    }

    /**
     * Same pattern for shuffle: default SEQUENTIAL, stored under PLAYLIST_MODE by setShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }

        return mode;
    }

    /**
     * The share action is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set; its reference lets startRefreshAnimation
     * expand it, and progress requested before the menu existed starts here. Without the action
     * the reference is cleared so the animation calls only update the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressShowing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Unconsumed items fall through to the superclass. The shuffle items change the mode but leave
     * consumed false, so the superclass also sees them; repeat items are consumed only with a
     * playlist, stop always.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                consumed = true;
                break;

            // Share text prefers the service's now-playing text when it is prepared, plus the URI
            // of a remote current item; next the playlist's current item via describeItem; last
            // the app label.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
                break;

            // Position is saved before expanding because the PLAYLIST_EXPANDED handler calls
            // refreshList, which scrolls to the saved index.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            default:
                break;
        }

        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio entry matching the stored shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off entry when the mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                item = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the write-settings screen under request code 50. The grant is re-checked instead
     * of trusting resultCode; if granted and a ringtone choice is pending, it resumes through
     * setRingtoneWithPermission, otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step: writing the sound file needs WRITE_EXTERNAL_STORAGE. The type (1, 2
     * or 3) doubles as the permission request code so onRequestPermissionsResult knows which sound
     * to set, while the position waits in pendingPermissionCode. With the permission already held
     * it maps the type to the RingtoneManager constant, calls setRingtone at once and clears the
     * pending values.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to store file is not granted
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // When the system suggests an explanation, a confirm dialog comes first and OK issues
            // the request; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonClicked) {
                                switch (buttonClicked) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223732.this,
                                                new String[] {permission},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, type);
            }
         } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Finishes a storage-permission request whose request code is the ringtone type, using the
     * stored position. Pending values are cleared afterwards whether or not the grant came, so a
     * stale position cannot be reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Sets up in a fixed order: controls inflated from the stub and wired to onClick, then the
     * list, then saved state, then the playlist source. The recycler and its layout manager must
     * exist before refreshList runs in the non-expandable branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio223732_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton img = (ImageButton) findViewById(R.id.prev);

        if (img != null) {
            img.setOnClickListener(this);
        }

        img = (ImageButton) findViewById(R.id.next);

        if (img != null) {
            img.setOnClickListener(this);
        }

        img = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (img != null) {
            img.setOnClickListener(this);
        }

        img = (ImageButton) findViewById(R.id.indicator_repeat);

        if (img != null) {
            img.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
          labelId = AppLabels.getLabelId(this);
        }

        boolean isDownloading = false;

        // A non-null restored pendingItem means a fetch was running; isDownloading carries that to
        // the load-age choice below.
        if (savedInstanceState != null) {
          showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
          lastBadHtml = savedInstanceState.getString(LAST_HTML_KEY);
          pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

          if (pendingItem != null) {
              isDownloading = true;
          }

          trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
          trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
          trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
          trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
          trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
          trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
          trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
          statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

          if (statusText != null) {
              setTrackTitle(statusText);
          }

          progressShowing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
          needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
          playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
       }

       autoRefresh = false;

       // When the PlaylistManager is not already loading, either ask it to load the expandable
       // playlist or build the fixed one from the resource arrays right here.
       if (! Audio223732_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio223732_track_types, R.array.Audio223732_track_files);

         if (playlistExpandable) {
             needRefreshAction = true;
             // 24 * 60 * 60 * 1000 gives 86,400,000 ms; the age drops to 0 when track-info state
             // was restored.
             long whenMillis = showingTrackInfo || isDownloading ?
                 0L : 24L * 60L * 60L * 1000L; // refresh if 24 hours or more old.

             loadPlaylist(whenMillis);
         } else {
             // Fixed playlist: tracks come straight from the resource arrays, modes from the saved
             // preferences, and the class name is used as the playlist id.
             Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
             expander.path = "Audio223732/playlist_703262_679836_223732";
             Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                     R.array.Audio223732_track_files,
                     R.array.Audio223732_track_titles,
                     R.array.Audio223732_track_descriptions,
                     R.array.Audio223732_track_types);
             withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
             withTracks.shuffleMode = getShuffleMode();
             withTracks.repeatMode = getRepeatMode();
             withTracks.id = getClass().getName();
             playlist = withTracks.build();
             refreshList();
         }
       } else {
         // A load is already under way: on a fresh start the flags are derived again since there
         // is no bundle to restore them, and progress resumes if the manager is expanding. The
         // result arrives later by broadcast.
         if (savedInstanceState == null) {
           playlistExpandable = Playlist.isExpandable(this, R.array.Audio223732_track_types, R.array.Audio223732_track_files);
           needRefreshAction = playlistExpandable;
         }

         if (Audio223732_PlaylistManager.isExpanding(this)) {
           startRefreshAnimation();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adLayout);
      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      // rotation is -1 when there is no display.
      rotation = display != null ? display.getRotation() : -1;
      // -1 tells applyToolbarColors to use the toolbar theme's colours until a swatch arrives
      // through onToolbarSwatchReady.
      applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the pending item and service references.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Ticks the seek bar and time label from the service; it reposts itself every 1000 ms only
     * while the service reports playing, so the loop ends by itself on pause or stop. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each run flips the time label between visible and invisible; stopBlinking resets it to
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    @Override
    public void onItemClick(int id) {
        // Negative ids are ignored; any other id is played through playTrack.
        if (id < 0) {
            return;
        }

        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the main-thread handler: the
     * progress dialog is removed, the fields behind dialog 2 are filled, and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";
                    String title = "";

                    removeDialog(3);

                    // Without info the item title stands alone. With info the stream's song title
                    // follows after a blank line, e.g. Radio plus song X gives Radio, an empty
                    // line, then X, and the listener and bitrate figures form the shoutcast
                    // section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        title = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");

                        title = (trackInfo.getSongTitle().length() > 0) ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;

                        shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that yielded nothing is remembered in lastBadHtml, so the next
                    // request for it skips the network.
                    if (item.type.isLiveStream() && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last stream that gave no metadata; a null URI
     * counts as not new.
     */
    private boolean isNewHtml(String toTest) {
        return toTest != null && !toTest.equals(lastBadHtml);
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist with whenMillis as its
     * maximum age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long whenMillis) {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.action.LOAD", null, this, Audio223732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223732_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", whenMillis);
        startService(intent);
    }

    /**
     * Starts a full rebuild: an empty playlist shell with this screen's path, modes and id goes
     * into the manager's static holder, and the intent carries the resource array ids to fill it
     * from. SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED handler, unlike
     * PLAYLIST_LOADED, does not call savePlaylist. Progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio223732_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio223732/playlist_703262_679836_223732";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio223732_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223732_track_files);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223732_track_titles);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223732_track_descriptions);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223732_track_types);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223732_playlist.json");
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * The intent carries only the file name; the playlist itself goes through setLoadedPlaylist
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.action.SAVE", null, this, Audio223732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223732_playlist.json");
        Audio223732_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves a newly loaded playlist into the service without losing its place. If the service
     * holds a playlist that is neither equal to the local one nor the same playlist as
     * newPlaylist, nothing changes. Otherwise, unless it equals the local one, the current index
     * carries over: the service's own index when that row still holds its current item, else a
     * lookup of the current item in newPlaylist by item and then by URI. The player state is
     * copied and the service receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();

            if (currentServicePlaylist != null) {
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Try to continue with the item the service is playing.
                    int newCurrentTrack = currentServicePlaylist.getCurrentIndex();

                    // Example: the service index is -1 but its current item has URI a.mp3, found
                    // at row 4 of newPlaylist, so 4 becomes the current index; if nothing matches,
                    // -1 fails isValidIndex and the index is left alone.
                    if (newCurrentTrack == -1 ||
                            !AudioItem.areSame(currentServicePlaylist.getItem(newCurrentTrack),
                                    audioService.getCurrentItem())) {
                        int originalTrack = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            originalTrack = newPlaylist.indexOf(item);
                            if (originalTrack == -1) {
                                originalTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        newCurrentTrack = originalTrack;
                    }

                    if (newPlaylist.isValidIndex(newCurrentTrack)) {
                        newPlaylist.setCurrentIndex(newCurrentTrack);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // A service with no playlist skips the checks above and receives newPlaylist directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
     * in that order; a null or empty message skips the toast. mode must be non-null because its
     * name is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String activityString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (activityString != null && activityString.length() > 0) {
            showToast(activityString);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and ONE_TRACK and ALL_TRACKS are tinted with accentColor
     * while OFF keeps iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            int color = iconColor;
            int resId = R.drawable.ic_repeat_black_24dp;

            switch (mode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    break;

                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = accentColor;
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;

                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    img.setImageDrawable(getResources().getDrawable(resId));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setImageDrawable(getResources().getDrawable(resId));
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle on the local playlist, reshuffling it and refreshing the adapter when turning
     * shuffle on, then on the service's playlist, which is reshuffled only when its tracks differ
     * from the local ones. Turning shuffle off only assigns the mode field here. The indicator,
     * the preferences and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String activityString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerate = true;

                if (playlist != null && servicePlaylist.hasSameTracks(playlist)) { // Don't regenerate if same tracks.
                    regenerate = false;
                }

                if (regenerate) {
                    servicePlaylist.shuffle();
                }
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

        if (activityString != null && activityString.length() > 0) {
            showToast(activityString);
        }
    }

    /**
     * SHUFFLE only retints with accentColor; SEQUENTIAL resets the icon and keeps iconColor as the
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (img != null) {
            int resId = R.drawable.ic_shuffle_black_24dp;
            int color = iconColor;

            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(resId));
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(resId));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The scroll offset is read live from dialog 2 only while it is showing; otherwise no offset
     * key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
          outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
      }

      outState.putString(LAST_HTML_KEY, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
          View view = trackInfoView.findViewById(R.id.scrollview);

          if (view != null) {
              trackInfoScrollY = view.getScrollY();
              outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
          }
      }

      outState.putString(TRACK_INFO_TITLE, trackTitle);
      outState.putString(TRACK_INFO_ALBUM, trackAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackArtist);
      outState.putString(TRACK_INFO_YEAR, trackYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressShowing);
      outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
      outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int rotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can return to it.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from the background: for an expandable playlist the manager's stored status decides
     * whether to expand again (EXPANDED) or reload (SAVED), the reload using the same 86,400,000
     * ms limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio223732_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each of these, so
     * broadcasts are handled only while the activity is started. The binding flags stop a repeated
     * onStart from binding twice before a connection completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service; cacheConnection keeps its instance.
        if (! cacheBound && ! cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls right away; onServiceConnected redraws once the binding completes.
        updateControls();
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
     * Handles PlaylistManager results. For LOADED and EXPANDED, whether the service should also
     * take the new playlist is decided before the local playlist is replaced, since the
     * same-playlist test compares against the old one. The new playlist takes its repeat and
     * shuffle modes from preferences, then goes through syncServicePlaylist, refreshList and the
     * indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean refreshState = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio223732_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here; the expand request already set
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (refreshState) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshState = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio223732_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (refreshState) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev679836.app703262.Audio223732.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Only an expansion error affects the screen, by stopping the progress; the
                    // status string must be a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts but drops all of them while the service plays a different
     * playlist, so that playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
                intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing already shows the pause button and zeroes the progress, so the
                    // controls react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // updateControls reschedules progressUpdater, whose loop ended when playback
                    // paused or stopped.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while the player is stopped
                // and a real title is showing blanks the title instead.
                boolean reflectReset = nowPlayingText != null && nowPlayingText.toString().length() > 0;

                if (! reflectReset) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Saves an expandable playlist unless a save is already running, cancels CacheSyncTask,
     * unbinds both services, unregisters the receivers and drops the cached title and seek bar
     * views, which setTrackTitle and updateControls look up again.
     */
    @Override
    protected void onStop() {
      super.onStop();

      if (playlistExpandable) {
          if (! Audio223732_PlaylistManager.isSaving(this)) {
              savePlaylist();
          }
      }

      if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
      }

      // Either flag means bindService was called, so the connection is released here and onStart
      // can bind again.
      if (serviceBound || serviceBinding) {
        unbindService(playbackConnection);
        serviceBound = false;
        serviceBinding = false;
      }

      // The cache service is unbound as well; the next onStart binds it again.
      if (cacheBound || cacheBinding) {
        unbindService(cacheConnection);
        cacheBound = false;
        cacheBinding = false;
        cacheService = null;
      }

      if (audioReceiver != null) {
          broadcastManager.unregisterReceiver(audioReceiver);
          audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
          broadcastManager.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
          broadcastManager.unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
      }

      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
    }

    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
     * swatchColor -1 means no swatch, so accentColor comes from the toolbar theme's text colour
     * when that attribute resolves; otherwise the swatch is used as is. iconColor is a secondary
     * colour derived from accentColor under the same theme, or accentColor itself. Playback
     * buttons and time labels get accentColor and the shuffle and repeat indicators iconColor,
     * which the indicator updaters reuse later.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
          int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
          if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
          }
        } else {
          accentColor = swatchColor;
        }

        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
        textView.setTextColor(accentColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
        textView.setTextColor(accentColor);
      }

      img = (ImageView) findViewById(R.id.prev);
      if (img != null) {
        img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView) findViewById(R.id.next);
      if (img != null) {
        img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView) findViewById(R.id.indicator_shuffle);
      if (img != null) {
        img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      img = (ImageView) findViewById(R.id.indicator_repeat);
      if (img != null) {
        img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
        textView.setTextColor(accentColor);
      }
    }

    /**
     * A status-bar swatch of -1 leaves the controls' background unchanged; the toolbar swatch goes
     * to applyToolbarColors, where -1 means the theme colour.
     */
    @Override protected void onToolbarSwatchReady(int statusBarSwatch,
                                                  int toolbarSwatch) {
        if (statusBarSwatch != -1) {
            toolbarColor = statusBarSwatch;
            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);

            if (ml != null) {
                ml.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarSwatch);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223732_activity_title);
    }

    /**
     * Creates managed dialogs: 2 shows track info and keeps its layout in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; 3 is an indeterminate progress dialog shown while
     * metadata loads. Both dismiss paths of dialog 2 clear showingTrackInfo so it is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: View layout = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(Audio223732.this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);

            // Cancelling the progress dialog aborts the fetch and removes the dialog so the next
            // request creates it afresh; with no task running nothing is done.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });

            return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills dialog 2 from the track fields on each show. Each section (artist, album, year,
     * shoutcast, description) has a heading, a divider and a text view, shown only when its value
     * is non-empty and set to GONE otherwise; the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Restore the scroll position once the dialog is laid out.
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
        } else if (id == 3) {
            // Each showing of dialog 3 starts a fetch. Live streams use Downloader, assets
            // use AssetMetadataTask, and everything else uses UrlMetadataTask. The result goes to
            // showTrackInfo.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream already known to yield nothing skips the fetch and shows empty
                    // info at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;

                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Assets inside the playlist folder are opened by relative path: folder
                        // songs and uri a.mp3 give songs/a.mp3; a null or empty folder uses the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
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
                }

                UrlMetadataTask task = new UrlMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and for the ringtone type a device with telephony; each failure shows its own toast.
     * The work itself happens in SetRingtoneService, which gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        String externalState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    int errorMsgId = 0;

                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            errorMsgId = R.string.unable_to_set_ringtone_on_wifi;
                        }
                    }
                    if (errorMsgId != 0) {
                        Toast toast = Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);

                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    }

                    intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int strId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strId);
    }

    /**
     * Background pass that keeps cache records consistent with files on disk and with the player.
     * Fields are copied into locals first, so the whole pass uses one playlist and one pair of
     * services even if the activity swaps them meanwhile. isCancelled is checked on each row so
     * the cancel in onStop ends the loop early. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retVal = false;
            final AudioCacheService cacheService = Audio223732.this.cacheService;
            final Playlist playlist = Audio223732.this.playlist;
            final AudioService audioService = Audio223732.this.audioService;

            if (playlist != null && cacheService != null) {
                boolean needsSave = false;
                boolean cacheOk = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a player bound it also starts queued downloads and updates play states;
                // without one only the file checks run.
                if (audioService != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead and currentTrack is false, so no row is marked as playing.
                    AudioItem currentAudioItem = currentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentlyPlayingItem = audioItem.matches(currentAudioItem);

                            if (cacheService.hasItem(url)) {
                                CacheItem item = cacheService.getItem(url);

                                // A record flagged as downloaded whose file is gone, or whose
                                // storage is unavailable, loses the flag.
                                if (item.downloaded) {
                                    boolean fileExists = (cacheOk && cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName))).exists());

                                    if (!fileExists) {
                                        cacheService.setItemFlag(url, false);
                                        needsSave = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheOk && cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName))).exists());

                                    if (fileExists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needsSave = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued items start downloading only when downloads are allowed
                                // and the item is a downloadable non-live file.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentTrack || !currentlyPlayingItem) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needsSave = true;
                                    }
                                }
                            }

                            // The player's current row becomes STREAMING or PLAYING while playing
                            // and PAUSED while paused; any other player state leaves the record as
                            // it is.
                            if (currentTrack && currentlyPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    needsSave = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needsSave = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above, without download or play-state updates.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (cacheService.hasItem(url)) {
                                CacheItem item = cacheService.getItem(url);

                                if (item.downloaded) {
                                    boolean fileExists = (cacheOk && cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName))).exists());

                                    if (!fileExists) {
                                        cacheService.setItemFlag(url, false);
                                        needsSave = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheOk && cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName))).exists());

                                    if (fileExists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needsSave = true;
                                }
                            }
                        }
                    }
                }

                retVal = needsSave;
            }

            return new Boolean(retVal);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsSave = (Boolean) result;

            // A cancelled task or a pass with no changes leaves the list alone.
            if (!isCancelled() && needsSave.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
