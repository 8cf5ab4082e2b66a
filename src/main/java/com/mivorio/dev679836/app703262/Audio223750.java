/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and a bound AudioCacheService.
 * The playlist is either built directly from resource arrays or loaded and expanded by
 * Audio223750_PlaylistManager. That manager returns its result through a static current playlist
 * plus a local broadcast handled by PlaylistManagerReceiver. Player state, position and
 * now-playing text arrive as local broadcasts too, and onStart() sets up the receivers, service
 * bindings and cache sync while onStop() tears them down. A long press on a track opens a menu
 * that can set it as a ringtone, notification or alarm sound after a permission chain, share it,
 * or fetch its metadata into a track info dialog.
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
 * Acts as its own click listener for the control buttons, and refreshList() passes it to
 * PlaylistAdapter as both the item-click listener and the context-menu listener.
 */
public class Audio223750 extends MivorioActivity implements
                                                 View.OnClickListener,
                                                 PlaylistAdapter.ItemClickListener,
                                                 PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static, so every instance of this activity uses the same helper; isParentReachable() is its
	 * only use here.
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Last text passed to setTitleText(). Other code compares it with the no_track string to
	 * decide whether the title may be overwritten, and it is saved across recreation under
	 * StatusText.
	 */
	private String statusText;
	/**
	 * Taken from the binder in playerConnection and dropped in onDestroy(). It is null until the
	 * bind completes, so nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Taken from the binder in cacheConnection. While it is null, the cache menu actions fall back
	 * to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * cacheBound and cacheBindRequested mirror serviceBound and bindRequested for the cache
	 * service, and onStop() unbinds when either is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * All three receivers are registered in onStart() only when null, and onStop() unregisters
	 * them and sets them back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started by cacheConnection once the cache service is bound, and cancelled in onStop().
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * True when the track resource arrays must be expanded through the playlist manager. It
	 * decides whether onStop() saves the playlist and whether onRestart() re-syncs it, and it
	 * survives recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, a bound service plus a playlist makes onServiceConnected() or refreshList() start
	 * track 0; both clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance; // true while the instance is being retained across a configuration change
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * progressPending records a refresh animation requested before the options menu existed.
	 * refreshNeeded decides whether the refresh item stays in the menu at all.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	/**
	 * The playlist shown in the list. The service may hold the same object or a separate copy;
	 * isSamePlaylist() tells whether they describe the same list.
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
     * 0xFFFFFFFF marks the value as unset. onCreate() then replaces it with
     * AppLabels.getLabelId(), and the share text passes it back to AppLabels.getLabel().
     */
    int accentColor = 0xFFFFFFFF;
    private int toolbarColor;
    /**
     * Both are -1 when nothing is pending. They carry the operation code and track index across
     * the write-settings screen and the permission prompt, so onActivityResult() and
     * onRequestPermissionsResult() can resume the operation.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast() and reused, so a new message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Default tints, replaced by applyThemeColors(). themeColor tints active controls and
	 * iconColor tints inactive indicators.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Visibility the blinker applies to the current-time view on its next tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from metadata task callbacks run on the
	 * activity's thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Contents of the track info dialog. They are kept as fields so onPrepareDialog() can fill the
	 * dialog and onSaveInstanceState() can carry them over a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingItem;		  // for async track info tasks
	/**
	 * The running metadata task. onDestroy() and the progress dialog's cancel listener cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Display rotation read in onCreate().
	 */
	private int rotation = -1;
	/**
	 * URI of the last live stream whose metadata came back empty. differsFromLastBadHtml() uses it
	 * to skip a new fetch for that same URI, and it is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
	 * played once, either by onServiceConnected() or by refreshList(), and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Pending action codes
	 */
	private static final int REQUEST_WRITE  = 1;
	/**
	 * These codes are also the requestCode passed to ActivityCompat.requestPermissions(). That
	 * lets onRequestPermissionsResult() map a result back to a ringtone, notification or alarm
	 * type.
	 */
	private static final int REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Request code for going to the Settings activity to change the settings value
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * Identifiers for groups of context menu items
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	/**
	 * onContextItemSelected() handles this group before its switch: it stores the item and opens
	 * the progress dialog, and opening that dialog starts the metadata fetch.
	 */
	private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;

	// Dialog identifiers -- should be small, unique non-zero integers
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Shown while metadata is fetched. onPrepareDialog() starts the fetch for this id, and the
	 * result removes it and shows TRACK_INFO_DIALOG_ID instead.
	 */
	private static final int PROGRESS_DIALOG_ID = 3;

	// This receiver receives broadcast intents from the audio player service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the broadcast action and updates the buttons, title, time text and seek
		 * bar to match the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Checked before any action, so a broadcast about another playlist changes nothing
			// here, not even the list rows.
			if (!isPlayingCurrentPlaylist()) {
				// Ignore notifications sent while a different playlist is being played
				return;
			}

			if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
				intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState,
				// and NullPointerException when the extra is absent.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					case Stopped:
						// onStop() sets seekBar to null, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTitleBlink();
						// A title that already shows the no_track placeholder is kept; any other
						// title is blanked once playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					// Preparing shows the now-playing text and the pause button at once, before
					// any position exists, and resets the bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi() sets the seek bar range to the duration and starts
						// progressUpdater, which keeps rescheduling itself only while the service
						// reports playing.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						hideTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the blinker toggles the current-time view each tick, so
						// the frozen time flashes until hideTitleBlink() stops it.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				// Indicate that current item's appearance needs to be updated.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redraws every row so the current track's look follows the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in milliseconds and is used both as seek bar progress and,
				// through TimeFormatter, as the time text. A missing extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
				// A non-empty text is dropped when the service is stopped and the title is not the
				// placeholder, so stale now-playing text does not reappear after a stop.
				if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // The player is not playing anything - ignore the new text
                        text = "";
                    }
				} else {
					// A missing or empty text falls back to the no_track placeholder.
					text = getString(R.string.no_track);
				}
				setTitleText(text);
			} else if ("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title; a broadcast without a message
				// changes nothing.
				String text = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	// This receiver is meant for broadcast intents from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// This receiver receives broadcast intents from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies playlists the manager has loaded or expanded, and stops the refresh animation
		 * when an expansion ends or fails.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist;
				// Worked out before playlist is replaced. It is true when the service has no
				// playlist yet, or holds one that isSamePlaylist() matches with the old playlist.
				boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read from preferences before the swap, so the new playlist gets the
				// user's stored choice rather than whatever the manager built it with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through a static field, not the intent; null means
				// there is nothing to apply.
				newPlaylist = Audio223750_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// After a load, the playlist with the applied modes is written back through
					// the manager's SAVE action.
					savePlaylist();
					if (playingCurrentPlaylist) {
						// The service receives the new playlist object, and a retry count of 0
						// clears any pending retries from the old one.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// Resumes blinking if the service is paused on this playlist, because swapping
					// playlists does not touch the blinker.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was loaded, so the track arrays are expanded from scratch. The
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist newPlaylist;
				// Same steps as a load, except that nothing is saved here: expandPlaylist()
				// already asks the manager to save after expanding.
				boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				newPlaylist = Audio223750_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not a playlist arrived, so the refresh spinner stops after every
				// finished expansion.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus. Only an expansion error stops the
				// refresh animation; loading and saving errors change nothing here.
				String stateValue = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
				if (stateValue != null) {
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateValue);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	// If the audio service is playing another copy of this playlist, make it use the new one,
	// keeping its current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. Callers assign playlist before
		// calling, so playlist and newPlaylist are the same object in the shown calls.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist receives the new one unchanged, without any index
			// matching.
			if (servicePlaylist != null) {
				// A service copy equal to the new playlist needs no index search; only its player
				// state is copied below.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// The service is playing an unrelated playlist, so it is left untouched and
					// does not receive this one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while the item at it is still the item
					// being played. For example, if index 3 now holds a different item than
					// getCurrentItem(), the new playlist is searched instead.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						// The search tries object matching first and then the URI, because a
						// rebuilt playlist can hold new item objects for the same files.
						if (currentItem != null) {
							// Items could have moved around in the playlist, so search for the item
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								// Search failed - try searching by URI instead
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// If the search failed (-1), the new playlist keeps whatever current index it
					// already had.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the live player state so the list can draw the current row as playing or
				// paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. hideTitleBlink() stops
	 * it and makes the view visible again.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself one second
	 * later only while the service is playing, so the chain ends on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then shows 0:00
					// instead of a formatted time.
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
		}
	};


	/** Called when a click event is associated with the track at position.
	 *
	 * @param position position of clicked item in list
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a RecyclerView row with no position (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
    }

    /**
     * returns the analytics "action" for an action associated with this class
     **/
    private static String getEventKey() {
		// Gives "audio_event", because the lowercase call turns Audio into audio.
		return "Audio".toLowerCase() + "_event";
	}

	/** Callback that is called before the context menu of a track is displayed.
	 *
	 * @param menu the menu that is about to be shown
	 * @param index index in list adapter of the associated track for the menu being created
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// An invalid index or a missing playlist builds no menu items at all.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			// Track info is offered only when the item exists; otherwise the menu gets the generic
			// title and only the sound and share entries.
			if (item != null) {
				menu.setHeaderTitle(item.title);
                // Every entry stores the track index as its item id and its action as its group
                // id, which is how onContextItemSelected() decodes a selection.
                menu.add(
                    CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // Show "ringtone" menu item only if we have a cellular phone
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** This method is called when user selects an item in the Context menu (which pops up when track is long-clicked)
	 *
	 * @param item contains information about selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Here the item id is a track index, not a resource id.
		int itemId = item.getItemId();
		Intent intent;

		if (itemId == -1) {
			// Got a context menu command with no item ID
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info sets pendingItem and opens the progress dialog. Opening it makes
		// onPrepareDialog() start the metadata fetch, so the order of these two steps matters.
		if (groupId == CONTEXT_MENU_GROUP_SHOW_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(PROGRESS_DIALOG_ID);
				}
			}
			return true;
		}

		// The outer switch handles groups added by onCreateItemContextMenu(). The inner switch
		// handles group ids 11 to 19. In every group the item id is the track index.
		commands:
		switch (groupId) {
		// Ringtone, notification and alarm share one chain. Without permission to write system
		// settings, the user is first sent to the settings screen; otherwise the storage
		// permission is checked, and setRingtone() runs at the end.
		case CONTEXT_MENU_GROUP_SET_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_WRITE, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE, itemId);
				}
				// Returns true at once even though the work may continue later, after a dialog or
				// permission prompt.
				return true;
			}
			break;
		case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_NOTIFICATION, itemId);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_GROUP_SET_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_ALARM, itemId);
				}
				return true;
			}
			break;
		// Shares the describeItem() text as plain text. An empty text is replaced by the
		// listening_to string with the app label.
		case CONTEXT_MENU_GROUP_SHARE:
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String text = describeItem(selectedItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				// Without an intent (no playlist or no item) a toast has been shown, and the break
				// leads to the final return true.
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		default:
			// Group ids 11 to 19 are not added by onCreateItemContextMenu(); this inner switch
			// handles them when another menu supplies them, and any other group goes to the base
			// class.
			switch (groupId) {
			// Builds a PLAY intent for this track and wraps it in a PendingIntent that the cache
			// service receives with the download, so playback can start once the file is cached.
			case 11:
				// Download the track to the cache and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh id from IdGenerator makes this PendingIntent's request code
						// unique. PendingIntents with equal intents and equal request codes would
						// otherwise be shared.
						int autoPlayIntentId = IdGenerator.next();
						Playlist list = playlist;
						String title = audioItem.title;

                        intent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", list.id);
                        }
						// The manager's action prefix and a PendingIntent for loading the saved
						// playlist file travel in the play intent, alongside the track index and
						// playlist id.
						intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio223750_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
						}
						Intent loadIntent = Audio223750_PlaylistManager.createLoadIntent(
                                this, "Audio223750_playlist.json");
						intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// With flags 0, getService() returns an existing matching PendingIntent or
						// creates a new one. Both cache paths below hand this one on.
						PendingIntent playIntent = PendingIntent.getService(this, autoPlayIntentId, intent, 0);
						if (playIntent != null) {
							// Uses the bound cache service when there is one; otherwise it starts
							// AudioCacheService with a DOWNLOAD action carrying the URI, the
							// autoplay flag and the same PendingIntent.
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.uri, false, true, playIntent);
							} else {
								Intent cacheIntent;
								cacheIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
										                 null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}
							// This break leaves only the inner switch, so the analytics calls and
							// return true after it still run.
							break;
						}
						// Reached only when getService() returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				// break commands leaves both switches and goes straight to the final return true,
				// skipping the analytics calls.
				break commands;
			case 12:
				// Download the track to the cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A download without autoplay; the service-intent path sends the autoplay
						// extra as false.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent cacheIntent;
						cacheIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break commands;
			case 13:
				// Cancelling a download needs the bound cache service; without one, nothing
				// happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break commands;
			// Groups 14 and 15 both play the track, then fall through to the analytics calls.
			case 14:
			case 15:
				playTrack(itemId);
				break;
			// Pause only applies when this track is the current track of the playlist the service
			// is playing. Retries and auto-start are cleared first, so the service does not
			// restart by itself.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Clear any pending start (retry count and auto-start) before sending the
					// command.
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break commands;
			// Stop works like pause and has the same precondition, but sends the service's stop
			// action.
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break commands;
			// Rewinds to zero. It seeks the service when this is the playing track, and resets the
			// stored cache progress for the track's URL whenever the cache service is bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean doUpdate = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(itemId), 0);
						}
						doUpdate = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(itemId), 0);
						doUpdate = true;
					}
					// The early return happens only after a redraw; every other path still ends in
					// return true.
					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break commands;
			// Deletion goes through the bound cache service when there is one, or otherwise
			// through a DELETE intent with the URI.
			case 19:
				// Delete the track from the cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent cacheIntent;
						cacheIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break commands;
			// Unknown groups go to the base class, whose result is returned as it is.
			default:
				return super.onContextItemSelected(item);
			}
			// Reached only after a break from the inner switch (groups 11, 14 and 15); the return
			// values of the analytics calls are discarded.
			getEventKey();
			getActivityTitleForAnalytics();
			return true;
		}

		return true;
	}


	/**
	 * Builds the controls, restores saved state, then either starts a playlist load or builds the
	 * playlist in place. Services and receivers are attached later, in onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must exist before onStart(), which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio223750_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps the id from its own root view instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Inflation failed - hide the view stub
				stub.setVisibility(View.GONE);
			}
		}
		// Each control is looked up and given a listener only if the layout has it, so a layout
		// without some buttons still works.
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

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
		button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

		// The list is set up before any playlist exists; refreshList() attaches the adapter later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Only the 0xFFFFFFFF sentinel is replaced, so a value set elsewhere is kept.
        if (accentColor == 0xFFFFFFFF) {
            accentColor = AppLabels.getLabelId(this);
        }

		// True when a track info dialog was open or a metadata fetch was running before
		// recreation. Either case makes the load below accept any age instead of one day.
		boolean haveLastBadHtml = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveLastBadHtml = showingTrackInfo;
			// The keys read here must match those written in onSaveInstanceState().
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch interrupted by recreation leaves its item here; onPrepareDialog() restarts
			// the fetch when the progress dialog is shown again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				haveLastBadHtml = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring puts the old title back on screen before the service has reconnected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			// Restores whether the refresh animation is waiting for the menu and whether the
			// refresh item is needed at all.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay request came with the launching intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, no new load is started here; otherwise
		// this decides afresh whether expansion is needed.
		if (!Audio223750_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223750_track_types, R.array.Audio223750_track_files);
			// Start a playlist load service
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day is 86400000 ms (24 × 60 × 60 × 1000). A max age of 0 is passed instead
				// while a dialog or fetch was in progress.
				long maxAge = (!showingTrackInfo && !haveLastBadHtml) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the resource arrays, and no
				// manager service is involved. path and id are kept identical to the
				// values in expandPlaylist().
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio223750/playlist_703262_679836_223750";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio223750_track_files,
						R.array.Audio223750_track_titles, R.array.Audio223750_track_descriptions,
						R.array.Audio223750_track_types);
				// The modes and id are set on the builder that addTracks() returned, and that
				// builder is the one built.
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				// Built synchronously, so refreshList() can attach the adapter right away.
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the flag; after recreation it came from the saved
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223750_track_types, R.array.Audio223750_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If an expansion is already running, the refresh animation starts now, or is flagged
			// to start once the menu exists.
			if (Audio223750_PlaylistManager.isExpanding(this)) {
				// An "expand playlist" operation is running in the background, so the refresh
				// item needs to be animated (or flagged to be animated once the menu exists).
				updateRefreshItem();
			}
		}

		// Volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad() loads the ad into the same layout again.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Check rotation
		@SuppressWarnings("deprecation")
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation from the default display; stays -1 if no display is returned.
			rotation = display.getRotation();
		}
        // -1 is the int value 0xFFFFFFFF, so applyThemeColors() takes its branch that resolves the
        // toolbar theme's text color.
        applyThemeColors(-1);
	}

	/**
	 * Before Android M there is no runtime check for writing system settings, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Stores the pending operation, then asks the user to open the system write-settings screen.
	 * When that screen returns, onActivityResult() resumes the operation from the stored fields.
	 */
	private void requestWriteSettingsPermission(final int operation, final int itemId) {
		pendingRequestType = operation;
		pendingRequestCode = itemId;
		// Both buttons and cancellation reach this code; only the positive button keeps the
		// pending fields.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent;
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app rather than a list
						// of all apps.
						intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
						startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
						// Returns without clearing the pending fields, because onActivityResult()
						// still needs them.
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						break;
					}
					// Negative or any other button drops the pending request.
					pendingRequestType = -1;
					pendingRequestCode = -1;
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestCode = -1;
				}
			});
	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE and asks for it when missing, with an explanation dialog first
	 * if the platform suggests one. When the permission is already granted, the operation code
	 * picks the ringtone type at once.
	 */
	private void requestRingtonePermission(final int operation, final int itemId) {
		pendingRequestType = operation;
		pendingRequestCode = itemId;
		// The pending fields are set first because the permission result arrives later, in
		// onRequestPermissionsResult().
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, the permission is requested.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending operation, so
								// onRequestPermissionsResult() knows which sound type to set.
								ActivityCompat.requestPermissions(Audio223750.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestCode = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestCode = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					operation);
			}
		} else {
			// Permission is already there: each operation maps to its RingtoneManager type, and
			// the pending fields are cleared because nothing is left waiting.
			switch (operation) {
			case REQUEST_WRITE:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_NOTIFICATION:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_ALARM:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestCode = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a
	 * touch outside the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Null or empty messages show nothing. Reusing one Toast means quick repeated toggles replace
	 * the text instead of queueing several toasts.
	 */
	private void showToast(String message)
	{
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

	// Asks SetRingtoneService to use the track at trackIndex as a ringtone, notification or alarm sound
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Checks storage, playlist, index, stream type and phone presence in that order and shows
		// a toast for the first check that fails. Only then does it start SetRingtoneService with
		// the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// A live stream has no file to copy, so it cannot become a sound; the toast
					// names the requested type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone; notification and alarm sounds pass
					// this check on devices without one.
					if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Uses the track index stored in pendingRequestCode, because the permission callback carries
	 * only the request code. An empty grant array means the request was cancelled, and nothing is
	 * set. The pending fields are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_SETTINGS_AND_EXTERNAL_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Request codes this activity did not issue go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        pendingRequestType = -1;
        pendingRequestCode = -1;
	}

	/**
	 * Back from the write-settings screen: if the permission is now granted, the stored operation
	 * continues with the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestCode != -1) {
					requestRingtonePermission(pendingRequestType, pendingRequestCode);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds
	 * (86400000 is one day). The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			"com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.action.LOAD", null, this, Audio223750_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223750_playlist.json");
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Called when user presses the hardware "back" button.
	 *
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running metadata fetch so it cannot post a dialog to a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped here; onStop() has already released the binding.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the list position and player state each time the activity leaves the foreground.
		savePlaylistState();

        // Reset here; onRetainCustomNonConfigurationInstance() sets it again when the activity is
        // being recreated.
        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row, the player state name and the current track index to
     * this activity's own preferences. refreshList() later scrolls back to listIndex.
     */
    private void savePlaylistState() {
        // Save first visible track in the list, the player state and the current track
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while a tall row fills the screen; it
            // is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before the activity
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is re-synced. An EXPANDED status starts a new expansion, a
		// SAVED status reloads with a one-day max age, and other statuses leave things as they
		// are.
		if (playlistExpandable) {
            AdHelper.refresh();

			PlaylistStatus status = Audio223750_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same content ad layout that onCreate() used.
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation; onPause() clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called when activity is about to lose focus and be stopped.
	 *
	 * @param savedInstanceState bundle of persisted state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The keys must match those read in onCreate(). The pending fetch item is stored only when
		// there is one.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view, so onPrepareDialog() can restore
		// it after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Stored preference value; the intents built here still send player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first one is still pending; onStop() unbinds
		// when either flag is set and then clears both.
		if (!serviceBound && !bindRequested) {
			// Start the audio playback service
			bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
            // onStop().
            Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the audio service; cacheConnection keeps its
		// instance. cacheBindRequested covers the same gap as bindRequested until onStop().
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, so a start after a stop
		// registers exactly one of each.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// SetRingtoneReceiver receives the service's success and error actions.
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Filters every playlist manager result action, including PLAYLIST_SAVED, which the
		// receiver ignores.
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls now. If the service is not bound yet, they show the idle state
		// until onServiceConnected() calls this again.
		updatePlaybackUi();
	}

	private void updatePlaybackUi()
	{
		// Looked up on every call because onStop() sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The seek bar range is the duration in milliseconds, so progress and position
					// use the same unit.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced by the now-playing text only when it is empty, missing
					// or the placeholder, so an error message already shown stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String string = audioService.getNowPlayingText();
						setTitleText(string);
					}
					int millis = audioService.getCurrentPosition();
					String string;
					// -1 means no position is known yet; the bar and the text show zero instead.
					if (millis != -1) {
						seekBar.setProgress(millis);
						string = TimeFormatter.format(millis);
					} else {
						seekBar.setProgress(0);
						string = "0:00";
					}
					setCurrentTimeText(string);
					millis = audioService.getDuration();
					string = millis != -1 ? TimeFormatter.format(millis) : "0:00";
					setTotalTimeText(string);
					// Starts the one-second updater only while playing; the updater stops itself
					// once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// The service plays this playlist but is not prepared, so there is no duration
					// yet; only the progress is reset.
					seekBar.setProgress(0);
				}
				// Set seekbar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. Progress set by code, such as the updater's,
						// arrives with fromUser false and does not loop back into seekTo().
						if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Set play/pause button states
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: no service, or the service plays another playlist, so the controls
				// are disabled and the placeholder title is shown.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				hideTitleBlink();
				// Rows are redrawn so none of them still looks like the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops blinking and makes the time visible, because the blinker may have left it invisible.
	 * It does nothing until the time view has been looked up.
	 */
	private void hideTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binding callback for AudioService. It takes the service object, refreshes the controls,
	 * reconciles playlists, then runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// get() on the binder's reference may return null, and the checks below allow for
			// that.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist starts the blinker, just as a Paused
			// broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// Playlist reconciliation and autoplay wait until both the playlist and the service
			// exist; refreshList() covers the case where the playlist arrives later.
			if (playlist != null && audioService != null) {
			    Playlist servicePlaylist = audioService.getPlaylist();
			    // A service that already holds a non-empty copy of this playlist keeps it, and the
			    // activity adopts that object so both share one current index and state. A service
			    // with no tracks instead receives this activity's playlist.
			    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it takes this playlist with no pending start
                    // left to begin on its own.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // See if there are any pending autoplay requests
                if (autoPlayTrack >= 0) {
                    // The intent's track request wins over autoPlayPending, and both are cleared
                    // once one track has started.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

			// Icons reflect the stored modes, which may differ from what the service held.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy().
			serviceBound = false;
		}
	};

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and tints it with themeColor; other modes reset
			// the drawable and use the dimmer iconColor.
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			// Shuffling reorders the activity's playlist in place, so the adapter receives it
			// again to redraw in the new order.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
	    Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
			    // The service copy is shuffled only when its order differs from the activity's, or
			    // when the activity has no playlist. If both hold the same object, hasSameOrder()
			    // matches and the shuffle above already applies.
			    if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
		}
		updateShuffleIcon(mode);

		// Stored under PLAYLIST_MODE, which getShuffleMode() reads and playlist rebuilds use.
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One named preferences file holds the shuffle and repeat modes. The list position goes to
	 * getPreferences(MODE_PRIVATE) instead, a separate per-activity file.
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode;

		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			// Defaults to SEQUENTIAL when nothing is stored. valueOf throws if the stored name is
			// not a ShuffleMode.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		// The playlist and service fallbacks apply only when no preferences object is returned.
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

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ALL_TRACKS and ONE_TRACK use themeColor with their own drawables; OFF and any other
			// mode use iconColor.
			switch (mode) {
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The next call sets a color filter again, so themeColor is the tint that ends up
				// on the view.
				indicator.setColorFilter(ThemeUtils.getAttrColor(Audio223750.this, R.attr.colorPrimary));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			// Repeat goes to the service through a setter, while the activity's playlist field is
			// set directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode;
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			// Defaults to OFF when nothing is stored. valueOf throws if the stored name is not a
			// RepeatMode.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		// The fallbacks return at once, preferring the playlist over the service.
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Binding callback for AudioCacheService; it runs whenever the service connects after
			// onStart() binds it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file, then calls mergeAndDelete() with this activity's own
			// cache file name before the sync task reads the records.
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio223750_cache.dat");
			// The cache records are then checked against the files on disk and the player;
			// onStop() cancels the task.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio223750.this;
			// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
			// on the default serial executor.
			cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The binding flag drops, but cacheService keeps its last value.
			cacheBound = false;
			playlistLoader = null;
		}
	};


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		// Checks the submenu entry that matches the stored shuffle and repeat modes each time the
		// menu is shown.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either pinned to the action bar with its icon or removed from the
		// menu.
		if (shareActionVisible) {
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
		// The refresh item stays only when refreshNeeded is set, and refreshItem is kept so later
		// code can animate it.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// Starts an animation that updateRefreshItem() flagged before the menu existed.
			if (progressPending) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and the menu; the false argument is passed to it as
		// given.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// The view is kept so onPrepareDialog() can fill it and onSaveInstanceState() can read
			// its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so a later state save no longer
						// records the dialog as showing.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case PROGRESS_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog only when a
			// task is running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG_ID);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// Runs before every showing. Each section's heading, divider and text are shown
			// together when the field has text and hidden together when it is empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, Shoutcast and description sections all follow this same
				// pattern.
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// Starts the fetch that fits pendingItem. Live streams use Downloader, assets use
			// AssetMetadataTask and other items use UrlMetadataTask; each ends by removing this
			// dialog and showing the info dialog.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose URI matches lastBadHtml is not fetched again; empty info is
					// shown at once.
					if (differsFromLastBadHtml(item.uri)) {
						pendingItem = item;
						Downloader shoutcastTask = new Downloader(new MetadataListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						});
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// Empty info makes showTrackInfo() fall back to the item's own title and
					// description.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				// The callback may run off the main thread, so its dialog work is posted through
				// handler. A null info gives blank album, artist and year.
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						infoTask = null;
						pendingItem = null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PROGRESS_DIALOG_ID);
								// If the file has no title, fall back to the playlist's title. A null info
								// (the file could not be read) leaves the tags blank.
								trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
								trackInfoAlbum = info != null ? info.album : "";
								trackInfoArtist = info != null ? info.artist : "";
								trackInfoYear = info != null ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG_ID);
							}
						});
					}
				};
				// An asset is opened as a file descriptor. Its path is the URI relative to the
				// playlist folder, for example folder "music" and URI "a.mp3" give "music/a.mp3".
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog falls back to the playlist's
						// title and description and shows no tags.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Fall back to the information the playlist has about the track
									removeDialog(PROGRESS_DIALOG_ID);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				// Every item that is neither a live stream nor an asset is read by URL.
				UrlMetadataTask urlTask = new UrlMetadataTask(listener);
				infoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// again.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	private boolean differsFromLastBadHtml(String url)
	{
		// A null URL counts as not differing, so no fetch starts for it.
		return url != null && !url.equals(lastBadHtml);
	}

	// Shows the track info dialog for item with the given stream information
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Can be called from the Downloader's callback; the UI steps are posted through handler.
		// An empty result for a live stream stores its URI in lastBadHtml, so the next request
		// shows empty info without fetching.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					// Compares by identity with the shared empty instance, so only that exact
					// object or null counts as a failed fetch.
					if (item.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcastText;
		// With real stream info, the title gets the song title after a blank line, and the
		// Shoutcast section lists status, listeners, peak, maximum and bitrate on separate lines.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			// Without stream info only the item's title and description remain; the other fields
			// are blanked.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId;
		boolean isSelected;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;

		isSelected = true;
        itemId = item.getItemId();
		switch (itemId)
		{
			// Shares what is playing. A prepared service gives its now-playing text plus the URI
			// of a remote item; otherwise the playlist's current item is described. Any empty
			// result falls back to the app label.
			case R.id.share:
				String text = null;
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					} else {
						text = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// Only remote items add their URI, separated from the text by a space.
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else {
					// With no current index, text stays null and the fallback below applies.
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							text = describeItem(currentItem);
						}
					} else {
						text = "";
					}
				}
				if (text == null || text.length() == 0) {
					text = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
            	}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			// Saves the list position before expanding, so refreshList() can scroll back to it
			// afterwards.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventKey();
                getActivityTitleForAnalytics();
				break;
			// The stop menu item sends the service's stop action without checking which playlist
			// is playing.
			case R.id.stop:
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent1);
				}
				break;
			// The repeat menu items need a playlist; without one the item goes to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					isSelected = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					isSelected = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					isSelected = false;
				}
				break;
			// This item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The shuffle items change the mode and are still passed on to the base class, because
			// isSelected is false.
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				isSelected = false;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				isSelected = false;
				break;
			default:
                isSelected = false;
                break;
		}

		// Unhandled items return the base class's answer.
		if (!isSelected) {
			// Let the base class handle the command
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
		}

		return true;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing is true and the service is playing this
		// playlist; otherwise play shows. Exactly one of the two is visible.
		boolean isPlayer = isPlayingCurrentPlaylist();
		playing = playing && isPlayer;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// A running save or expansion already writes the file, so no second save starts.
		if (playlistExpandable) {
			if (!Audio223750_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancel any pending cache status updates
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is included so a bind that has not connected yet is still released.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		// Receivers are unregistered and set to null, so the next onStart() registers fresh ones.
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
		// Cached views are cleared so later calls look them up again.
		titleView = null;
		seekBar = null;
        // Collapses the refresh item and clears any deferred animation request.
        stopRefreshAnimation();
	}

	private void applyThemeColors(int theme)
	{
		// 0xFFFFFFFF (-1) means "use the toolbar theme's text color"; any other value is used as
		// it is. If the theme cannot be resolved, themeColor keeps its previous value.
		if (theme == 0xFFFFFFFF) {
			int themeBase = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		    if (themeBase != 0) {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeBase));
                themeColor = theme;
			}
		} else {
		    themeColor = theme;
		}
		// iconColor starts equal to themeColor and becomes a secondary shade of it when the
		// toolbar theme resolves.
		iconColor = themeColor;

		int themeBase = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeBase != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeBase), themeColor);
		}

		// Play, pause, previous, next and the time and title texts take themeColor; the shuffle
		// and repeat indicators take iconColor.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Colorize status text
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView1 = (TextView) findViewById(R.id.time_total);
		if (textView1 != null) {
			textView1.setTextColor(themeColor);
		}
	}

	private void setTitleText(String text) {
		// statusText is stored even when the view is missing, so later checks and state saving
		// still see it.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up once and kept; hideTitleBlink() relies on this field being set.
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

	@Override
	protected void setContentView() {
		// Inflates audio_main, which contains the ViewStub, the recycler and the control views
		// that onCreate() looks up.
		setContentView(R.layout.audio_main);
	}

	// Starts the refresh animation, or flags it to be started once the menu item exists
	private void updateRefreshItem()
	{
		if (refreshItem != null) {
			// Expanding the action view shows the refresh progress. If the menu is not built yet,
			// the request is kept in progressPending.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The flag is cleared even without a menu item, so onCreateOptionsMenu() will not start
		// the animation later.
		progressPending = false;
	}

	private void expandPlaylist()
	{
		// Puts a builder playlist with the current modes and id in as the manager's current
		// playlist, then asks the manager to expand the track arrays and save to the JSON file.
		// The result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent(
			"com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223750_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio223750/playlist_703262_679836_223750";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio223750_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223750_track_files);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223750_track_titles);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223750_track_descriptions);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223750_track_types);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223750_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// save again.
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev679836.app703262.Audio223750.PlaylistManager.action.SAVE", null, this, Audio223750_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223750_playlist.json");
		// The manager reads the playlist from its static field, so it must be set before the
		// service starts.
		Audio223750_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList()
	{
        // Attaches a new adapter or hands the current one the playlist, scrolls to the saved
        // listIndex, then runs any pending autoplay once the service is bound.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio223750));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// 0 is used when no position was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start playing if autoplay was requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matchOnStartup = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !matchOnStartup): a stopped service plays
				// the track, a service paused on another playlist switches to it, and a pause on
				// this same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !matchOnStartup) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matchOnStartup = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matchOnStartup) {
					playTrack(0);
				}
			} else {
				// With no autoplay request, autoPlayPending is left as it is.
				return;
			}
			// Reached after either request, so a pending autoplay is cleared even when it did not
			// play.
			autoPlayPending = false;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223750_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
	    return "Audio";
    }

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color1, int color2)
	{
		// 0xFFFFFFFF means no swatch color, and the control strip keeps its background.
		if (color1 != 0xFFFFFFFF) {
			toolbarColor = color1;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(color2); // If color is 0xFFFFFFFF, applyThemeColors() uses default colors
	}

	@Override
	protected boolean isParentReachable()
	{
	    // Delegates to the shared helper with the "material" key.
	    return sharedHelper.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		// The parent activity class names come from the activity_000_classes string array.
		return resources.getStringArray(R.array.activity_000_classes);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
		    String action = intent.getAction();

		    if ("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    } else if ("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action)) {
		    }
	    }
	}

    // Brings the cache state of each playlist item in line with the cached files and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute(). The background thread reads the owner's playlist and services
         * through it, so it sees whatever those fields hold at that moment.
         */
        Audio223750 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            AudioItem currentItem;
            Playlist nPlaylist;
            String fileName;
            CacheItem cacheItem;
            boolean modified;

            // Set whenever a cache record changes, so onPostExecute() redraws only when needed.
            modified = false;
            nPlaylist = owner.playlist;
            AudioService nService = owner.audioService;
            if (nPlaylist != null && owner.cacheService != null) {
                // doAutoCache requires usable storage and decides whether a downloaded record is
                // still valid; doStream decides whether queued downloads are started.
                boolean doAutoCache = NetworkState.isStorageAvailable();
                boolean doStream = NetworkState.isDownloadAllowed();
                // With a service, the records are also matched against playback; without one, only
                // the files on disk are checked.
                if (nService != null) {
                    boolean playingCurrentPlaylist = nPlaylist.isSamePlaylist(nService.getPlaylist());
                    int count;
                    // When another playlist plays, the current item is the empty item, so no row
                    // matches the current track.
                    currentItem = playingCurrentPlaylist ? nService.getCurrentItem() : AudioItem.empty();
                    count = nPlaylist.size();
                    // Counts from the playlist taken at the start. The loop stops early on cancel.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = nPlaylist.getItem(index);
                        if (audioItem != null) {
                            fileName = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (owner.cacheService.hasItem(fileName)) {
                                cacheItem = owner.cacheService.getItem(fileName);
                                // The downloaded flag is cleared when auto-caching is not allowed (no
                                // usable storage), the file name is empty, or the local file is gone.
                                if (cacheItem.downloaded) {
                                    if (!doAutoCache || owner.cacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemFlag(fileName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in state DOWNLOADED without the flag regains the
                                    // flag when its file exists, and otherwise goes back to NONE.
                                    if (doAutoCache && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // Reads the state from the record fetched earlier in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are downloaded only when downloads are allowed
                                // and the item is a downloadable, non-live track.
                                if (doStream && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming record that is not the service's
                                    // current track of this playlist is set to STOPPED.
                                    if (!playingCurrentPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: streaming, playing
                            // or paused. A stopped service leaves it unchanged.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (nService.isPlaying()) {
                                    if (nService.isStreaming()) {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (nService.isPaused()) {
                                    owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int count;
                    // The same file checks as above, without any playback states.
                    count = nPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = nPlaylist.getItem(index);
                        if (audioItem != null) {
                            fileName = audioItem.uri;
                            if (owner.cacheService.hasItem(fileName)) {
                                cacheItem = owner.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (doAutoCache && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // A valid download needs no change, and continue skips
                                        // setting modified.
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(fileName, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doAutoCache && owner.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        owner.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records in any other state are left alone and do not count
                                    // as changes.
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses raw Object types for its result.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result)
        {
	        boolean modified;

	        modified = ((Boolean) result).booleanValue();
            // Runs on the main thread; a cancelled task or an unchanged cache causes no redraw.
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter1 = owner.recyclerView.getAdapter();
                if (adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
	public void onClick(View view)
	{
		Intent intent;
		Playlist.RepeatMode repeatMode;

		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and starts its current index, or 0 when there
			// is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent1);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent1);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
                    Intent intent1 = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
					startService(intent1);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent1 = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent1);
				} else if (playlist != null) {
					// MANUAL marks the step as a user action rather than the end of a track.
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
										 getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
										 getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
								  getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	// Play the track at position trackIndex and make it the current track
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			// Makes the track current, then takes the item from the adapter. Only when an item and
			// a service both exist does it hand over the playlist and send PLAY with the index.
			playlist.setCurrentIndex(trackIndex);
		}
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                // Play it now
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Cleared so the next title update looks the view up again.
				titleView = null;
				// The same PLAY intent is used to bind if the service is not bound yet, so
				// onServiceConnected() refreshes the controls.
				if (!serviceBound) {
					// Bind to the service (automatically creates it if it is not yet running)
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}


	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service is bound and the activity's playlist isSamePlaylist() the one
		// the service holds.
		return ((audioService != null && (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())))));
	}


    private String describeItem(AudioItem item) {
        // Builds a string that lists whatever metadata is defined for 'item' in a readable format.

        String text;
        String itemTitle;
        String artistName;
        String albumName;
        String releaseYear;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        // Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)", and
        // a remote item appends a space and its URI. An empty title uses the URI alone.
        text = "";
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                haveAlbum = false;
                haveArtist = false;
                haveYear = false;
                albumName = item.album;
                artistName = item.artist;
                releaseYear = item.year;
                if (albumName != null && albumName.length() > 0) { haveAlbum = true; }
                if (artistName != null && artistName.length() > 0) { haveArtist = true; }
				if (releaseYear != null && releaseYear.length() > 0) { haveYear = true; }
                if (haveAlbum || haveArtist || haveYear) {
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += albumName;
                        if (haveArtist) {
                            itemTitle += ", " + artistName;
                        }
                        if (haveYear) {
                            itemTitle += ", " + releaseYear;
                        }
                    } else {
                        if (haveArtist) {
                            itemTitle += artistName;
                            if (haveYear) {
                                itemTitle += ", " + releaseYear;
                            }
                        } else {
                            if (haveYear) {
                                itemTitle += releaseYear;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                text = itemTitle;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in listening_to in every case, including an empty description.
        text = getString(R.string.listening_to, text);

        return text;
    }
}
