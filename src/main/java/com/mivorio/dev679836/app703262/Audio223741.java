/*
 * Shows one screen's list of audio tracks with play, pause, seek, next, previous, shuffle and
 * repeat controls. It binds to AudioService for playback and to AudioCacheService for downloaded
 * copies, and it reacts to local broadcasts from the audio service, the ringtone service and
 * Audio223741_PlaylistManager. The playlist is either built at once from four parallel resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service and picked up
 * from its static current playlist when a LOADED or EXPANDED broadcast arrives. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, cancels the cache sync
 * task, unbinds and unregisters. Context-menu items lead to track info dialogs, to setting a track
 * as a system sound through a chain of permission steps, to sharing and to cache downloads.
 * Shuffle and repeat modes are kept in shared preferences so they outlive the playlist objects.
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
 * Receives the control button clicks itself, and refreshList hands this activity to
 * PlaylistAdapter as both the item click listener and the context menu listener, so row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio223741 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInMenu the share entry is pinned to the action bar with its own icon;
		// otherwise the item is removed so onOptionsItemSelected never sees R.id.share.
		if (shareInMenu) {
			android.view.MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only while the menu holds a refresh entry, because
		// startRefreshAnimation and stopRefreshAnimation act on it. A refresh requested before the
		// menu existed is left as startProgressWhenReady and is started here once the item can be
		// found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	private static boolean enabled = true;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Lowercasing "Audio" and appending the suffix always yields "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223741_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Item whose track info is being fetched. It is saved to instance state so that after
	 * recreation the progress dialog's onPrepareDialog starts the fetch again for it.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled in onDestroy or when the progress dialog is cancelled, and
	 * cleared by showTrackInfo once a result arrives.
	 */
	MetadataTask infoTask;
	/**
	 * -1 means not yet resolved; onCreate looks it up once, and it is used to name the app in
	 * share text when nothing else is available.
	 */
	int labelId = -1;

	/**
	 * A live stream whose uri equals this value skips the metadata download and shows empty info.
	 * It is carried across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;

	/**
	 * The texts of the track info dialog are held in fields rather than in the dialog, so
	 * onSaveInstanceState can store them and onPrepareDialog can rebuild the dialog after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, read from the live view on save and reapplied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Mirrors the text last given to setTrackTitle, even when the title view is missing. Several
	 * places compare it with the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean playlistExpandable;
	/**
	 * Set only from onCreate (to false) and cleared after use; when true and the service is bound,
	 * the first track is played once.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	private MenuItem refreshItem;
	/**
	 * Records that a refresh animation was asked for while refreshItem was still null;
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean startProgressWhenReady;

	private Playlist playlist;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position held while permission
	 * dialogs or the system settings screen are open. The type also serves as the permission
	 * request code, and -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private static final int WRITE_SETTINGS_REQUEST        = 50;

	private static final int TRACK_INFO_DIALOG             = 2;
	private static final int GETTING_TRACK_INFO_DIALOG     = 3;

	private PlaylistLoader playlistLoader;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * ARGB colors for the control icons; applyColors replaces both from the toolbar theme or the
	 * toolbar swatch, and the shuffle and repeat indicators switch between them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Binding is asynchronous, so serviceBinding stops onStart from binding a second time before
	 * onServiceConnected has run; onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Decides whether the options menu keeps its refresh entry; it is true only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Visibility the next blinker tick will apply to the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from metadata callbacks
	 * run on that thread's looper, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private TextView titleView;
	private int rotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, either
	 * in onServiceConnected or in refreshList, and then reset to -1 so a later reconnect does not
	 * restart it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Playback service connection; everything that needs audioService either waits for this
	 * callback or checks for null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The bound service must return a ServiceBinder, otherwise this cast throws
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service that is playing this playlist makes the time label blink, just as a
			// Paused broadcast would.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that is the same as ours, the
			// activity adopts the service's instance so both share one current index and player
			// state. If the service has no tracks, it is given ours. If it holds a different,
			// non-empty playlist, it is left alone and keeps playing that one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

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
					// Set the current playlist in the service and clear any pending starts
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the intent wins over playing the first track; both are
				// cleared so the request runs only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Redrawn after connecting because getShuffleMode and getRepeatMode can fall back to
			// the service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Cache service connection; cacheService is what CacheSyncTask and the cache-related context
	 * menu groups use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first and the older activity-specific file is then
			// passed to mergeAndDelete, so the sync task started below reads records from the
			// selected file.
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio223741_cache.dat");
			// The records are then checked against the files on disk and the playing track;
			// onStop cancels the task.
			cacheSyncTask = new CacheSyncTask();
			// The activity must be set before executing, because doInBackground reads the playlist
			// and both services through it.
			cacheSyncTask.activity = Audio223741.this;
			cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Toggles the current time label while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the state; stopBlinking forces the label visible so a stop
				// between ticks never leaves it hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio223741_activity_title);

		// The controls layout is inflated into the stub. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout, and onToolbarSwatchReady later finds it
		// by R.id.music_controls.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only once and cached, and every control click goes to onClick,
		// which branches on the view id.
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1) {
			labelId = AppLabels.getLabelId(this);
		}

		// True when the activity was recreated while a track info fetch was in progress.
		boolean retainingUncached = false;

		// Restores the track info dialog state, the last title shown and the refresh menu flags;
		// the key names must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			retainingUncached = pendingItem != null;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the playlist manager is idle, an expandable playlist is loaded from its JSON file,
		// and a plain one is built right away from resources. When the manager is already busy,
		// only the flags are set up, and its result arrives later through PlaylistManagerReceiver,
		// which onStart registers.
		if (!Audio223741_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223741_track_types, R.array.Audio223741_track_files);
			if (playlistExpandable) {
				// The expanded list is expired after 24 hours
				long millisecs = showingTrackInfo || retainingUncached ? 0 : 24 * 60 * 60 * 1000;

				needRefresh = true;
				loadPlaylist(millisecs);
			} else {
				// The playlist is built straight from the four parallel arrays of files, titles,
				// descriptions and types, with shuffle and repeat taken from preferences.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio223741/playlist_703262_679836_223741";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Audio223741_track_files, R.array.Audio223741_track_titles, R.array.Audio223741_track_descriptions, R.array.Audio223741_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, the same id expandPlaylist gives, so
				// the static and the expanded list carry one identity.
				tracksExpander.id = getClass().getName();
				this.playlist = tracksExpander.build();
				this.refreshList();
			}
		} else {
			// On a fresh start the flags are worked out here; after recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223741_track_types, R.array.Audio223741_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already running shows the refresh animation; if the menu does not exist
			// yet, the request is deferred.
			if (Audio223741_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// The current display rotation is recorded when the activity is created.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyColors to take the text color from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the metadata task and drops the pending item and service reference, so no fetch
		// result is applied to an activity that is being destroyed.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen. If the permission is now held and a
		// sound request is pending, the storage permission step continues; otherwise the pending
		// request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Write-settings permission exists only from API 23 (M), so older devices always count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Second step of setting a system sound. Without the storage permission it either explains
	 * first or asks directly, using the sound type as request code. With the permission it sets
	 * the sound at once. Example: alarm on position 5 with permission granted gives setRingtone(5,
	 * TYPE_ALARM), and both pending values return to -1.
	 */
	private void requestStoragePermission(int type, int clickedIndex) {
		pendingType = type;
		pendingIndex = clickedIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingType is the request code, so onRequestPermissionsResult
								// can map the answer back to a sound type, and it reads
								// pendingIndex for the position.
								ActivityCompat.requestPermissions(Audio223741.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			// Returns with the pending values still set; onRequestPermissionsResult uses and
			// clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			case 1:
				setRingtone(clickedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(clickedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(clickedIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared only on this immediate path; the paths that return early leave them for the
		// callbacks.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * First step when the app may not change system settings: after confirmation, the system
	 * screen for this package opens, and its result comes back to onActivityResult under
	 * WRITE_SETTINGS_REQUEST.
	 */
	private void requestWriteSettingsPermission(final int type, final int clickedIndex) {
		pendingType = type;
		pendingIndex = clickedIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The blinker toggles the current time label, through the runnable given above, until it is
	 * stopped.
	 */
	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Acts only once the label has been looked up, and leaves it visible.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBarUi() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Builds the "listening to" share text. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; a remote item then gets a space and its uri appended. Without
	 * a title the uri alone is used, and an item with neither yields the template filled with an
	 * empty string.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details in parentheses keep the order artist, album, year, with ", " only
				// between the parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + album;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				}
				text = item.isRemote()
						? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri
						: trackTitle;
			} else {
				// An item without a title falls back to its uri.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, if it is no older than
	 * the given age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.action.LOAD", null, this, Audio223741_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223741_playlist.json");
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(intent);
	}

	/**
	 * Result path of every metadata fetch. The task and pending item are cleared first so a later
	 * save or prepare does not restart the fetch, and the dialog swap is posted through the
	 * handler so it runs on the looper the handler belongs to.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			// The progress dialog is removed rather than dismissed, so the next showDialog creates
			// it again and onPrepareDialog starts a new fetch.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// empty() is a shared instance compared by identity; it means no stream metadata, and
		// then only the title and description are filled.
		if (info != null && info != TrackInfo2.empty()) {
			// The platform line separator is used so that two of them form a blank line between
			// item title and stream song title.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			// Five lines of stream status: online or offline from streamStatus being non-zero,
			// current and unique listeners, peak, maximum and bitrate, each formatted by its
			// string resource.
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always emptied, so onPrepareDialog hides those three sections
		// for every item shown through here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise the service
	 * maps the name to a path, which is checked on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		AudioCacheService cache = cacheService;
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing the track being played. A
	 * service without a playlist simply gets the new one. When the service holds the same playlist
	 * but a different instance, the current index is carried over: the service's own index if it
	 * still points at the playing item, otherwise the playing item's position in the new list,
	 * matched by item and then by uri. A service playing some other playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers assign the loaded playlist to the playlist field before calling, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// -1 means the service has no current track.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied so the list shows the service's playing or paused
				// state.
				loadedPlaylist.playerState = audioService.getState();
			}
			// retryCount is reset whenever a new playlist is handed over, as in the other places
			// that call setPlaylist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The manager reads the playlist to save from its static current playlist, so that is set
	 * before the SAVE intent starts; the result arrives as PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.action.SAVE", null, this, Audio223741_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223741_playlist.json");
		Audio223741_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * position saved by saveListState. Autoplay runs here only when the service is already bound;
	 * otherwise onServiceConnected handles it.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio223741.this, Audio223741.this, Audio223741.this, playlist, R.layout.audio_list_row_audio223741);
			Audio223741.this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// getPreferences is the activity's own file for list position, separate from the PREFS_KEY
		// file used for shuffle and repeat.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int visibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleItem);
			}
		}

		// A playing service that already holds the same playlist is not interrupted; autoPlayTrack
		// is cleared either way so the request is used once.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Evaluates as isStopped() || (isPaused() && !isSame). A stopped service always
				// switches to the requested track; a paused one switches only when it holds a
				// different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Preferences file for shuffle and repeat modes, read by getShuffleMode and getRepeatMode and
	 * written by the two setters.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev679836.app703262.AudioActivity";

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
	}

	/**
	 * The stored enum name defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException
	 * for a name the enum does not have.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode sm = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			sm = Playlist.ShuffleMode.valueOf(modeName);
		}
		// Fallback order when no preferences are available: the local playlist, then the service,
		// then SEQUENTIAL.
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			} else if (audioService != null) {
				sm = audioService.getShuffleMode();
			} else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rm = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			rm = Playlist.RepeatMode.valueOf(modeName);
		}
		if (rm == null) {
			if (playlist != null) {
				rm = playlist.repeatMode;
			} else if (audioService != null) {
				rm = audioService.getRepeatMode();
			} else {
				rm = Playlist.RepeatMode.OFF;
			}
		}
		return rm;
	}

	/**
	 * Saves the first fully visible row, with 0 when none is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before the activity
					// goes further into the background.
					editor.commit();
				}
			}
		}
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio; a missing TelephonyManager is treated
	 * as having one.
	 */
	private boolean hasCellular() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Without a menu item yet the request stays pending in startProgressWhenReady; once expanded,
	 * the flag is cleared.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Starts the playlist manager on the EXPAND action. An empty base playlist with the same path,
	 * modes and id is published through the static current playlist, and the intent carries the
	 * four resource array ids. The result comes back as PLAYLIST_EXPANDED or as ERROR with
	 * ERROR_EXPANDING, and both stop the animation.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio223741_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio223741/playlist_703262_679836_223741";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		// Must be set before startService, since the manager picks the base playlist up from this
		// static slot.
		Audio223741_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		startIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223741_track_files);
		startIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223741_track_titles);
		startIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223741_track_descriptions);
		startIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223741_track_types);
		startIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223741_playlist.json");
		// Asks the manager to save the expanded list itself, so no separate save from here is
		// needed.
		startIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(startIntent);

		startRefreshAnimation();
	}

	/**
	 * Also clears a deferred request, so a later onCreateOptionsMenu does not start a spinner for
	 * work that has finished.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Marks that the instance is being carried through a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// trackInfoView exists only after the track info dialog has been created once.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(Audio223741.this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next request builds a
				// fresh one and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface inter) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each section, made of heading, divider and text, is hidden when its text is null or
			// empty; an empty title shows the no-title string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted rather than applied at once so it runs after the
						// text just set is in place; it is restored only when a description
						// exists.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView finalScrollView = scrollView;
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									finalScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Live streams use Downloader unless their uri matches lastBadUrl, assets are read
			// through an AssetFileDescriptor, and every other item goes through UrlMetadataTask.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// A live stream whose uri matches lastBadUrl, or is null, gets empty info without
				// any download.
				if (item.type.isLiveStream()) {
					if (isNotLastBad(item.uri)) {
						this.pendingItem = item;
						AudioItemLoadListener audioItemLoadListener = new AudioItemLoadListener(this, item);
						Downloader downloader = new Downloader(audioItemLoadListener);
						this.infoTask = downloader;
						downloader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingItem = item;
					AudioInfoCallback audioCallback = new AudioInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(audioCallback);
						this.infoTask = assetTask;

						try {
							String assetPath = item.uri;
							// Asset paths are relative to the playlist folder when it is set; for
							// example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
							String folder = this.playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();

							// When the asset cannot be opened, the fetch state is cleared and
							// AudioFallbackRunnable is posted with the item.
							this.infoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new AudioFallbackRunnable(this, item));
							}
						}
					} else {
						UrlMetadataTask urlTask = new UrlMetadataTask(audioCallback);
						this.infoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * False for a null uri, so such an item never triggers a download.
	 */
	private boolean isNotLastBad(String manifestUrl) {
		return manifestUrl != null && !manifestUrl.equals(lastBadUrl);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio223741_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground) {
		// -1 means no background color; the controls bar then keeps its own.
		if (toolbarBackground != -1) {
			this.toolbarColor = toolbarBackground;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		// A foreground of -1 makes applyColors use the toolbar theme's text color.
		applyColors(toolbarForeground);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Playback state arrives only while bound; onStop unbinds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the audio service; cacheConnection keeps its instance.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when its field is null, and onStop nulls it again after
		// unregistering, so a restart registers exactly one.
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
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Runs before the binding completes; with no service it shows the idle state until
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	/**
	 * True only when the service is playing this activity's playlist; most UI updates and every
	 * broadcast reaction depend on it, so playback of another list does not show here.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Rebuilds the controls from the service. When this playlist is active and prepared, the seek
	 * bar's maximum is the duration, so progress is in the same units as the service position, and
	 * -1 from the service shows 0:00. Otherwise the bar is disabled and reset, and the title shows
	 * no_track.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, there is no status yet,
					// or the no_track text is showing; a title from a NOW_PLAYING broadcast
					// therefore survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 means the service has no position yet.
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);

					int duration = audioService.getDuration();
					String text = duration != -1
							? TimeFormatter.format(duration)
							: "0:00";
					setTotalTime(text);

					// Starts the once-a-second position updater only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the service, and only while this playlist is active;
				// progress set by code does not trigger a seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: no seek, zeroed times and rows redrawn so none shows as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				boolean isPlaying = false;
				updatePlayPauseButtons(isPlaying);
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
	}

	/**
	 * Refreshes the seek bar and time label every 1000 ms, posting itself again only while the
	 * service reports playing, so the loop ends on its own after a pause or stop.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The next tick is posted on the seek bar, so it is tied to that view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The label is looked up once and then cached; a missing view makes this a no-op.
	 */
	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts;
	 * null or empty messages are ignored.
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
	 * Pause shows only when the service is playing and the playlist is this activity's; otherwise
	 * play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved title stays correct.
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
	 * Runs in the background to reconcile cache records with the files on disk and with the
	 * service's playback state, and redraws the list when any record changed. It reads activity
	 * fields directly, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio223741 activity;

		@Override
		protected final Object doInBackground(Object[] arg) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean updated = false;
			if (currentPlaylist != null && cache != null) {
				// Downloaded copies are kept only while the cache storage is usable; queued downloads
				// restart only when a network is there too.
				boolean canCreateFile = NetworkState.isStorageAvailable();
				boolean canStartNewDownload = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// isCurrent is only ever used together with isSame, so the placeholder item
					// matters only when the service plays another playlist.
					AudioItem currentItem = isSame
							? audioService.getCurrentItem()
							: AudioItem.empty();

					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							boolean isCurrent = item.matches(currentItem);

							// Only items that already have a cache record are reconciled.
							if (cache.hasItem(itemKey)) {
								CacheItem cacheItem = cache.getItem(itemKey);
								// A record marked downloaded loses the mark when storage is
								// unusable or its file is missing. A record in state DOWNLOADED
								// without the mark gets the mark back if the file exists, and
								// otherwise falls back to NONE.
								if (cacheItem.downloaded) {
									if (!(canCreateFile && activity.cacheFileExists(cacheItem.fileName))) {
										cache.setItemFlag(itemKey, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canCreateFile && activity.cacheFileExists(cacheItem.fileName)) {
										cache.setItemFlag(itemKey, true);
									} else {
										cache.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState oldStatus = cacheItem.state;
								// Queued downloads restart only when downloads are allowed, and
								// only for downloadable, non-live items. Records still shown as
								// playing or streaming are set to STOPPED unless they belong to
								// the track the service is playing now.
								if (canStartNewDownload && oldStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.downloadFile(item.uri);
									}
								} else if ((oldStatus == CacheItem.CacheState.PLAYING || oldStatus == CacheItem.CacheState.STREAMING)
										&& (!isSame || !isCurrent)) {
									cache.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The playing track gets STREAMING or PLAYING according to the
							// service, or PAUSED; a stopped service leaves its record as it is.
							if (isSame && isCurrent) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState newStatus;
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
									cache.setItemStatus(itemKey, newStatus);
									updated = true;
								} else if (audioService.isPaused()) {
									cache.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the file checks run, and playback states
					// stay untouched.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							if (cache.hasItem(itemKey)) {
								CacheItem cacheItem = cache.getItem(itemKey);
								if (cacheItem.downloaded) {
									if (!(canCreateFile && activity.cacheFileExists(cacheItem.fileName))) {
										cache.setItemFlag(itemKey, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canCreateFile && activity.cacheFileExists(cacheItem.fileName)) {
										cache.setItemFlag(itemKey, true);
									} else {
										cache.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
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
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			Intent intent;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index travels in the intent; the service reads it together with the
					// playlist just set.
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.prev) {
				// isPlaylistActive implies audioService is non-null, so the service getters here
				// are reached only while bound.
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellular()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// An id of -1 carries no position and is left to the superclass.
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(1, itemId);
								return true;
							}
							requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(2, itemId);
								return true;
							}
							requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(3, itemId);
								return true;
							}
							requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					// Shares the same text the listening-text builder gives for the chosen item; a
					// null item or missing playlist shows an error toast and nothing is sent.
					case 4:
						if (shareEnabled) {
							if (this.playlist != null) {
								AudioItem item = this.playlist.getItem(itemId);
								if (item != null) {
									String text = getListeningText(item);
									String shareText = text.length() == 0
											? getString(R.string.listening_to, AppLabels.getLabel(this, labelId))
											: text;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					case 11:
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from IdGenerator.
								// Extras are not part of intent equality, so an equal intent with
								// a reused code would return an existing PendingIntent carrying
								// old extras.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = item.title;
								Intent playIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX",
										Audio223741_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
								}
								// The load intent lets the service reload this playlist's JSON
								// file when it has no playlist to play after the download.
								Intent loadIntent = Audio223741_PlaylistManager.createLoadIntent(this, "Audio223741_playlist.json");
								playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// With the cache service bound the download is requested
									// directly; otherwise a DOWNLOAD intent carries the same uri,
									// autoplay flag and play intent.
									if (cacheService != null) {
										cacheService.downloadAudio(item.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(downloadIntent);
									}
									eventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					case 12:
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(item.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break;
					case 13:
						if (this.playlist != null && cacheService != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								cacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break;
					case 14:
					case 15:
						playTrack(itemId);
						eventName();
						getActivityTitleForAnalytics();
						return true;
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					case 16:
						if (audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					case 17:
						if (audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					// Restarting from zero seeks the service only for the row playing now. The
					// saved progress is cleared whenever the cache service is bound, and rows are
					// redrawn when anything changed.
					case 18:
						if (audioService != null && this.playlist != null) {
							boolean changed = false;
							if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								audioService.retryCount = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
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
						break;
					// Deletes the cached copy through the bound service or, failing that, through
					// a DELETE intent.
					case 19:
						if (this.playlist != null) {
							AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(item.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", item.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (this.playlist != null) {
				// Group 6: the chosen item becomes pendingItem, and onPrepareDialog starts the
				// fetch once the progress dialog is shown.
				AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			// Every group except the default case ends here as handled, including groups that
			// broke out without acting.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first, so refreshList can restore it once the expanded
			// list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// The no_track placeholder is never shared as a title.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}
				// The app label fills the template when no track text could be built.
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppLabels.getLabel(this, labelId))
						: text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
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
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending values are cleared for every request code.
		pendingType = -1;
		this.pendingIndex = -1;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * persists the mode name, and shows the toast when text is given. Switching to SHUFFLE
	 * reorders the local list and refreshes the adapter.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
				if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(this.playlist);
			}
		}

		// The service's list is shuffled only when its order differs from the local one, or when
		// there is no local list.
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is stored by enum name so getShuffleMode can read it back with valueOf.
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE uses the active color and SEQUENTIAL the inactive one with the plain shuffle icon;
	 * any other value falls to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, then persists it by name under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF is drawn inactive; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat
	 * icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs mounted external storage and a valid position. Live streams are refused, and a phone
	 * ringtone also needs a phone radio, while notification and alarm sounds do not. The item, the
	 * playlist folder and the sound type go to SetRingtoneService, which reports back through
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int clickedIndex, int which) {
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = this.playlist.isValidIndex(clickedIndex)
						? this.playlist.getItem(clickedIndex)
						: null;
				if (item != null) {
					boolean isLive = item.type.isLiveStream();
					if (isLive) {
						String str = getString(R.string.unable_to_set_live_stream, getRingtoneName(which));
						Toast.makeText(this, str, Toast.LENGTH_LONG).show();
					} else {
						// On a device without a phone radio only the ringtone type is refused.
						if (hasCellular() || which != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", which);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String str = getString(R.string.unable_to_set_no_external_storage, getRingtoneName(which));
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio223741_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding also runs while a bind is still pending, so a connection started in onStart is
		// always released.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// A null titleView makes the next updatePlaybackUi take the title from the service again.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays a row by index: the local current index moves first, then the service gets our
	 * playlist and a PLAY intent with the index. Nothing is sent while the service is unbound or
	 * the adapter has no item at that position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// Set before the adapter lookup so the list marks the row even when playback cannot
			// start.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			this.audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio223741.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Cleared so updatePlaybackUi replaces the title with the new track's text.
			titleView = null;
			// If the connection was lost, the same intent is used to bind again, and
			// onServiceConnected then updates the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneName(int which) {
		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
	}

	/**
	 * Picks the active color, either the given one or, for -1, the toolbar theme's text color,
	 * derives the inactive color from it, and tints every control. Play, pause, prev, next and the
	 * labels use the active color; shuffle and repeat start with the inactive one.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int styleResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleResid != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResid));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}

		int tempActiveColor = activeColor;
		// The inactive color equals the active one unless the theme supplies a secondary color
		// below.
		inactiveColor = tempActiveColor;

		// A theme without a toolbar_theme attribute resolves to 0, and then no secondary color is
		// derived.
		int styleResid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleResid != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleResid), activeColor);
		}

		ImageView indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		indicator = (ImageView) findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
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
	 * Applies results from the playlist manager service. A loaded or expanded list replaces the
	 * local playlist, keeps the user's stored shuffle and repeat modes, is synced into the service
	 * and shown. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before the playlist field is replaced, because afterwards the old
				// identity is gone; a service with no playlist counts as playing ours.
				boolean wasPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the field is replaced and then reapplied, so a loaded file
				// cannot override the user's current choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio223741_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the active playlist to the local storage
					savePlaylist();

					// Hands the new instance to the service when it was playing our playlist or
					// none, on top of what syncServicePlaylist did.
					if (wasPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the list is built again from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio223741_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stopped even when no playlist was published, so the spinner always ends.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev679836.app703262.Audio223741.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; PlaylistStatus.valueOf throws for a name the
				// enum does not have.
				String errorString = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
					switch (errorStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts to the controls, but ignores all of them while the service is
	 * not playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Filters out events from playback of another playlist.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
				intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name. Playing does a full refresh, Paused starts
				// blinking, Preparing shows the service's title and zero time with the pause
				// button, and Stopped resets the bar and blanks the title unless it shows
				// no_track. The list is redrawn after every state.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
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
					case Stopped:
						resetSeekBarUi();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A title still showing after a stop is blanked, but the no_track text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String text = TimeFormatter.format(seekPosition);
					setCurrentTime(text);
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A text arriving while the service is stopped
				// blanks the title instead, unless no_track is showing.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)) {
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
}
