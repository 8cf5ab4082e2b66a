/*
 * Hosts an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService by sending it start-service intents
 * carrying an action and a track index. onStart binds the player and the cache service and
 * registers three local broadcast receivers, and onStop undoes each of these, so service
 * references and receivers are live only between those two calls. The playlist is either built
 * directly from resource arrays in onCreate or obtained from a playlist manager service through
 * load, expand and save intents; the manager's result broadcasts replace the playlist field and
 * hand it to the player. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the activity's playlist and the service's. Context menu choices lead to ringtone setting
 * through write-settings and storage permission steps, to sharing, to track info dialogs fed by
 * background metadata tasks, and to cache download or delete requests.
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
 * The activity is its own click listener for the control buttons, and also the item-click and
 * context-menu listener that refreshPlaylistView passes to PlaylistAdapter.
 */
public class Audio223538 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * A single static helper shared by every instance of this activity; isParentReachable queries
	 * it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	// Toolbar colors.
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Starts equal to accentColor; updateToolbarColors replaces it with a secondary color derived
	 * from the accent, and inactive shuffle and repeat indicators are tinted with it.
	 */
	private int dimColor = 0xDFFFFFFF;

	// App identification.
	int appLabelIndex = -1; // Cached index of current app name, to avoid fetching it repeatedly.

	/**
	 * Saved and restored with the instance state. When true, onStop saves the playlist through the
	 * manager and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected or refreshPlaylistView plays track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Records a request to show the refresh indicator that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu shows the indicator once it finds the item.
	 */
	private boolean startProgressOnReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when no refresh action
	 * is needed; the show and hide indicator methods check it.
	 */
	private MenuItem refreshItem;

	// Messaging
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * playerBinding is set before bindService and playerBound once the connection arrives.
	 * Together they stop onStart from binding twice, and let onStop unbind even when the
	 * connection has not completed yet.
	 */
	private boolean playerBound = false;

	private boolean playerBinding = false;

	private View trackInfoView;
	/**
	 * Compared against a live stream URI by isNewTrackUrl. A match skips the stream metadata
	 * download and shows empty info instead. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched. It is set before showDialog(3) and saved as a
	 * parcelable, so a recreated activity treats track info as showing and restarts the fetch when
	 * the dialog is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 * showTrackInfo clears it once results arrive.
	 */
	MetadataTask currentTask;
	boolean showingTrackInfo;

	/**
	 * These fields feed the track info dialog (id 2). setTrackInfo fills them, onPrepareDialog
	 * shows or hides a row for each, and they are saved with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The pending ringtone request: a type from 1 to 3 (ringtone, notification, alarm) and a
	 * playlist index, with -1 meaning none. They carry the request across the write-settings
	 * screen and the permission prompt, and are reset once it is answered or declined.
	 */
	private int requestType = -1;
	private int itemIndex = -1;
	// Context menu options
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareOption = true;
	// Audio player
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the player binding. On connection it reconciles the activity's playlist with the
	 * service's and consumes any pending autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		/** Called when the connection with the service is established */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			// serviceReference.get() can yield null, so every later use below checks audioService
			// first.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			playerBound = true;
			// Update ui
			updatePlaybackUi();

			// If the sound is paused, start blinking the time display
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			// Update player
			if (playlist != null && audioService != null)
			{
				// A service without tracks is given this playlist, with autostart turned off so
				// that handing it over does not start playback.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already holds the same playlist, the activity takes over
					// the service's instance, so the current index, order and player state on
					// screen match what is actually playing.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						// Update playlist view
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Play first, if autoplay was set
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					// Both autoplay requests are cleared after use, so a later reconnection does
					// not start the track again.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Update display of repeat/shuffle modes.
			updateModeIndicators();
		}

		/** Called when the service is suddenly disconnected */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			playerBound = false;
		}
	};
	private boolean blinkState = false;
	/**
	 * Each tick flips the time display between visible and invisible. startBlinking and
	 * stopBlinking control it while the player is paused.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again one second later for as
	 * long as the service reports playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// onStop nulls seekBar, so the next tick returns here and the one-second chain ends.
			if (audioService == null) return;
			if (seekBar == null) return;

			int position = audioService.getCurrentPosition();
			// A position of -1 means the player has none. The label then reads "0:00".
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				// Trigger next update
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Started from cacheConnection once the cache service is bound, and cancelled in onStop.
	 */
	private CacheSyncTask metadataTask;

	private int autoPlayTrack = -1;
	/**
	 * Created with the activity on the main thread, so task callbacks post their UI work through
	 * it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * A single Toast is reused by showToast, so rapid mode toggles replace the message text
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;

	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Cached lookup that onStop clears; progressRunnable and the broadcast handlers check it for
	 * null.
	 */
	private SeekBar seekBar;

	// Player controls
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle. It is saved with the instance state and restored into
	 * the title view, and updatePlaybackUi compares it with the no-track text to decide whether to
	 * refetch the title.
	 */
	private String statusText;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		/** Called when the connection with the service is established */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheServiceBound = true;

			// The cache file is selected before the sync task starts, because the task reads cache
			// entries through this service.
			audioCacheService.selectCacheFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio223538_cache.dat");

			// Bring the cache entries in line with the play list and the player; onStop cancels it.
			metadataTask = new CacheSyncTask();
			// doInBackground and onPostExecute dereference this field, so it must be set before
			// execute.
			metadataTask.activity = Audio223538.this;
			// The thread-pool executor lets the sync run alongside the metadata tasks, which use
			// plain execute and its serial executor.
			metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/** Called when the service is suddenly disconnected */
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// Also drops the playlist loader when the cache service goes away.
			playlistLoader = null;
		}
	};

	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	@Override
	public final void onItemClick(int index)
	{
		// Negative indices, such as a click on no valid row, are ignored.
		if (index < 0) return;

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) return;

		// Each context menu item's id is the playlist index and its group names the action, and
		// onContextItemSelected decodes both. The ringtone entry further requires isPhoneIdle,
		// which returns true when there is no telephony manager or the phone type is not
		// PHONE_TYPE_NONE.
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6: track info
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Groups 1-4: ringtone, notification sound, alarm sound, share
		if (canSetRingtone && isPhoneIdle())
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (canSetNotification)
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (canSetAlarm)
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (canShare) menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
	}

	private boolean canWriteSettings()
	{
		// From API 23 on, system settings may be written only when the user has granted that per
		// app; older versions need no check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		// Permission is
		// automatically granted
		// on older devices
		else
			return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223538_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50: returning from the write settings screen
		if (requestCode == 50)
		{
			// After the write-settings screen: if writing is now allowed and a request is pending,
			// it moves on to the storage permission step; otherwise the pending request is
			// dropped.
			if (canWriteSettings())
			{
				if (requestType != -1 && itemIndex != -1)
					requestRingtonePermission(requestType, itemIndex);
			}
			else
			{
				requestType = -1;
				itemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Hands the activity's playlist to the service before the play intent, so the
				// service plays from the list shown on screen.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist; player type
				// 0 is the value this activity always sends.
				intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist (which also guarantees audioService is
			// non-null), the previous action goes to the service. Otherwise only the local cursor
			// moves and the list is redrawn, without starting playback.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// The early return skips the no-playlist toast below.
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			// Shuffle toggles between two states; setShuffleMode persists the choice and shows the
			// toast.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
			// shows its own toast.
			switch (mode)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// Id -1 marks items that do not carry a playlist index, so they go to the superclass.
		if (index == -1) return super.onContextItemSelected(item);

		Intent intent;
		int groupId = item.getGroupId();
		// Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 cover download,
		// playback and cache actions; any other group falls to the superclass.
		switch (groupId)
		{
			default:
				return super.onContextItemSelected(item);
			case 6:
				// Show track info dialog.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// Opens the progress dialog; onPrepareDialog then starts the metadata
						// fetch for pendingItem.
						showDialog(3);
					}
				}
				break;
			case 1:
				// Groups 1 to 3 follow one path: with write-settings access, go straight to the
				// storage permission step; without it, ask for write-settings first. Both paths
				// record the type and index.
				if (canSetRingtone)
				{
					if (canWriteSettings())
						requestRingtonePermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				if (canSetNotification)
				{
					if (canWriteSettings())
						requestRingtonePermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				if (canSetAlarm)
				{
					if (canWriteSettings())
						requestRingtonePermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			case 4:
				// Share track
				if (canShare)
				{
					// intent stays null on every failure path, so no share sheet opens after an
					// error toast.
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String paragraph = describeTrack(audioItem);
							if (paragraph.length() == 0)
								paragraph = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, paragraph);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			case 11:
				// Download the item, then play it when the download is complete.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code per download keeps each PendingIntent distinct.
						// PendingIntents that match on intent and request code are otherwise
						// reused with their old extras, which would replay the wrong track.
						int requestCode = IdGenerator.next();
						Playlist cachePlaylist = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
						if (cachePlaylist != null)
							serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", cachePlaylist.id);
						// Which playlist manager is affected by this intent:
						serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX", Audio223538_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", title);
						// Lets the service load the play list, in case it has none.
						Intent loadIntent = Audio223538_PlaylistManager.createLoadIntent(this, "Audio223538_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Fired by the cache service when the download finishes, so that playback
						// starts at the chosen index within this playlist.
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (playIntent != null)
						{
							// A bound cache service takes the request directly. Otherwise the
							// service is started with a DOWNLOAD intent that carries the play
							// intent to launch once the file is cached.
							if (audioCacheService != null)
								audioCacheService.downloadAudio(audioItem.uri, false, true, playIntent);
							else
							{
								// Start the cache service, passing the intent to launch
								// when the cached file is ready.
								Intent downloadExternal = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadExternal.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
								downloadExternal.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
								downloadExternal.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadExternal);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				// Download the selected item, but do not play it.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same routing as group 11, but with autoplay false and no play intent, so
						// the file is only cached.
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else
						{
							// Start the cache service and let it take care of
							// downloading the file.
							Intent downloadInternal = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadInternal.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
							downloadInternal.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
							startService(downloadInternal);
						}
					}
				}
				break;
			case 13:
				// Cancel the download of the selected item.
				if (playlist != null && audioCacheService != null)
				{
					// Cancelling needs the bound cache service; there is no start-service fallback
					// here.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both simply play the chosen track.
				playTrack(index);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause the current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track. Autostart is turned off first so the service does
					// not resume on its own.
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop the current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
			{
				// Rewind the track to the start.
				if (audioService != null && playlist != null)
				{
					// Rewinding the current track seeks the player to 0 and clears its stored
					// progress. For any other track it only clears stored progress, and only when
					// the cache service is bound. The list is redrawn only when one of these
					// happened.
					boolean isHandled = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// Seek to zero.
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						isHandled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						isHandled = true;
					}

					if (isHandled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
				break;
			case 19:
				// Delete the file that was downloaded.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							// Start the cache service, and let it take care
							// of deleting the file.
							Intent cacheIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
		}
		// Every recognised group consumes the selection, even when its preconditions failed and
		// nothing was done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean wasShowingTrackInfo = false;

		// Obtained early because onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio223538_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View viewStubView = viewStub.inflate();
			if (viewStubView == null)
				viewStub.setVisibility(View.GONE);
		}

		// play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need their listener.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelIndex == -1) appLabelIndex = AppLabels.getLabelId(this);

		// The keys read here mirror those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress counts as showing track info, which forces the reload
			// below to use a maximum age of 0.
			if (pendingItem != null) wasShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the previous title text so the control bar does not fall back to the
			// no-track text during recreation.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The AutoPlayTrack index is played once the player has the play list.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 is not requested on creation; only an explicit AutoPlayTrack index
		// can start playback.
		autoPlayPending = false;

		// If the play list state is not currently being changed, check whether
		// the array resources describe an expandable play list.
		if (!Audio223538_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Asks the resource arrays whether the playlist needs expanding through the manager,
			// rather than being built directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223538_track_types, R.array.Audio223538_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload only a play list saved less than one day ago,
				// unless track info is being shown.
				long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown at once, with shuffle and repeat taken from preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio223538/playlist_703262_679836_223538";

				expander = expander.addTracks(this,
						R.array.Audio223538_track_files,
						R.array.Audio223538_track_titles,
						R.array.Audio223538_track_descriptions,
						R.array.Audio223538_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name is the playlist id carried with the playlist.
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes the flags; after recreation the
			// restored flags are kept. The result broadcast will deliver the playlist later.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio223538_track_types, R.array.Audio223538_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the play list is already expanding, just manage the play list
			// progress indicator.
			if (Audio223538_PlaylistManager.isExpanding(this))
				showRefreshIndicator();
		}

		// This is a music player.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add a content ad to the bottom of the activity
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Note the current display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation returns one of the Surface ROTATION constants.
		if (display != null) displayRotation = display.getRotation();

		// Initialize toolbar colors.
		updateToolbarColors(-1);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2: // Track info
			{
				// Managed dialogs are created once per id; onPrepareDialog fills this view before
				// every showing. OK and cancel both clear showingTrackInfo, so a later save does
				// not reopen it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog,
							int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;
		case 3: // Getting track info
			// Indeterminate spinner shown while metadata is fetched; the fetch itself starts in
			// onPrepareDialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (currentTask != null)
					{
						// Cancelling the spinner cancels the task and clears pendingItem.
						// removeDialog discards the managed instance so a new one is built next
						// time.
						currentTask.cancel(true);

						currentTask = null;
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (showShareOption)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) item.setIcon(R.drawable.ic_share_black_24dp);
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// An indicator requested before this menu existed is shown now that refreshItem is
			// set.
			if (startProgressOnReady)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));

	}

	@Override
	public void onDelayedAdLoad()
	{
		// Try to show a content ad at the bottom of the activity.
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Stops a pending metadata result from reaching a destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// Records the scroll position first; expansion replaces the playlist, and
				// refreshPlaylistView scrolls back to the stored position.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// Built in priority order: the service's now-playing text, skipped when it equals
				// the no-track text, with the URI appended for remote items; then the playlist's
				// current track via describeTrack; and last the app label.
				String paragraph = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						paragraph = getString(R.string.listening_to, title);
					// Only remote items add their URI, so local or asset paths never appear in
					// shared text.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (paragraph.length() > 0) paragraph += " ";
						paragraph += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					// -1 means the playlist has no current track, so the app-label fallback is
					// used.
					if (playlist.getCurrentIndex() != -1)
					{
						paragraph = describeTrack(playlist.getCurrentItem());
					}
				}

				if (paragraph.length() == 0)
					paragraph = getString(R.string.listening_to,
							AppLabels.getLabel(this, appLabelIndex));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, paragraph);
				startActivity(intent);

				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the superclass also sees the item
				// and its result is returned.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries are consumed only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		// Items not handled here go to the superclass and its answer is returned.
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
			if (handled) return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, player state and current track to the activity's preferences
		// on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Track info
			{
				// Fills the track info view from the trackInfo fields. For artist, album, year,
				// stream data and description, the heading, divider line and text are all hidden
				// when the value is empty and shown otherwise.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textTitle != null)
						{
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								textTitle.setText(trackInfoTitle);
							else
								textTitle.setText(getString(R.string.track_has_no_title));
						}
						View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
						View lineArtist = trackInfoView.findViewById(R.id.artist_line);
						TextView textArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// An empty string and null are treated alike, so setTrackInfo's blank
						// artist, album and year hide those rows.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (headingArtist != null) headingArtist.setVisibility(View.VISIBLE);
							if (lineArtist != null) lineArtist.setVisibility(View.VISIBLE);
							if (textArtist != null)
							{
								textArtist.setText(trackInfoArtist);
								textArtist.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingArtist != null) headingArtist.setVisibility(View.GONE);
							if (lineArtist != null) lineArtist.setVisibility(View.GONE);
							if (textArtist != null) textArtist.setVisibility(View.GONE);
						}

						View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
						View lineAlbum = trackInfoView.findViewById(R.id.album_line);
						TextView textAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (headingAlbum != null) headingAlbum.setVisibility(View.VISIBLE);
							if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
							if (textAlbum != null)
							{
								textAlbum.setText(trackInfoAlbum);
								textAlbum.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingAlbum != null) headingAlbum.setVisibility(View.GONE);
							if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
							if (textAlbum != null) textAlbum.setVisibility(View.GONE);
						}

						View headingYear = trackInfoView.findViewById(R.id.year_heading);
						View lineYear = trackInfoView.findViewById(R.id.year_line);
						TextView textYear = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (headingYear != null) headingYear.setVisibility(View.VISIBLE);
							if (lineYear != null) lineYear.setVisibility(View.VISIBLE);
							if (textYear != null)
							{
								textYear.setText(trackInfoYear);
								textYear.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingYear != null) headingYear.setVisibility(View.GONE);
							if (lineYear != null) lineYear.setVisibility(View.GONE);
							if (textYear != null) textYear.setVisibility(View.GONE);
						}

						View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
						View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView textShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (headingShoutcast != null) headingShoutcast.setVisibility(View.VISIBLE);
							if (lineShoutcast != null) lineShoutcast.setVisibility(View.VISIBLE);
							if (textShoutcast != null)
							{
								textShoutcast.setText(trackInfoShoutcast);
								textShoutcast.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingShoutcast != null) headingShoutcast.setVisibility(View.GONE);
							if (lineShoutcast != null) lineShoutcast.setVisibility(View.GONE);
							if (textShoutcast != null) textShoutcast.setVisibility(View.GONE);
						}

						View headingDescription = trackInfoView.findViewById(R.id.description_heading);
						View lineDescription = trackInfoView.findViewById(R.id.description_line);
						TextView textDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (headingDescription != null) headingDescription.setVisibility(View.VISIBLE);
							if (lineDescription != null) lineDescription.setVisibility(View.VISIBLE);
							if (textDescription != null)
							{
								textDescription.setText(trackInfoDescription);
								textDescription.setVisibility(View.VISIBLE);
								// The scroll is posted because the ScrollView has no laid-out
								// content yet while the dialog is being prepared, so scrolling
								// immediately would have no effect.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable() {

										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (headingDescription != null) headingDescription.setVisibility(View.GONE);
							if (lineDescription != null) lineDescription.setVisibility(View.GONE);
							if (textDescription != null) textDescription.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case 3: // Getting track info
			{
				AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams fetch stream metadata through Downloader unless the URI matches
					// lastBadHtml, in which case empty info is shown straight away.
					if (item.type.isLiveStream())
					{
						// isNewTrackUrl also returns false for a null URI, which leads to the
						// empty-info path.
						if (isNewTrackUrl(item.uri))
						{
							pendingItem = item;
							AudioItemSelectionListener taskListener = new AudioItemSelectionListener(this, item);
							Downloader task = new Downloader(taskListener);
							currentTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else // Not live stream
					{
						pendingItem = item;
						TrackInfoCallback taskListener = new TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(taskListener);
							currentTask = task;
							try
							{
								String assetUrl = item.uri;
								// Asset paths are prefixed with the playlist folder when there is
								// one. For example, folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									assetUrl = folder + "/"
											+ assetUrl;
								task.execute(getAssets().openFd(assetUrl));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// On a failed asset open, the task and pending item are cleared
								// and the reset is posted, so the progress dialog is handled after
								// this preparation returns.
								currentTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new TrackInfoResetTask(this, item));
							}
						}
						else
						{
							// Any other non-stream item has its metadata read from its URI.
							UrlMetadataTask task = new UrlMetadataTask(taskListener);
							currentTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// No pending item, for example after the spinner was cancelled, posts an error
					// task instead of starting a fetch.
					if (handler != null)
						handler.post(new TrackInfoErrorTask(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			// There should be one sub-item to check
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				// Checks the submenu item matching the stored mode, so the radio state follows
				// preferences rather than the last tapped entry.
				int res = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(res);
				if (item != null) item.setChecked(true);
			}
		}
		// Update repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			// There should be one sub-item to check
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				// Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
				int res = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						res = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						res = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(res);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1-3: ringtone, notification sound, alarm sound
		switch (requestCode)
		{
			// requestRingtonePermission uses the ringtone type (1 to 3) as the request code, and
			// the index comes from the itemIndex field saved at request time. Empty result arrays
			// mean the prompt was dismissed.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear the pending request.
		requestType = -1;
		itemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-expand or reload the play list, depending on the manager's status.
		if (playlistExpandable)
		{
			// Restarting an expandable playlist re-runs the manager's last completed step: expand
			// again after an expansion, or reload a file saved within one day. Other statuses do
			// nothing.
			AdHelper.refresh();

			// The manager reports its status as a PlaylistStatus value.
			PlaylistStatus status = Audio223538_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// If the player is downloading metadata about a track, remember
		// which track it is, so we can get information about the right track.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		// Saved even when null; the key must match the one onCreate reads.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		// If we are showing track info, save the current scroll position.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live view at save time and also stored in the
				// field, so onPrepareDialog can restore it.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save track info, in case we are showing it:
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get last known player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio player service.
		if (!playerBound && !playerBinding)
		{
			// The START action intent is the one bound; BIND_AUTO_CREATE creates the service if it
			// is not running.
			playerBinding = true;
			Intent intent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service beside the player; cacheConnection keeps its instance.
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			// Bound without an action; cacheConnection starts the cache sync once connected.
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for events from audio service.
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null, and onStop unregisters and
			// nulls it, so each start registers exactly once.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Listen for events from the set ringtone service.
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Listen for events from the play list manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// audioService may still be null here until the connection arrives, in which case the
		// controls show the idle state.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so its own pending write is not raced.
		if (playlistExpandable && !Audio223538_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (metadataTask != null)
		{
			// Cancelling stops the loop at its next isCancelled check and prevents onPostExecute.
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Don't stop the player service. Just disconnect from it for now.
		if (playerBound || playerBinding)
		{
			// Unbinding while still binding is allowed, so a connection that never completed is
			// released too.
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}

		// The cache service is unbound as well; the next onStart binds it again.
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			// The cache reference is cleared on stop, while audioService is kept until onDestroy.
			audioCacheService = null;
		}

		// Stop listening to the player. The play remains active,
		// but we don't have to process any further intents.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forget these cached views.
		trackTitleView = null;
		// Clearing seekBar also ends the progressRunnable chain, and the title view is found again
		// on the next start.
		seekBar = null;

		hideRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBkgdColor, int toolbarTextColor) {
		// Tint the music controls with the toolbar background color.
		if (toolbarBkgdColor != 0xFFFFFFFF)
		{
			// Any swatch background other than 0xFFFFFFFF tints the control bar; that value leaves
			// the bar unchanged.
			toolbarColor = toolbarBkgdColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}

		// Update the toolbar colors.
		updateToolbarColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts. For example, title T, artist
	 * A and year Y give "T (A, Y)"; album B alone gives "T (B)"; year Y alone gives "T (Y)".
	 * Remote items append a space and the URI. Without a title the URI is used, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear) details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void expandPlaylist()
	{
		// The manager expands the resource arrays into a playlist file; its result comes back as a
		// PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223538_PlaylistManager.class);

		// Create a default (possibly empty) play list for the manager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio223538/playlist_703262_679836_223538";

		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		// The default playlist is handed over through a static setter before the intent is sent,
		// so the manager has the id, path and modes to expand into.
		Audio223538_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223538_track_files);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223538_track_titles);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223538_track_descriptions);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223538_track_types);

		// If expansion is successful, save the updated play list.
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223538_playlist.json");
		// Saving after expansion lets a later loadPlaylist find the file within its maximum age.
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshIndicator();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Loads the saved playlist if it is younger than maxAgeMillis. A PLAYLIST_NOT_LOADED reply
		// makes the receiver fall back to expanding, and a maximum age of 0 is passed when track
		// info was showing.
		Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.action.LOAD", null, this, Audio223538_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223538_playlist.json");
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// TrackInfo2.empty() is compared by identity, so only that shared instance counts as "no
		// stream data".
		if (info != null && info != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			// The stream's song title is appended after a blank line. For example, item "Radio"
			// and song "S" give "Radio", an empty line, then "S".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked so onPrepareDialog hides those rows for stream info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Cleared immediately rather than in the posted runnable, so a state save in between does
		// not restart the fetch.
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Runs on the handler's thread: it removes the spinner, stores the info,
					// resets the scroll and shows dialog 2.
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) return;

		int color;
		// SHUFFLE keeps the current drawable and takes the accent color; SEQUENTIAL resets the
		// drawable and takes the dim color.
		switch (mode)
		{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Turning shuffle on reshuffles the activity's list and rebinds the adapter so the
			// rows show the new order.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from the activity's
			// list, or when there is no activity list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name; getShuffleMode reads it back with valueOf. commit writes
				// synchronously, so the next read sees the new mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null) return;

		int color;
		switch (mode)
		{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = dimColor;
				break;
			case ONE_TRACK:
				// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain
				// repeat drawable and differ only in color.
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to the service, the activity's playlist and preferences, so all three
		// agree after any change.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the player is playing and holds this playlist; otherwise play
		// shows. When both buttons exist, exactly one is visible.
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private boolean hasCachedFile(String fileName)
	{
		AudioCacheService cache = audioCacheService;
		// False when the cache service is unbound or the name is empty; otherwise it checks the
		// file at the cache's path on disk.
		return cache != null && fileName != null && fileName.length() > 0
				&& new File(cache.getFilePath(fileName)).exists();
	}

	private boolean isNewTrackUrl(String url)
	{
		// True for any non-null URL other than lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	private void requestRingtonePermission(int type, int index)
	{
		// Records the request so the permission callback, which receives only a code, knows which
		// item and type to set.
		requestType = type;
		itemIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// If the rationale is accepted, the permission is requested with requestType as
				// the request code; declining or cancelling clears the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Ask the user if they want to give the app the permission
								ActivityCompat.requestPermissions(Audio223538.this,
										new String[]
										{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										requestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								requestType = -1;
								itemIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						requestType = -1;
						itemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, just request the permission, and a
				// callback method will handle the case where it is granted or
				// not.
				ActivityCompat.requestPermissions(this,
						new String[]
						{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// If the permission has already been granted, go ahead and set the
			// ringtone.
			switch (type)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after a direct set, because no callback will follow.
			requestType = -1;
			itemIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int type, int index)
	{
		// Recorded before the dialog, so onActivityResult can continue the same request after the
		// settings screen.
		requestType = type;
		itemIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
						// Result arrives in onActivityResult with request code 50.
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						requestType = -1;
						itemIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				requestType = -1;
				itemIndex = -1;
			}
		});
	}

	private void transferPlaylistState(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			// When the service already holds an equal list, only the player state is copied.
			// Otherwise the hand-over goes ahead only for the same playlist, and the current track
			// is carried into the new list.
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

				// Find the service's current track in the new play list.
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if its item matches the service's current
				// item. Otherwise the new list is searched by item, then by URI. For example,
				// index 3 whose item differs triggers the search, and a miss leaves the new list's
				// index unchanged.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// Copies the player state so the new list shows the same playing or paused state.
			newPlaylist.playerState = audioService.getState();
		}
		// Reached whenever the service has no playlist or the hand-over above went ahead.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	private void showToast(String message)
	{
		if (message == null || message.length() == 0) return;

		// The Toast is created once and then reused with new text.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void updateToolbarColors(int color)
	{
		// -1 is a sentinel meaning "read the toolbar theme's text color". If the theme attribute
		// is missing, the accent keeps its previous value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		}
		else
			accentColor = color;

		// The dim color falls back to the accent when no toolbar theme resolves.
		dimColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) title.setTextColor(accentColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(accentColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(accentColor);
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// Checked in order: external storage mounted, a playlist present, a valid item, not a live
		// stream, and the ringtone-type telephony check. Each failure shows its own toast and
		// returns.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type depends on isPhoneIdle; notification and alarm sounds skip this
		// check.
		if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The service receives the item, the playlist folder needed to locate assets, and the
		// ringtone type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void playTrack(int index)
	{
		// The current index is set even when playback cannot start, so the list still marks the
		// chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback needs both a row at this index in the adapter and a service reference.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the view makes updatePlaybackUi refetch the now-playing title for the new
			// track.
			trackTitleView = null;
			// When the connection was lost but the reference survived, the same play intent is
			// used to bind again, and onServiceConnected refreshes the UI.
			if (!playerBound)
			{
				playerBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		int res;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(res);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when the view is missing, so it is saved and restored with the
		// instance state.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void showRefreshIndicator()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu shows it
		// later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressOnReady = false;
		}
		else
			startProgressOnReady = true;
	}

	private void hideRefreshIndicator()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		startProgressOnReady = false;
	}

	private void refreshPlaylistView()
	{
		// Attaches the play list to the RecyclerView and starts any pending automatic playback.

		if (recyclerView == null) return;

		// The adapter is created once and then only given each new playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223538));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore the scroll position saved when the activity was paused.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the first fully visible row stored by savePlaybackState, defaulting
			// to 0.
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			boolean resumingPlayback = false;
			// Autoplay fires when the service is stopped, or when it is paused on a different
			// playlist. For example, a playlist paused on this same list stays paused, and one
			// that is playing is not interrupted.
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so autoplay fires when the service is stopped, or
				// when it is paused on some other playlist. A service paused on this same playlist
				// is left paused.
				resumingPlayback = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;

				if (resumingPlayback)
				{
					playTrack(autoPlayTrack);
				}
				// The index is consumed whether or not playback started.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				resumingPlayback = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;

				if (resumingPlayback)
				{
					playTrack(0);
				}
			}
			else return;
			// Reached after either autoplay branch; without any autoplay request the early return
			// leaves the flag alone.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// This named preferences file holds the shuffle and repeat modes; the scroll and track
		// state use the activity's own getPreferences file instead.
		return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
		// constant; OFF is the stored default.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			mode = null;
		// The playlist and service fallbacks apply only when no preferences object is available.
		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState()
	{
		if (layoutManager == null) return;

		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
		// is stored as 0.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1)
			position = 0;
		// The activity's private preferences hold the list position, the player state name and the
		// current track index.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this playlist, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPhoneIdle()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as true; otherwise the result is true for any phone
		// type except PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updatePlaybackUi()
	{
		// Looked up again on every call, so the bar found after onStop has cleared it is used.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isPlaylistPlaying())
		{
			seekBar.setEnabled(true);
			// Before the player is prepared, only the progress is reset; duration and position are
			// read once it is ready.
			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is refetched when the view was dropped, when no text is stored, or
				// when it still shows the no-track text.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getCurrentPosition();
				String positionText;
				if (position != -1)
				{
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);

				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				// Starts the one-second progress loop only while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
			else
				seekBar.setProgress(0);

			// Only user drags seek, and only while the service holds this playlist; programmatic
			// setProgress calls arrive with fromUser false.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		// Idle state when the service is missing or holds another playlist: seek bar disabled,
		// times zeroed, the no-track title shown and blinking stopped.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.action.SAVE", null, this, Audio223538_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223538_playlist.json");

		// Same static hand-off as expandPlaylist; the manager reads the playlist from there when
		// it handles SAVE.
		Audio223538_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkHandler != null)
			blinkHandler.start();
	}

	private void stopBlinking()
	{
		// Restores visibility, since a stopped blink may have left the time display invisible.
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reconciles the cache's per-item flags and states with files on disk and with the player's
	 * current track, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio223538 activity;

		/**
		 * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled sync never
		 * redraws the list.
		 */
		@Override
		protected final void onCancelled()
		{
			// Don't update when cancelled.
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// madeUpdate becomes true on any cache write, and decides whether onPostExecute
			// redraws.
			boolean madeUpdate = false;
			// Read once, so onStop replacing or clearing the fields does not affect this pass.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if (playlist != null && cache != null)
			{
				// Bring the cache item states in line with the play list and the player.
				boolean wifiOnly = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// With another playlist in the service, current-item matching uses
					// AudioItem.empty(), and isSamePlaylist separately rules out the current-item
					// branch.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (cache.hasItem(url))
						{
							CacheItem cacheItem = cache.getItem(url);

							// A downloaded flag is cleared unless wifiOnly is true and the file
							// exists. A DOWNLOADED state without the flag is fixed the other way:
							// the flag is set if the file exists, otherwise the state resets to
							// NONE.
							if (cacheItem.downloaded)
							{
								if (!(wifiOnly && activity.hasCachedFile(cacheItem.fileName)))
								{
									cache.setItemFlag(url, false);
									madeUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Set the flag if the file is present, otherwise reset the state
								// to NONE.
								if (wifiOnly && activity.hasCachedFile(cacheItem.fileName))
									cache.setItemFlag(url, true);
								else
									cache.setItemStatus(url, CacheItem.CacheState.NONE);
								madeUpdate = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued items are downloaded only when isDownloadAllowed is true and
							// the item is downloadable and not a live stream.
							if (autoDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									cache.downloadFile(item.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isSamePlaylist || !isCurrentItem))
							{
								// A PLAYING or STREAMING mark on anything but the service's
								// current item of this playlist becomes STOPPED.
								cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
								madeUpdate = true;
							}
						}

						// Special support for currently playing/paused item.
						if (isSamePlaylist && isCurrentItem)
						{
							CacheItem.CacheState state;
							// The current item gets STREAMING or PLAYING while it plays and PAUSED
							// while it is paused; any other player state leaves its cache status
							// untouched.
							if (audioService.isPlaying())
							{
								state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								// Skips the status write for the current item when it is neither
								// playing nor paused.
								if (!audioService.isPaused()) continue;
								state = CacheItem.CacheState.PAUSED;
							}
							cache.setItemStatus(url, state);
							madeUpdate = true;
						}
					}
				}
				else // Without audio service playlist state
				{
					// Without the player, only the downloaded flag and the DOWNLOADED state are
					// reconciled; no playback states change.
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						if (cache.hasItem(url))
						{
							CacheItem cacheItem = cache.getItem(url);

							if (cacheItem.downloaded)
							{
								// A downloaded item whose file still exists needs no change, and
								// continuing skips the update count.
								if (wifiOnly && activity.hasCachedFile(cacheItem.fileName)) continue;

								cache.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

								if (wifiOnly && activity.hasCachedFile(cacheItem.fileName)) {
									cache.setItemFlag(url, true);
								} else {
									cache.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							madeUpdate = true;
						}
					}
				}
			}
			// Returned as an Object because the task uses raw AsyncTask types.
			return new Boolean(madeUpdate);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean wasMadeUpdate = (Boolean)result;
			// Redraws only when not cancelled, something changed and the list still exists.
			if (!isCancelled() && wasMadeUpdate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only pay attention to the playlist managed by this
			// activity.
			if (!isPlaylistPlaying()) return;

			// The state extra is parsed with valueOf, which throws if the name matches no
			// PlayerState constant.
			if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
				String itemState = intent
						.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
				intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and the new title with zeroed progress, so the
				// controls react before audio starts.
				AudioService.PlayerState state = AudioService.PlayerState
						.valueOf(itemState);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped blanks the title unless it already shows the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and starts the time display blinking;
						// Playing runs a full refresh and stops the blinking.
						updatePlayPauseButtons(false);
						// Blink the time display while paused
						startBlinking();
						break;
					default:
						break;
				}
				// Update play indicator
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev679836.app703262.extra.SEEK_POSITION",
							0);
					// The position extra defaults to 0 when absent.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track message; while the player is stopped, other text
				// is blanked unless the title already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line, replacing the now-playing text.
				String errorMessage = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{

				// Worked out before the playlist field is replaced: true when the service has no
				// playlist or holds the old one.
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Save current play mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes from preferences override whatever the loaded file carried, so the
				// user's latest choice wins.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio223538_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list replaces the activity's, then its state is handed to the
					// service, the list is rebound and the indicators are refreshed.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaylistState(playlist);
					refreshPlaylistView();

					updateModeIndicators();

					// The loaded list is written back through the manager straight away.
					savePlaylist();

					// Only a service that had this playlist, or none, is switched to the new
					// instance.
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					// If the sound is paused, start blinking the time display
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed or stale load falls back to expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Save current play mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio223538_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					transferPlaylistState(playlist);
					refreshPlaylistView();

					updateModeIndicators();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The indicator is hidden even when the manager provided no playlist.
				hideRefreshIndicator();
			}
			else if ("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev679836.app703262.Audio223538.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for names that are not
					// PlaylistStatus constants.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error hides the refresh indicator; save and load
							// errors do nothing here.
							hideRefreshIndicator();
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
