/*
 * Shows a playlist of audio tracks, drives a player service and a cache service, and keeps a
 * control bar (play and pause, previous and next, seek bar, time labels, shuffle and repeat icons)
 * in step with the player's local broadcasts. The playlist is either built directly in onCreate
 * from resource arrays, or requested from the playlist manager service, which answers with load,
 * expand and error broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers. onStop saves the playlist, cancels the cache sync task, unbinds
 * and unregisters. Once the player connection arrives, the two playlists are reconciled and any
 * requested track is started. Context menu and option choices send service intents for playing,
 * pausing, downloading, setting sounds and sharing; setting a sound first passes write-settings
 * and storage permission steps, with the pending choice held in two fields.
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
 * The activity is its own click listener for the control bar and both the item-click and
 * context-menu listener for the playlist rows; refreshPlaylistView passes it to the
 * PlaylistAdapter in all three roles.
 */
public class Audio223759 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the label index has not been looked up yet; onCreate fills it from AppLabels, and
	 * both share paths use it to put the app label into the fallback text.
	 */
	int appLabelIndex = -1;

	/**
	 * Set only from the binder in playerConnection and cleared in onDestroy; callers null-check it
	 * because clicks, menu choices and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Cache service instance from cacheConnection; the sync task and the download, delete and
	 * progress context actions use it directly, and several of them fall back to plain service
	 * intents when it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Set true when the system asks for a retained non-configuration instance, and back to false
	 * in onPause.
	 */
	private volatile boolean retainingConfig;
	private static boolean defaultFlag = true;

	/**
	 * The playlist the list shows. It is replaced by the service's own instance when both describe
	 * the same playlist, and by the manager's result after a load or expansion; play requests hand
	 * this object to the service.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheControl;
	/**
	 * Sound type waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, the same
	 * numbers as the context-menu groups. -1 means nothing is pending; cancels, refusals and
	 * results reset it together with pendingItemIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Row index of the track to use once the pending permission arrives;
	 * onRequestPermissionsResult reads it because a permission result carries only its request
	 * code.
	 */
	private int pendingItemIndex = -1;

	private static MivorioActivity.ActivityHelper activityHelper =
		new MivorioActivity.ActivityHelper();

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * True once playerConnection holds a service instance; false again after a disconnect or in
	 * onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind twice while a
	 * connection is pending and onStop still unbinds a binding that never connected.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean cacheBinding;

	private TextView trackTitleView;
	private String statusText;
	protected RecyclerView recyclerView;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
	 * for expandable playlists and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Whether the playlist comes from the manager's load and expand cycle rather than being built
	 * in onCreate; onRestart and onStop act on the manager only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the connection callback or refreshPlaylistView to start playback at row 0; cleared once
	 * used, and onCreate sets it to false.
	 */
	private boolean playFromStart;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;

	private ImageButton pauseButton;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Refresh menu item; null until onCreateOptionsMenu finds it, and null when the menu has no
	 * refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation asked for before refreshItem existed; onCreateOptionsMenu
	 * starts it once the item is found, and the flag is kept across recreation.
	 */
	private boolean progressPending;

	/**
	 * 60 × 60 × 24 × 1000 = 86,400,000 ms, one day, passed to the playlist manager as the maximum
	 * age of the saved playlist file.
	 */
	private static final int LOAD_INTERVAL_MS = 60 * 60 * 24 * 1000;

	/**
	 * The trackInfo fields hold the text of the track-info dialog; onSaveInstanceState writes them
	 * and onCreate reads them back, so a recreated activity can show the same dialog contents.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view; read in onSaveInstanceState and reapplied in
	 * onPrepareDialog once the description is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up. A restored
	 * non-null value makes onCreate treat the track info as being restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Uri of the last live stream whose status fetch gave no info; onPrepareDialog skips the
	 * network fetch for that uri and shows title-only info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * Ids for the managed dialogs: showDialog selects one, onCreateDialog builds it and
	 * onPrepareDialog fills it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Visibility to apply on the next blinker tick; it flips after each tick, so the current time
	 * alternates between shown and hidden.
	 */
	private boolean blinkOn = false;

	/**
	 * Started from the Paused handling to blink the current time; ticks that run before the time
	 * view has been found change nothing.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity; showTrackInfo and the metadata listeners
	 * post their dialog work through it, so that work runs as later messages on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and time once per second. It reposts itself only while the service
	 * reports playing, so it stops by itself on pause or stop, and updatePlaybackUi starts it
	 * again when playback is seen.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					// -1 means no position is known yet; the label then shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					// No repost once playback has ended, so the loop does not run while paused or
					// stopped.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * After taking the instance, the callback refreshes the controls, reconciles the two playlists
	 * and then starts any track that was requested before the connection existed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service runs in our own process, so its binder
			// hands out the service instance directly.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// A service already paused on this playlist resumes the blinking time that a new
			// activity would not otherwise show.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}

			// Reconciliation: if the service already holds a non-empty playlist that is the same
			// playlist, the activity adopts the service's instance, keeping its current index and
			// order, and points the adapter at it. If the service holds nothing or an empty list,
			// it gets ours. A different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlayList = audioService.getPlaylist();
				if (servicePlayList != null && servicePlayList.size() != 0) {
					if (playlist.isSamePlaylist(servicePlayList)) {
						playlist = servicePlayList;
						audioService.retryCount = 0;
						// retryCount 0 and setAutoStart(false) are applied each time a playlist is
						// handed over or adopted here.
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlayList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				// autoPlayTrack comes from the launching intent and wins over playFromStart; both
				// are cleared after one use, so a later reconnect does not restart playback.
				// Example: an intent with AutoPlayTrack 2 plays row 2 on the first connection
				// only.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFromStart = false;
				} else if (playFromStart) {
					playTrack(0);
					playFromStart = false;
				}
			}

			// The icons are read from the stored preferences, so they show the stored modes even
			// when the service playlist was adopted.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared; serviceBinding stays set, so onStart does not bind
			// again and onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * The cache file is chosen and the second file passed to mergeAndDelete before the sync task
	 * starts, so the task reads its records from the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio223759_cache.dat");
			// The playlist's cache records are reconciled once the cache file is chosen; onStop
			// cancels the task.
			if (cacheSyncTask != null) {
				// A task left from an earlier connection is cancelled first, so two tasks do not
				// write item statuses at the same time.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The thread-pool executor lets it run beside tasks started with execute(), such as
			// the metadata fetches, instead of queuing behind them on the serial executor.
			cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// cacheService itself is left set; code that reaches it after this still calls the
			// last instance.
			cacheBound = false;
			cacheControl = null;
		}
	};

	/**
	 * At most one instance is held: it is replaced on each cache connection and cancelled and
	 * cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/*
	 * Checks that all items in the playlist are in sync with the cache.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles each playlist item's cache record with the files on disk and, when the player
		 * is connected, with what the player is doing. It returns whether any record was written,
		 * so onPostExecute redraws only when needed.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			Boolean dataChanged = false;
			// Both fields are read once into locals so the loop keeps working on the same playlist
			// and service even if the main thread replaces them during the run.
			final Playlist playlist = Audio223759.this.playlist;
			final AudioService audioService = Audio223759.this.audioService;

			if (playlist != null && cacheService != null) {
				// The storage and auto-download checks are read once per run, so a change during
				// the run takes effect on the next one.
				boolean cacheEnabled = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					// AudioItem.empty() stands in when the service plays another list; every
					// status write for the current track below also requires playingThisPlaylist.
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlayingItem = playingThisPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String fileID = item.uri;
							boolean thisTrack = item.matches(nowPlayingItem);
							// Items without a cache record skip the file checks but can still get
							// a playing status further down.
							if (cacheService.hasItem(fileID)) {
								// check if the flag has changed
								CacheItem info = cacheService.getItem(fileID);
								// A record flagged as downloaded loses the flag when caching is
								// disabled or its file is gone. Example: flag set and the file
								// deleted from storage, so wantFlag is false and
								// setItemFlag(fileID, false) runs.
								if (info.downloaded) {
									boolean wantFlag = cacheEnabled && isCacheFilePresent(info.fileName);
									if (!wantFlag) {
										cacheService.setItemFlag(fileID, false);
										dataChanged = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED)
								{
									// The reverse case: state DOWNLOADED without the flag gets the
									// flag when the file exists, or is reset to NONE when it does
									// not; either way a write happened.
									boolean wantFlag = cacheEnabled && isCacheFilePresent(info.fileName);
									if (wantFlag) {
										cacheService.setItemFlag(fileID, true);
									} else {
										cacheService.setItemStatus(fileID, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								// status is the state read before the writes above in this same
								// iteration.
								CacheItem.CacheState status = info.state;
								// Queued items start downloading only when auto-download is
								// allowed and the item is downloadable and not a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !thisTrack)) {
									// A record left in PLAYING or STREAMING for a track that is
									// not the one playing from this playlist is moved to STOPPED.
									// Example: track B still marked STREAMING after the service
									// moved on to track C gives B the state STOPPED.
									cacheService.setItemStatus(fileID,
										CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The track playing from this playlist gets STREAMING or PLAYING while
							// playing and PAUSED while paused; in any other player state it is
							// left unchanged through continue.
							if (playingThisPlaylist && thisTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(fileID, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(fileID, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheService.setItemStatus(fileID, CacheItem.CacheState.PAUSED);
								}
								dataChanged = true;
							}
						}
					}
				} else {
					// Without a player connection only the downloaded flag is reconciled; continue
					// skips items whose flag and file already agree, so they do not set
					// dataChanged.
					int count = playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String fileID = item.uri;
							if (cacheService.hasItem(fileID)) {
								// check if the flag has changed
								CacheItem info = cacheService.getItem(fileID);
								if (info.downloaded) {
									boolean wantFlag = cacheEnabled && isCacheFilePresent(info.fileName);
									if (wantFlag) {
										continue;
									}
									cacheService.setItemFlag(fileID, false);
								} else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean wantFlag = cacheEnabled && isCacheFilePresent(info.fileName);
									if (wantFlag) {
										cacheService.setItemFlag(fileID, true);
									} else {
										cacheService.setItemStatus(fileID, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(dataChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// onPostExecute runs on the main thread, so the adapter can be notified directly here.
			Boolean dataChanged = (Boolean)result;
			// If task is canceled, the activity is gone.
			if (!isCancelled()) {
				if (dataChanged) {
					if (recyclerView != null) {
						final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * False for a missing cache service, a null name or an empty name, without touching the disk;
	 * otherwise true when the path built by the cache service exists.
	 */
	private boolean isCacheFilePresent(String fileName)
	{
		return cacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio223759_activity_title);

		// The stub is replaced by the music_controls layout; setInflatedId(View.NO_ID) keeps the
		// id the inflated root already has instead of assigning a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubFound = stub.inflate();
			if (stubFound == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need this activity as click listener and are routed through onClick by view
		// id.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter updates do not change the RecyclerView's own size, so it can skip re-measuring
		// itself on data changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelIndex == -1) {
			appLabelIndex = AppLabels.getLabelId(this);
		}

		// true while the track info dialog is being restored
		boolean restoringTrackInfo;
		// Restores the values written by onSaveInstanceState; the keys match that method.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.
				getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog was up, so restoringTrackInfo becomes
			// true as well.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown straight away, before either service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which the connection callback and refreshPlaylistView
			// treat as no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFromStart = false;
		// When the manager is already loading or expanding, no new request is made; its result
		// arrives by broadcast once onStart has registered the receiver.
		boolean loadInProgress = Audio223759_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadInProgress) {
			// Expandable arrays hand the work to the manager service: the saved JSON is loaded
			// with a maximum age of one day, or zero while the track-info dialog is being
			// restored, and a PLAYLIST_NOT_LOADED answer then triggers expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio223759_track_types,
				R.array.Audio223759_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Get saved playlist
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? LOAD_INTERVAL_MS : 0L);
			} else {
				// Otherwise the playlist is built here from the four resource arrays with the
				// stored shuffle and repeat modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio223759/playlist_703262_679836_223759";
				expander = expander.addTracks(this,
					R.array.Audio223759_track_files,
					R.array.Audio223759_track_titles,
					R.array.Audio223759_track_descriptions,
					R.array.Audio223759_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The id is the activity's class name, the same value expandPlaylist gives its
				// playlist.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start recomputes the expandable flag; a recreated activity keeps the
			// restored values.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio223759_track_types,
					R.array.Audio223759_track_files);
			}

			// The refresh spinner is requested only while expanding; if the menu is not built yet,
			// progressPending carries the request.
			if (Audio223759_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Starts the playlist manager with the LOAD action, the playlist file name and the maximum age
	 * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent(
			"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.action.LOAD",
			null, this, Audio223759_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
			"Audio223759_playlist.json");
		loadIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillisecs);
		startService(loadIntent);
	}

	///////////////////////////////////////////////////////
	// Metadata Handling
	///////////////////////////////////////////////////////

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The fetch state is cleared on the calling thread, then the dialog work is posted: the
		// progress dialog is removed, the title and stream figures are built, artist, album and
		// year are cleared, and the track-info dialog is shown.
		infoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// TrackInfo2.empty() is compared by identity as the no-data marker; with no data
				// only the item title is shown and the stream block stays blank.
				if (info != null && info != TrackInfo2.empty()) {
					String newline = System.getProperty("line.separator");
					// With a song title the text is the item title, two line separators and the
					// song, so title T and song S show T, a blank line, then S; without a song
					// title the item title alone is used.
					String trackTitle = info.getSongTitle().length() > 0 ?
						item.title + newline + newline +
						info.getSongTitle() :
						item.title;
					trackInfoTitle = trackTitle;
					// A streamStatus of 0 reads as offline and any other value as online; the four
					// figure lines are joined with line separators, and the bitrate line comes
					// last without one.
					String status = getString(info.streamStatus != 0 ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline) + newline;
					String listeners = getString(R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners) + newline;
					String peakListeners = getString(R.string.metadata_peak_listeners,
						info.peakListeners) + newline;
					String maxListeners = getString(R.string.metadata_max_listeners,
						info.maxListeners) + newline;
					String bitrate = getString(R.string.metadata_bitrate,
						info.bitrate);
					String shoutcastInfo = status + listeners +
						peakListeners + maxListeners + bitrate;
					trackInfoShoutcast = shoutcastInfo;
				} else {
					String trackTitle = item.title;
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				differsFromLastBad(item.uri);
			}
		});
	}

	/**
	 * True when url is non-null and differs from lastBadHtml; with nothing remembered, any
	 * non-null url differs.
	 */
	private boolean differsFromLastBad(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	// Events
	@Override
	public void onItemClick(int index)
	{
		// Negative indices such as -1 are ignored before reaching playTrack.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index)
	{
		// The selection moves in our playlist even when no service is connected yet.
		if (playlist != null) playlist.setCurrentIndex(index);

		// The item is taken through the adapter; a missing adapter or item means nothing is sent
		// to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			// The play intent both starts the service, so it keeps running apart from the binding,
			// and carries the chosen row index.
			Intent playIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackUi rewrite the title with the
			// service's now-playing text, since it does so whenever trackTitleView is null.
			trackTitleView = null;
			// audioService can still be set while not bound after a disconnect; the play intent is
			// then also used to bind again.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 * The callers of setRingtoneSound pass only the three types listed.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Builds the text shared for a track: the title with the present parts of artist, album and
	 * year in parentheses, then the uri for remote items; without a title the uri alone. The
	 * result is inserted into the listening_to string. Example: title Song, no artist, album LP,
	 * year 1999 gives Song (LP, 1999).
	 */
	private String getTrackDescription(AudioItem thisItem)
	{
		String faveTrack = "";
		if (thisItem != null) {
			String title = thisItem.title;
			if (title != null && title.length() > 0) {
				String artist = thisItem.artist;
				String album = thisItem.album;
				String year = thisItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parts are joined with ", " only between present values, so no empty parentheses
				// or stray commas appear. Example: artist A and year Y without an album give (A,
				// Y).
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						details = hasAlbum ? details + ", " + album : details;
						if (hasYear) {
							details += ", ";
							details += year;
						}
					} else {
						if (hasAlbum) {
							details += album;
							if (hasYear) {
								details += ", ";
								details += year;
							}
						} else {
							if (hasYear) {
								details += year;
							}
						}
					}
					title = details + ")";
				}
				// Remote items get a space and their uri after the title so the shared text points
				// to the source.
				if (thisItem.isRemote()) {
					faveTrack = (title.length() > 0 ? title + " " : title) + thisItem.uri;
				} else {
					faveTrack = title;
				}
			} else {
				// Without a title the uri stands in; without a uri either, the text inside
				// listening_to stays empty.
				String uri = thisItem.uri;
				if (uri != null && uri.length() > 0) {
					faveTrack = thisItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, faveTrack);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The group id chooses the action and the item id carries the row index;
		// onContextItemSelected decodes both. Invalid indices add no entries.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem thisItem = playlist.getItem(index);
			if (thisItem != null) {
				menu.setHeaderTitle(thisItem.title);
				// Track info is offered only when the row has an item.
				menu.add(6, index, Menu.NONE,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone type.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, index, Menu.NONE,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, Menu.NONE,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The row index travels as the item id; -1 is handed to the base class.
		final int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		switch (group) {
			// Track info: the item is stored and the progress dialog shown; onPrepareDialog for
			// that dialog starts the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem thisItem = playlist.getItem(position);
					if (thisItem != null) {
						thisItem.type.isLiveStream();
						pendingItem = thisItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				// Setting a sound needs the write-settings right first; without it the choice is
				// stored and the system settings screen offered, and onActivityResult continues
				// from there.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else requestWriteSettings(1, position);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else requestWriteSettings(2, position);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else requestWriteSettings(3, position);
				}
				break;
			// Shares the track description as plain text; a missing playlist or item shows a long
			// toast and no share intent is started.
			case 4:
			{
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String faveTrack = getTrackDescription(item);
							if (faveTrack.length() == 0) {
								faveTrack = getString(R.string.listening_to,
									AppLabels.getLabel(this, appLabelIndex));
							}
							shareIntent =
								new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
								faveTrack);
						} else {
							int errorTextId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorTextId,
								Toast.LENGTH_LONG).show();
						}
					} else {
						int errorTextId = R.string.error_no_playlist;
						Toast.makeText(this, errorTextId,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;
			// A play intent for the row is wrapped in a PendingIntent and handed to the download
			// as its autoplay intent. IdGenerator supplies fresh request codes so this pending
			// intent and the load one below keep their own identity rather than matching another
			// pending intent with an equal intent.
			case 11:
				// download the track, then play it
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX",
							position);
						playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
								"com.mivorio.dev679836.app703262.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra(
							"com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX",
							Audio223759_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
								"com.mivorio.dev679836.app703262.extra.TITLE",
								title);
						}
						// The playlist load request is wrapped as a pending intent as well and
						// travels inside the play intent under PLAYLIST_LOAD_INTENT.
						Intent loadIntent =
							Audio223759_PlaylistManager.createLoadPlaylistIntent(
							this,
							"Audio223759_playlist.json");
						playIntent.putExtra(
							"com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this,
							requestCode,
							playIntent, 0);

						if (autoplayIntent == null) {
							Toast toast = Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG);
							toast.show();
							break;
						}
						// With the cache service bound the request goes straight to it; otherwise
						// a DOWNLOAD intent carrying the uri, the autoplay flag and the pending
						// intent starts the service.
						if (cacheService != null) {
							cacheService.downloadAudio(item.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI",
								item.uri);
							downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY",
								true);
							downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT",
								autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Offline copy: the same download without an autoplay intent, again only for
			// downloadable items that are not live streams.
			case 12:
				// make available offline
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
						} else {
							Intent downloadIntent =
								new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI",
								item.uri);
							downloadIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY",
								false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				// cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Both groups play the row just like a tap on it.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (16) and stop (17) act only when the row is the current track of the playlist
			// the service is playing; other rows do nothing.
			case 16:
			{
				boolean playMedia = audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (playMedia) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent serviceIntent =
						new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
			case 17:
			{
				boolean playMedia = audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (playMedia) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
			// The current track of the playing list is also sought to 0 and, with the cache
			// service, has its stored progress reset; any other row only has its stored progress
			// set to 0, which needs the cache service. Rows are redrawn when something changed.
			case 18:
			{
				// remove playback progress
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean playMedia = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					if (playMedia) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// The cached file is deleted through the bound cache service or, when none is bound,
			// through a DELETE intent.
			case 19:
				// delete cached file
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent =
								new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI",
								item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Each handled group reports true; unknown groups already went to the base class.
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		int resId = R.string.Audio223759_activity_title;
		return getString(resId);
	}

	@Override
	protected void setContentView()
	{
		int resId = R.layout.audio_main;
		setContentView(resId);
	}

	/**
	 * Routes control-bar clicks by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		final int id = v.getId();
		// Play hands our playlist to the service and plays its current index, or 0 without a
		// playlist; with no connected service the click does nothing.
		if (id == R.id.play) {
			final boolean playMedia = audioService != null;
			if (playMedia) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				int position =
					playlist != null ? playlist.getCurrentIndex() : 0;
				Intent playIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			final boolean playMedia = audioService != null;
			if (playMedia) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			final boolean playMedia = audioService != null;
			if (playMedia) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays our playlist, previous and next go to it; otherwise only our
			// selection moves and the rows are redrawn, so nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			switch (shuffleMode) {
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing new toasts; null or
	 * empty text is ignored.
	 */
	private void showToast(String status) {
		if (status != null && status.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 asks for the toolbar theme's text color; if that theme attribute cannot be
	 * resolved, primaryColor keeps its previous value.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		// The secondary color starts as the primary one and is derived from it when the toolbar
		// theme exists; the shuffle and repeat icons use it, and updateModeIcons can later retint
		// an active mode.
		secondaryColor = primaryColor;
		int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, tbTheme), primaryColor);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Without a TelephonyManager the device is taken to have phone service; otherwise any phone
	 * type other than NONE counts.
	 */
	private boolean hasPhoneService() {
		boolean phoneService = true;
		TelephonyManager telephony = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			phoneService = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phoneService;
	}

	/**
	 * Takes the row index then the RingtoneManager type, the reverse order of
	 * setSoundWithPermission. Checks run in order and each failure shows a long toast and returns:
	 * external storage mounted, a playlist, a valid item, not a live stream, and phone service for
	 * ringtones.
	 */
	private void setRingtoneSound(int itemIndex, int code) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ?
					playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String error = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(code));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds skip this check; only ringtones need phone
					// service.
					if (!hasPhoneService() && code == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the type; its
					// answers come back on the RINGTONE_SET and ERROR broadcasts registered in
					// onStart.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", code);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String error = getString(R.string.unable_to_set_no_external_storage,
			getSoundTypeName(code));
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the results of the playlist manager's load, expand and error broadcasts to the list,
	 * the icons and the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: true when a service exists and holds either
				// no playlist or the same one as the list shown so far. Example: a service holding
				// another playlist gives false, so its playlist stays in place.
				final boolean setPlaylist = !(audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSamePlaylist(playlist));
				// Loading a new playlist overwrites the modes saved in it,
				// so restore the saved settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read before adoption and written onto the retrieved playlist, so
				// the stored preferences override whatever the loaded playlist carried.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist retrieved = Audio223759_PlaylistManager.getCurrentPlaylist();
				if (retrieved != null) {
					playlist = retrieved;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// After a load the playlist is handed back to the manager to be saved.
					savePlaylist();
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// A service paused on this playlist restarts the blinking time, as the
					// connection callback does.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// expand the playlist if it cannot be loaded
				expandPlaylist();
			} else if ("com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
				action)) {
				// The same adoption as after a load, but without a save here, and the spinner
				// stops even when no playlist was retrieved.
				boolean setPlaylist = !(audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist retrieved = Audio223759_PlaylistManager.getCurrentPlaylist();
				if (retrieved != null) {
					playlist = retrieved;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
				action) &&
				"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String statusString = intent.getStringExtra(
					"com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf needs a known PlaylistStatus name; only an expansion error stops the
					// spinner.
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the player service, keeping the
	// track that is playing selected.
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// With no playlist in the service it takes the new one as is. Otherwise, when the service
		// playlist is neither isEqualTo the playlist field, which both callers have already set to
		// newPlaylist, nor the same playlist, nothing is handed over. When it is handed over, the
		// new list gets the service's selection and player state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept unless it is -1 or its row no longer holds the
					// service's current item; then that item is searched in the new list, first as
					// an item and then by uri. Example: service index -1 with the playing item at
					// row 5 of the new list gives a selection of 5.
					int selectedTrack = servicePlaylist.getCurrentIndex();
					if (selectedTrack == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							selectedTrack = newPlaylist.indexOf(audioItem);
							if (selectedTrack == -1) {
								selectedTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							selectedTrack = -1;
						}
					}
					// An index that was not found stays -1 and leaves the new list's selection
					// unchanged.
					if (newPlaylist.isValidIndex(selectedTrack)) {
						newPlaylist.setCurrentIndex(selectedTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/*
	 * Updates the player controls from the player service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Check if this concerns the playlist managed by the activity
			boolean samePlaylist = isPlayingCurrentPlaylist();
			// Broadcasts are ignored unless the service plays this activity's playlist.
			if (!samePlaylist) return;

			if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
				intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
				// valueOf requires the extra to name a PlayerState.
				switch (AudioService.PlayerState.valueOf(stateString)) {
					// Preparing: new title, pause button shown, blinking stopped and the position
					// reset to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped: the seek bar is looked up again since onStop clears it, and the
					// title is blanked unless it already reads no track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing: a full refresh, which also restarts progressUpdater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused: the play button is shown and the time starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// The rows are redrawn after each state change so row indicators follow the
				// player.
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while stopped, text arriving after the
				// title was blanked is replaced by an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action) &&
				"com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; without a message nothing changes.
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void startBlink()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping also makes the time visible, so a tick that hid it does not leave it hidden;
	 * nothing happens before the time view has been found.
	 */
	private void stopBlink()
	{
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A background of -1 keeps the controls' current background; the text color goes to
	 * applyToolbarColors in every case, where -1 means a theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int textColor)
	{
		if (toolbarBgColor != -1) {
			toolbarColor = toolbarBgColor;
			LinearLayout controlsGroup =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controlsGroup != null) {
				controlsGroup.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Full controls appear when the service plays our playlist; otherwise the bar is reset and
	 * disabled with the no-track title. Nothing happens when the layout has no seek bar.
	 */
	private void updatePlaybackUi()
	{
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// Before preparation there is no duration, so only the progress is reset.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service when the view was cleared, as playTrack
					// does, when nothing is stored, or when it reads no track.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					String timeString;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Lets the user seek within the track.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Seeking reaches the service only while it plays our playlist; the time label
					// follows the thumb either way.
					@Override
					public void onProgressChanged(SeekBar bar, int value, boolean fromTouch) {
						// Verify the change is from user touch and not a programmatic update
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(value);
							}
							setCurrentTime(TimeFormatter.format(value));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// The button state is set here because the return skips the reset branch below.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * activity-private preferences that hold the list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The time views are found lazily and cached; when a view is missing the text is dropped.
	 */
	private void setCurrentTime(String timeString) {
		if (timeCurrentView == null) timeCurrentView =
			(TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotalView == null) timeTotalView =
			(TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Show pause only while this activity's playlist is playing.
		boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
		boolean showPause = playing && isCurrentPlaylist;
		// Found lazily in case the controls were not in place when onCreate looked them up.
		if (playButton == null) {
			playButton =
				(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton =
				(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The list position is saved at each pause so refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		retainingConfig = false;
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			// -1, meaning no row is fully visible or the list is empty, is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", firstVisible);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this call
					// returns.
					e.commit();
				}
			}
		}
	}

	/**
	 * True only with a connected service, a playlist, and the service holding the same playlist;
	 * the previous and next buttons, the receivers and the controls all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Assume we are config changing if this
		// method is called.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings check, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the sound type and row, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult checks. Cancel, the negative
	 * button and dismissal clear both pending values.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingRequestCode = type;
		pendingItemIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// One listener serves both dialog buttons, so the which argument decides
					// between them.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * requestCode is the sound type 1–3 and doubles as the permission request code, so
	 * onRequestPermissionsResult can map it back. Without storage permission the request goes
	 * straight to the system, or through an explanation dialog when a rationale should be shown.
	 * With the permission the sound is set at once. Example: notification (2) with the permission
	 * held calls setRingtoneSound(position, TYPE_NOTIFICATION).
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		boolean hasPermission = ContextCompat.
			checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") ==
			PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			boolean showPrompt =
				ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			if (!showPrompt) {
				ActivityCompat.requestPermissions(
					this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			} else {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission again.
									ActivityCompat.requestPermissions(
										Audio223759.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtoneSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after a direct set; the permission paths clear them in their own callbacks.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The row comes from pendingItemIndex because the result carries only the code. An empty
	 * grantResults, as for an interrupted request, sets nothing. Both pending values are cleared
	 * for each code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		int val = -1;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					val = RingtoneManager.TYPE_RINGTONE;
					setRingtoneSound(pendingItemIndex, val);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					val = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneSound(pendingItemIndex, val);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					val = RingtoneManager.TYPE_ALARM;
					setRingtoneSound(pendingItemIndex, val);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Fills the manager's current playlist from an expander given path, modes and id but no
	 * addTracks call, then sends EXPAND with the four array ids, the file name and
	 * SAVE_AFTER_EXPANDING set to true.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent(
			"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio223759_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio223759/playlist_703262_679836_223759";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The manager's shared slot is filled before the intent is sent, since the intent carries
		// only resource ids, the file name and the flag.
		Audio223759_PlaylistManager.setCurrentPlaylist(expander.build());
		loadIntent.putExtra(
			"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio223759_track_files
		);
		loadIntent.putExtra(
			"com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio223759_track_titles
		);
		loadIntent.putExtra(
			"com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio223759_track_descriptions
		);
		loadIntent.putExtra(
			"com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio223759_track_types
		);
		loadIntent.putExtra(
			"com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
			"Audio223759_playlist.json"
		);
		loadIntent.putExtra(
			"com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(loadIntent);
		// The spinner starts now or, with no menu yet, once onCreateOptionsMenu runs.
		startRefreshAnimation();
	}

	/**
	 * statusText keeps the text even when the view is missing, so saved state and the receivers'
	 * no-track checks see what should be shown.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here mirror those read in onCreate.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the track-info dialog is shown; otherwise the key
		// is left out and onCreate falls back to 0.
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both icons follow the stored preferences rather than the service.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int tint;
			// SEQUENTIAL draws the shuffle icon in the secondary color and SHUFFLE in the primary
			// one.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryColor;
					break;
				case SHUFFLE:
					tint = primaryColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The stored name is turned into a mode with valueOf, defaulting to OFF; the playlist, service
	 * and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getAppPreferences();
		Playlist.RepeatMode mode = null;
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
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

	/**
	 * The mode goes to the service and our playlist, the icon is updated and the name stored under
	 * REPEAT_MODE; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain icon in the secondary color; ONE_TRACK uses the single-track icon and
	 * ALL_TRACKS the plain icon, both tinted with the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int tint;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tint = primaryColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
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

	/**
	 * Switching to SHUFFLE reorders our playlist and rebinds the adapter; switching to SEQUENTIAL
	 * only changes the mode field here. The name is stored under PLAYLIST_MODE and read back by
	 * getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
		// The service's playlist may be a separate object from ours, so it gets the mode too.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// a playlist sharing its order with ours is already shuffled
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
	 * Creates the adapter on first use with this activity in its three listener roles, later only
	 * swaps the playlist, then scrolls to the stored list position.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio223759));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// restore current position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// A pending autoplay or start-from-zero request runs only with a connected service that is
		// stopped, or paused on a different playlist. Example: a service paused on this same
		// playlist stays paused, but autoPlayTrack is still cleared.
		if (playlist != null && audioService != null) {
			boolean playingThis;
			if (autoPlayTrack >= 0) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !playingThis).
				boolean playing = audioService.isStopped() ||
					audioService.isPaused() && !playingThis;
				if (playing) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFromStart) {
				playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playing = audioService.isStopped() ||
					audioService.isPaused() && !playingThis;
				if (playing) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFromStart = false;
		}
	}

	/**
	 * Only for expandable playlists: an EXPANDED status expands again and SAVED reloads with a
	 * one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio223759_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(LOAD_INTERVAL_MS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the player with a START intent and then the cache service, each only when it is
		// neither bound nor binding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent =
				new Intent("com.mivorio.dev679836.app703262.audio.action.START",
					null,
					this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the audio service; cacheConnection keeps its instance.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// A null receiver field means not registered; onStop unregisters and clears them, so each
		// start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		// With no service connected yet, this shows the idle controls until the connection
		// callback refreshes them.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
	 * task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio223759_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceBinding covers a connection still pending, so a binding that never connected is
		// released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			// cacheService is kept: a CacheSyncTask still finishing its current item may read it.
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Puts the playlist into the manager's shared slot before sending the SAVE intent, which
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.mivorio.dev679836.app703262.Audio223759.PlaylistManager.action.SAVE",
			null, this,
			Audio223759_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME",
			"Audio223759_playlist.json");
		Audio223759_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Without the menu item the request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared in every case, so a stopped animation is not restarted when the
	 * menu is rebuilt.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the toolbar when enabled and removed from the menu otherwise.
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		// Refresh stays only when needed; a spinner requested earlier starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that set handled return true; the rest, including the shuffle choices, also go to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat choices are handled only with a playlist.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Share text: with a prepared service, its now-playing text in listening_to plus the
			// uri for remote items; otherwise the description of our current track; otherwise the
			// app label.
			case R.id.share:
			{
				String faveTrack = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						faveTrack = getString(R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (faveTrack.length() > 0) {
							faveTrack += " ";
						}
						faveTrack += nowPlaying.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						faveTrack = getTrackDescription(playlist.getCurrentItem());
					}
				}
				if (faveTrack.length() == 0) {
					faveTrack = getString(R.string.listening_to,
						AppLabels.getLabel(this, appLabelIndex));
				}
				Intent shareIntent =
					new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
					faveTrack);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			// The list position is saved before expansion replaces the list, so
			// refreshPlaylistView can scroll back to it.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Both dialogs are managed: built here once and refilled in onPrepareDialog on each
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater =
					LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info,
						null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel clear showingTrackInfo, so the dialog is not
								// restored after recreation.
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				String prompt = getString(R.string.getting_track_info);
				dialog.setMessage(prompt);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog1) {
						// Cancelling stops the fetch and removes the dialog, so the next request
						// builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialogInterface) {
		super.onPrepareDialog(id, dialogInterface);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream figures, description) shows heading,
				// line and text when its text is non-empty and hides all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView =
						(TextView) trackInfoView.
							findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or missing title falls back to track_has_no_title.
						String title = trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// Posted so the saved scroll is applied after the description has
								// been laid out.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Preparing the progress dialog starts the fetch for pendingItem, so a dialog restored
			// after recreation fetches again.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem thisItem = pendingItem;
				if (thisItem != null) {
					// Live streams query their status unless that uri gave nothing last time, in
					// which case title-only info is shown at once.
					if (thisItem.type.isLiveStream()) {
						if (differsFromLastBad(thisItem.uri)) {
							pendingItem = thisItem;
							MetadataListener listener =
								new MetadataListener() {
									@Override
									public void onTrackInfo(TrackInfo2 info) {
										// remember a stream whose status page gave nothing
										if (info == null || info == TrackInfo2.empty()) {
											lastBadHtml = thisItem.uri;
										}
										showTrackInfo(thisItem, info);
									}
								};
							Downloader task = new Downloader(listener);
							infoTask = task;
							task.execute(new String[]{thisItem.uri});
							break;
						}
						showTrackInfo(thisItem, TrackInfo2.empty());
						break;
					}
					// Non-live items: the listener fills title, artist, album and year from the
					// track info, using the item title when the info title is empty.
					pendingItem = thisItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = info != null && info.title.length() > 0 ?
										info.title : thisItem.title;
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = thisItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					// Asset items are read through an asset file descriptor; an IOException shows
					// title-only info instead.
					if (thisItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String url = thisItem.uri;
							String folder = playlist.folder;
							// Example: folder a and uri b.mp3 give a/b.mp3; a null or empty folder
							// uses the uri as is.
							String path = folder != null && !"".equals(folder) ?
								folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(thisItem, TrackInfo2.empty());
								}
							});
						}
						break;
					}
					// Other items are read from their uri.
					MetadataTask task = new UrlMetadataTask(listener);
					infoTask = task;
					task.execute(new String[]{thisItem.uri});
				} else {
					// With no pending item the dialog is removed in a posted message, after this
					// preparation returns.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A running fetch is cancelled and the service reference dropped before the base class
	 * finishes.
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

	/**
	 * The checked submenu entries follow the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleHandler = menu.findItem(R.id.shuffle_mode);
		if (shuffleHandler != null) {
			SubMenu shuffleSubmenu = shuffleHandler.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem shuffleItem =
					shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeSelection = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatModeSelection = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeSelection = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatSubmenu.findItem(repeatModeSelection);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the code requestWriteSettings uses. With the right granted and a choice pending,
		// the flow continues into the storage-permission step; otherwise the pending values are
		// cleared.
		if (requestCode == 50) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * One listener serves both buttons, which tell themselves apart by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}
}
