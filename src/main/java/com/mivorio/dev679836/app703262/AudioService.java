package com.mivorio.dev679836.app703262;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the screens' playlists with MediaPlayer. A started service (so playback outlives the
 * screens' bindings), bound through ServiceBinder, in the foreground while it plays. Every change
 * is sent as a local broadcast with CATEGORY_DEFAULT. Commands and MediaPlayer callbacks run on
 * the main thread; the getters may be called from any thread.
 */
public class AudioService extends Service {

	/** Stored by name() in the screens' preferences and read back with valueOf. */
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	static final String PREFIX = "com.mivorio.dev679836.app703262.";

	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	static final int NOTIFICATION_ID = 0x4175; // "Au"

	/** How long a downloadable track waits for the cache service's binding before it streams. */
	static final long CACHE_WAIT_MILLIS = 1000;

	/**
	 * The playlist a manager loaded last, for the service to start from. Cleared when that
	 * playlist is expanded, because the expansion supersedes it.
	 */
	static volatile Playlist loadedPlaylist;

	/** The running service, told about loaded playlists so that a pending start can begin. */
	private static volatile WeakReference<AudioService> runningService;

	/**
	 * Called by a manager (on its worker thread) after a fresh load, before it broadcasts
	 * PLAYLIST_LOADED. A running service with a pending start for this playlist starts it.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		loadedPlaylist = playlist;

		WeakReference<AudioService> reference = runningService;
		final AudioService service = reference == null ? null : reference.get();

		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.startPending(playlist);
				}
			});
		}
	}

	/**
	 * Called by a manager after an expansion with the playlist as it was before expanding. A
	 * loaded copy of that same playlist is dropped: the screen hands over the expanded one.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		Playlist loaded = loadedPlaylist;

		if (playlist != null && playlist.isSamePlaylist(loaded)) {
			loadedPlaylist = null;
		}
	}

	/**
	 * Pending starts: more than 0 while a PLAY for a playlist the service lacked waits for
	 * onPlaylistLoaded to report that playlist. Setting it to 0 clears the pending start.
	 */
	public volatile int retryCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ServiceBinder<AudioService> binder;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private boolean foreground;

	private volatile Playlist playlist;
	private volatile PlayerState state = PlayerState.Stopped;
	private volatile AudioItem currentItem;
	private volatile String nowPlayingText = "";
	private volatile boolean prepared;
	private volatile boolean streaming;
	private volatile boolean autoStart;
	private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private MediaPlayer player;

	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private String pendingTitle;

	private WeakReference<AudioCacheService> cacheReference;
	private boolean cacheBound;
	private boolean cacheKnown;
	private boolean waitingForCache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioCacheService cacheService = null;

			if (service instanceof ServiceBinder) {
				Object reference = ((ServiceBinder<?>) service).serviceReference.get();

				if (reference instanceof AudioCacheService) {
					cacheService = (AudioCacheService) reference;
				}
			}
			cacheReference = new WeakReference<AudioCacheService>(cacheService);
			onCacheKnown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheReference = null;
		}
	};

	private final Runnable cacheTimeout = new Runnable() {
		@Override
		public void run() {
			onCacheKnown();
		}
	};

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			onPlayerPrepared(mediaPlayer);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			onPlayerCompleted(mediaPlayer);
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			onPlayerError(mediaPlayer);
			return true;
		}
	};

	private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mediaPlayer) {
			if (mediaPlayer == player) {
				broadcastPosition(getCurrentPosition());
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Flags 0: the cache service is not created for us; the connection arrives once it runs.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
		cacheKnown = !cacheBound;
		runningService = new WeakReference<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		runningService = null;
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		currentItem = null;
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
		leaveForeground(true);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		super.onDestroy();
	}

	/** Every bind gets the same binder, whatever its action (START or PLAY). */
	@Override
	public IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new ServiceBinder<AudioService>(this);
		}
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();

		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			skip(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(false);
		}
		// START (bind only) and unknown actions change nothing.
		return START_NOT_STICKY;
	}

	// ---------------------------------------------------------------- public API

	/** The playlist the service plays from (may be null). The screens share this object. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps this playlist (not a copy; null allowed) without starting or interrupting playback.
	 * A playing track that the new playlist holds becomes its current one; the track plays on
	 * either way, and the next one comes from the new playlist.
	 */
	public synchronized void setPlaylist(Playlist newPlaylist) {
		Playlist old = playlist;

		if (old != null && old != newPlaylist) {
			old.playerState = PlayerState.Stopped;
		}
		playlist = newPlaylist;
		if (newPlaylist != null) {
			AudioItem item = currentItem;

			if (item != null && state != PlayerState.Stopped) {
				int index = newPlaylist.indexOf(item);

				if (index != -1) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = state;
		}
	}

	/** False stops a pending start from beginning on its own; a PLAY that waits sets it true. */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** A track is loaded: its duration, position and title are valid. */
	public boolean isPrepared() {
		return prepared;
	}

	/** True while the track comes from the network rather than an asset or a cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The track being played, prepared or paused; when stopped, the playlist's current one. */
	public AudioItem getCurrentItem() {
		AudioItem item = currentItem;
		Playlist list = playlist;

		return item != null || list == null ? item : list.getCurrentItem();
	}

	/** The title shown for the current track; "" when none. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The track's length in ms; -1 when unknown (nothing prepared). */
	public synchronized int getDuration() {
		if (!prepared || player == null) {
			return -1;
		}
		try {
			return player.getDuration();
		} catch (IllegalStateException e) {
			return -1;
		}
	}

	/** The playback position in ms; -1 when the service has no position. */
	public synchronized int getCurrentPosition() {
		if (!prepared || player == null) {
			return -1;
		}
		try {
			return player.getCurrentPosition();
		} catch (IllegalStateException e) {
			return -1;
		}
	}

	/** Moves within a prepared track; POSITION_CHANGED follows when the seek is done. */
	public synchronized void seekTo(int position) {
		if (prepared && player != null) {
			try {
				player.seekTo(Math.max(0, position));
			} catch (IllegalStateException e) {
				// A live stream cannot seek; the position stays.
			}
		}
	}

	/** Sets the repeat mode of the service's playlist (and the default when it has none). */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (mode != null) {
			repeatMode = mode;
			Playlist list = playlist;

			if (list != null) {
				list.repeatMode = mode;
			}
		}
	}

	/** The playlist's repeat mode, else the service's default. */
	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;

		return list != null ? list.repeatMode : repeatMode;
	}

	/** The playlist's shuffle mode, else SEQUENTIAL. Set it on the playlist directly. */
	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;

		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	// ---------------------------------------------------------------- commands

	/**
	 * PLAY: resumes the paused track at that index, leaves a playing one alone, else plays the
	 * index. With PLAYLIST_ID naming a playlist the service lacks, the start waits for the load.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		Playlist list = playlist;

		if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
			Playlist loaded = loadedPlaylist;

			pendingPlaylistId = playlistId;
			pendingIndex = index;
			pendingTitle = intent.getStringExtra(EXTRA_TITLE);
			retryCount = 1;
			autoStart = true;
			if (loaded != null && playlistId.equals(loaded.id)) {
				startPending(loaded);
			} else {
				sendLoadIntent(intent);
			}
			return;
		}
		if (list == null) {
			return;
		}
		if (!list.isValidIndex(index)) {
			index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
		}

		AudioItem item = list.getItem(index);

		if (item == null) {
			return;
		}
		if (state != PlayerState.Stopped && item.matches(currentItem)) {
			list.setCurrentIndex(index);
			if (state == PlayerState.Paused) {
				resume();
			}
			return;
		}
		play(index);
	}

	private void sendLoadIntent(Intent intent) {
		Object loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		if (loadIntent instanceof PendingIntent) {
			try {
				((PendingIntent) loadIntent).send();
			} catch (PendingIntent.CanceledException e) {
				retryCount = 0;
			}
		}
	}

	/** Starts the pending PLAY once its playlist is here (by id), if still wanted. */
	void startPending(Playlist loaded) {
		String id = pendingPlaylistId;

		if (loaded == null || id == null || !id.equals(loaded.id)) {
			return;
		}
		pendingPlaylistId = null;
		if (retryCount <= 0 || !autoStart) {
			return;
		}
		retryCount = 0;
		autoStart = false;

		int index = pendingIndex;
		String title = pendingTitle;
		AudioItem item = loaded.getItem(index);

		if (title != null && (item == null || !title.equals(item.title))) {
			for (int i = 0; i < loaded.size(); i++) {
				if (title.equals(loaded.getItem(i).title)) {
					index = i;
					break;
				}
			}
		}
		setPlaylist(loaded);
		if (loaded.isValidIndex(index)) {
			play(index);
		}
	}

	/** Plays the playlist's track at this index from its start. */
	synchronized void play(int index) {
		Playlist list = playlist;
		AudioItem item = list == null ? null : list.getItem(index);

		if (item == null) {
			return;
		}
		releasePlayer();
		list.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = titleOf(item);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlayerState.Preparing);
		enterForeground();
		if (item.isDownloadable() && !cacheKnown) {
			waitingForCache = true;
			handler.postDelayed(cacheTimeout, CACHE_WAIT_MILLIS);
		} else {
			waitingForCache = false;
			openPlayer();
		}
	}

	private synchronized void onCacheKnown() {
		handler.removeCallbacks(cacheTimeout);
		cacheKnown = true;
		if (waitingForCache) {
			waitingForCache = false;
			if (state != PlayerState.Stopped) {
				openPlayer();
			}
		}
	}

	/** Opens the current item (asset, cached copy or URL) and starts preparing it. */
	private synchronized void openPlayer() {
		AudioItem item = currentItem;

		if (item == null) {
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		player.setOnSeekCompleteListener(seekCompleteListener);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
		} else {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		try {
			String cachedPath = cachedPathOf(item);

			if (item.isAsset()) {
				Playlist list = playlist;
				String folder = list == null ? null : list.folder;
				String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);

				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					closeQuietly(descriptor);
				}
				streaming = false;
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
				streaming = false;
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onPlayerError(player);
		}
	}

	/** The cached copy's path when the cache service has a complete one, else null. */
	private String cachedPathOf(AudioItem item) {
		WeakReference<AudioCacheService> reference = cacheReference;
		AudioCacheService cacheService = reference == null ? null : reference.get();

		if (cacheService == null || !item.isDownloadable() || !cacheService.isCached(item.uri)) {
			return null;
		}

		String path = cacheService.getFilePath(item.uri);

		return path != null && !path.isEmpty() && new File(path).isFile() ? path : null;
	}

	private synchronized void onPlayerPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		prepared = true;
		if (state == PlayerState.Paused) {
			// Paused while preparing: the track stays loaded until PLAY resumes it.
			broadcastPosition(getCurrentPosition());
			return;
		}
		mediaPlayer.start();
		setState(PlayerState.Playing);
		broadcastPosition(getCurrentPosition());
		enterForeground();
	}

	/** At the end of a track, the playlist's repeat mode picks the next one (or none: stop). */
	private synchronized void onPlayerCompleted(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}

		Playlist list = playlist;

		if (list != null) {
			list.next(Playlist.AdvanceMode.AUTOMATIC);
		}
		if (list != null && list.isValidIndex(list.getCurrentIndex())) {
			play(list.getCurrentIndex());
		} else {
			stop();
		}
	}

	/** A track that fails to open, prepare or play: Stopped, then ERROR with the message. */
	private synchronized void onPlayerError(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}

		AudioItem item = currentItem;
		String message = getString(R.string.playback_error_prepare, item == null ? "" : titleOf(item));

		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	synchronized void pause() {
		if (state == PlayerState.Playing && player != null) {
			try {
				player.pause();
			} catch (IllegalStateException e) {
				// The state change still stands.
			}
		} else if (state != PlayerState.Preparing) {
			return;
		}
		setState(PlayerState.Paused);
		broadcastPosition(getCurrentPosition());
		updateNotification();
		leaveForeground(false);
	}

	private synchronized void resume() {
		if (!prepared || player == null) {
			setState(PlayerState.Preparing);
			enterForeground();
			return;
		}
		player.start();
		setState(PlayerState.Playing);
		broadcastPosition(getCurrentPosition());
		enterForeground();
	}

	/** Ends playback: the player is released and the service may go once unbound. */
	synchronized void stop() {
		handler.removeCallbacks(cacheTimeout);
		waitingForCache = false;
		releasePlayer();
		currentItem = null;
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
			broadcastPosition(0);
		}
		leaveForeground(true);
		stopSelf();
	}

	/** NEXT and PREVIOUS wrap around the playlist's ends and play the track they reach. */
	private void skip(boolean forward) {
		Playlist list = playlist;

		if (list == null || list.size() == 0) {
			return;
		}
		if (forward) {
			list.next(Playlist.AdvanceMode.MANUAL);
		} else {
			list.previous();
		}
		play(list.getCurrentIndex());
	}

	// ---------------------------------------------------------------- helpers

	private synchronized void releasePlayer() {
		prepared = false;
		streaming = false;
		if (player != null) {
			MediaPlayer old = player;

			player = null;
			try {
				old.release();
			} catch (RuntimeException e) {
				// Released anyway.
			}
		}
	}

	private void setState(PlayerState newState) {
		state = newState;

		Playlist list = playlist;

		if (list != null) {
			list.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, Math.max(0, position)));
	}

	private void broadcast(Intent intent) {
		if (broadcastManager != null) {
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** MediaPlayer keeps its own copy of the descriptor, so a failed close changes nothing. */
	private static void closeQuietly(AssetFileDescriptor descriptor) {
		try {
			descriptor.close();
		} catch (IOException | RuntimeException e) {
			// Ignored.
		}
	}

	private static String titleOf(AudioItem item) {
		if (item.title != null && !item.title.isEmpty()) {
			return item.title;
		}
		if (item.description != null && !item.description.isEmpty()) {
			return item.description;
		}
		return item.uri == null ? "" : item.uri;
	}

	private void enterForeground() {
		Notification notification = buildNotification();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
		foreground = true;
	}

	/** Paused keeps its notification (removable); stopped removes it. */
	@SuppressWarnings("deprecation")
	private void leaveForeground(boolean removeNotification) {
		if (foreground) {
			stopForeground(removeNotification);
			foreground = false;
		}
		if (removeNotification && notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	private void updateNotification() {
		if (notificationManager != null) {
			notificationManager.notify(NOTIFICATION_ID, buildNotification());
		}
	}

	private Notification buildNotification() {
		boolean playing = state != PlayerState.Paused;
		Playlist list = playlist;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(nowPlayingText)
				.setContentText(list == null || list.title == null ? "" : list.title)
				.setCategory(Notification.CATEGORY_TRANSPORT)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setOngoing(playing)
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(playing ? R.string.playback_action_pause : R.string.playback_action_play),
						servicePendingIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction(android.R.drawable.ic_delete, getString(R.string.playback_action_stop),
						servicePendingIntent(ACTION_STOP));
		PendingIntent screen = screenPendingIntent(list);

		if (screen != null) {
			builder.setContentIntent(screen);
		}
		return builder.build();
	}

	private PendingIntent servicePendingIntent(String action) {
		Intent intent = new Intent(action, null, this, AudioService.class);

		return PendingIntent.getService(this, action.hashCode(), intent, pendingIntentFlags());
	}

	/** Opens the playlist's screen (its id is the screen's class name) when it exists. */
	private PendingIntent screenPendingIntent(Playlist list) {
		if (list == null || list.id == null || list.id.isEmpty()) {
			return null;
		}

		String className = list.id.indexOf('.') == -1 ? getPackageName() + "." + list.id : list.id;
		Intent intent = new Intent().setClassName(this, className);

		if (getPackageManager().resolveActivity(intent, 0) == null) {
			return null;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(this, 0, intent, pendingIntentFlags());
	}

	private static int pendingIntentFlags() {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}
}
