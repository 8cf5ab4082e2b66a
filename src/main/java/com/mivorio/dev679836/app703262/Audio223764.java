/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded and queued files for the same tracks. onCreate
 * builds the playlist directly from resource arrays, or asks Audio223764_PlaylistManager to load
 * or expand it. onStart binds both services and registers three local broadcast receivers; onStop
 * saves, cancels the cache sync and undoes every binding and registration. Service broadcasts
 * drive the seek bar, time labels, play/pause buttons and title, and playlist manager broadcasts
 * swap in a loaded or expanded playlist and hand it to the service. Shuffle and repeat choices are
 * stored in private SharedPreferences and copied onto both the activity's and the service's
 * playlist objects.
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
 * Activity that lists and plays the tracks of an audio playlist
 */
public class Audio223764 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled;
	static {
		enabled = true;
	}
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent is
	 * reachable from this activity.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Label resource id, with -1 meaning not resolved yet; onCreate fills it once from AppLabels,
	 * and both share paths use it for the fallback "listening to" text.
	 */
	int appLabelRes = -1;
	/**
	 * Background colour from the toolbar swatch, stored only when the swatch supplies one other
	 * than -1 and painted onto the music controls bar.
	 */
	private int toolbarColor;
	// Handle permission requests
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track waiting on a permission. Together with permissionRequestCode (1
	 * ringtone, 2 notification, 3 alarm, -1 none) it carries one request across the write-settings
	 * screen or the runtime permission dialog, and every finishing or declining path resets both
	 * to -1.
	 */
	private int pendingItemId = -1;
	/**
	 * True between cacheConnection's connect and disconnect callbacks, and cleared by onStop when
	 * it unbinds.
	 */
	private boolean cacheBound;
	// Set while a bind to the cache service is requested, so onStop unbinds even before it connects.
	private boolean cacheBinding;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * One Toast is reused by showToast, so repeated shuffle or repeat taps change the text of the
	 * same toast instead of creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * The list shown in the RecyclerView; after onServiceConnected adopts the service's copy this
	 * can be the very object the service plays, which is why setShuffleMode checks order before
	 * shuffling a second time.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoadTask;
	/**
	 * Tint for the active controls and text; applyThemeColors overwrites it as soon as a theme or
	 * swatch colour is known.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while they are off; applyThemeColors derives it
	 * from accentColor.
	 */
	private int dimColor = -536870913;
	/**
	 * True only after playbackConnection has connected; audioService may still be null if the
	 * service reference was already cleared.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested so onStart does not bind twice and onStop unbinds even if
	 * the connection never arrived; onStop is the only place that clears it.
	 */
	private boolean serviceStarting = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * These four menu flags gate which context menu entries onCreateItemContextMenu adds and
	 * whether onContextItemSelected acts on them; the ringtone entry also requires telephony.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blinker tick, so the current time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time display while paused
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// The label takes the flag's current value and the flag is then inverted, so two
				// ticks give one full blink; stopBlinking forces the label back to visible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created on the thread that constructs the activity, so runnables posted from metadata
	 * callbacks in showTrackInfo and onPrepareDialog run there and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Background pass that brings the cache service's item states in line with the files on disk
	 * and with what the audio service is playing. It returns whether any state changed, and
	 * onPostExecute then redraws the list; activity must be assigned before execution.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection right before executeOnExecutor; doInBackground reads the
		 * activity's fields through it.
		 */
		Audio223764 activity;

		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled pass (onStop) or a pass that changed nothing leaves
		 * the list as it is.
		 */
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed.booleanValue() == true) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * With an audio service present it also corrects play, stream and pause states; without
		 * one it only checks that downloaded files still exist.
		 */
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Read once, so that onStop clearing the field does not affect this pass.
			AudioCacheService cacheService = activity.cacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && cacheService != null) {
				// When storage is unavailable every file check below fails, so each item flagged
				// as downloaded loses its flag; canQueue gates restarting queued downloads.
				boolean canDownload = NetworkState.isStorageAvailable();
				boolean canQueue = NetworkState.isDownloadAllowed();
				// Fix states in cache service if needed
				if (audioService != null) {
					// When the service plays another playlist a placeholder empty item is used;
					// isPlayingItem is only acted on together with isCurrentPlaylist, so its value
					// then has no effect.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						// Checked once per item so a cancel from onStop ends the loop early;
						// states already changed in this pass stay changed.
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							String playlistUri = playlistItem.uri;
							boolean isPlayingItem = playlistItem.matches(playingItem);
							// Check for stale download queued or downloaded items
							if (cacheService.hasItem(playlistUri)) {
								CacheItem cacheItem = cacheService.getItem(playlistUri);
								// Example: an item flagged downloaded whose file name is empty, or
								// whose file is gone, has its flag cleared and the pass reports a
								// change.
								if (cacheItem.downloaded) {
									boolean fileExists = (canDownload &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										cacheService.setItemFlag(playlistUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (canDownload &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										cacheService.setItemFlag(playlistUri, true);
									} else {
										cacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued item is downloaded again only while downloads are
								// allowed, and only if it is downloadable and not a live stream.
								if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
									// Restart download
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {	// No live streams
										cacheService.downloadFile(playlistItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any item that is not the
									// service's current item of this playlist is turned into
									// STOPPED.
									if (!isCurrentPlaylist || !isPlayingItem) {
										cacheService.setItemStatus(playlistUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Make sure playing items have the right status
							if (isCurrentPlaylist && isPlayingItem) {
								if (audioService.isPlaying()) {
									// Show playing state
									CacheItem.CacheState cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									cacheService.setItemStatus(playlistUri, cacheState);
									changed = true;
								} else if (audioService.isPaused()) {
									// Show paused state
									cacheService.setItemStatus(playlistUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Update existence of queued and downloaded files
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = (canDownload &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getFilePath(cacheItem.fileName)).exists());
									if (!fileExists) {
										cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (canDownload && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(cacheService.getFilePath(cacheItem.fileName)).exists());
									if (fileExists) {
										cacheService.setItemFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Handles playback broadcasts from the audio service; every action is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.STATE");
				intent.getIntExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
				// The extra must name a PlayerState constant; Enum.valueOf throws for a missing or
				// unknown name.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
				switch (newState) {
				case Stopped:
						// Stopped: the seek bar and time go back to 0:00, the play button shows,
						// blinking stops, and the title is blanked unless it already shows the "no
						// track" text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					break;
				case Preparing:
						// Preparing: the title comes from the service's now-playing text and the
						// pause button shows before audio actually starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					break;
				case Playing:
					// updateMediaControls re-reads duration and position and restarts
					// progressUpdater when the service is playing.
					updateMediaControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					break;
				}
				// Update any item state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar's maximum, which
				// updateMediaControls sets from getDuration.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev679836.app703262.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; non-empty text is blanked while the service is
				// stopped and the title is not already "no track", so a stopped player shows no
				// leftover title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev679836.app703262.broadcast.ERROR".equals(action)) {
				String errorMessageKey = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE");
				// The error extra is shown as the title exactly as received.
				if (errorMessageKey != null) {
					setTrackTitle(errorMessageKey);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to Audio223764_PlaylistManager results: a loaded or expanded playlist replaces the
	 * current one, a missing saved playlist triggers an expand, and an expand error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the same playlist as the one being replaced.
				boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences so the loaded playlist follows the user's
				// current choices, not the ones it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio223764_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the view refresh, so the current index it
					// may pick is already set when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded playlist back through the manager.
					savePlaylist();
					if (playingCurrent) {
						// Hand the loaded playlist to the service
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateMediaControls();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be read, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Same steps as the loaded case, except there is no save here (the expand request
				// already asks the manager to save) and the refresh spinner is hidden at the end.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio223764_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingCurrent) {
						// Hand the expanded playlist to the service
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only an expand error needs
				// the spinner hidden, and load or save errors change nothing.
				String statusString = intent.getStringExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
				}
				if (status != null) {
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Passes a newly loaded playlist to the audio service, keeping the selected track
	 * when the service is playing a matching playlist
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			// Three cases: no service playlist, so the loaded list is handed over directly; a
			// service playlist equal to the old one, so it is handed over with the service's
			// player state; or a different playlist, which is taken over only when it is the same
			// playlist, otherwise the method returns.
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				if (!playingPlaylist.isEqualTo(playlist)) {
					if (!playingPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Try to select a matching playlist item
					int index = playingPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							playingPlaylist.getItem(index), 
							audioService.getCurrentItem())) {
						// From the stream, if possible
						AudioItem selected = audioService.getCurrentItem();
						if (selected != null) {
							index = loadedPlaylist.indexOf(selected);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(selected.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded copy takes the service's state so rows show the right play or pause
				// mark.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * On connect the service either takes this activity's playlist (when it has none) or the
	 * activity adopts the service's copy of the same playlist; any pending auto-play then starts.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceReference.get() may give null; every use of audioService below checks for that
			// first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// serviceStarting is not cleared here; onStop clears both flags together when it
			// unbinds.
			serviceBound = true;
			updateMediaControls();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				// An empty service takes this activity's list, with retry count 0 and
				// auto-start off.
				if (playingPlaylist == null || playingPlaylist.size() == 0) {
					// Set up the playlist in the new service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(playingPlaylist)) {
					// Use the service's copy of the playlist
					playlist = playingPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playingPlaylist);
					}
				}
				// autoPlayTrack comes from the launching intent and is reset to -1 after one use,
				// so a later reconnect does not start the track again; pendingRefresh starts track
				// 0 instead.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators follow the stored preferences, whichever playlist object ended up in use.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Keeps the cache service instance and, once connected, starts one CacheSyncTask pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Both cache file calls finish before the sync task starts, so the task reads the item
			// states left by them.
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio223764_cache.dat");
			// With the cache files chosen, one pass brings the cache states in line with the files
			// and with playback; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio223764.this;
			cacheSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	/**
	 * The trackInfo fields hold the text shown in the track info dialog; onSaveInstanceState
	 * stores them and onCreate restores them so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch for this item is running or about to run; onPrepareDialog
	 * for the progress dialog reads it to start the fetch.
	 */
	AudioItem trackInfoItem;
	MetadataTask metadataTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; isNewBadHtml uses it to skip
	 * fetching that stream again. It is written from a runnable posted on the handler and read in
	 * onPrepareDialog.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isExpandable for this activity's arrays; decides whether the playlist is
	 * loaded through the manager in onCreate, reloaded in onRestart and saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist refresh starts track 0; onCreate clears
	 * it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The Refresh menu item whose action view is expanded as a progress indicator; null until the
	 * menu exists or when no refresh action is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether to show the refresh progress bar when the Refresh action is available
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the Refresh action is available
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Index requested by the launching intent's "AutoPlayTrack" extra, -1 when none; consumed by
	 * whichever of onServiceConnected or refreshPlaylistView gets to play it first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Maps a RingtoneManager type to its display name; any value other than ringtone, notification
	 * or alarm throws, and the callers pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int nameRes = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	/**
	 * which is 1 ringtone, 2 notification, 3 alarm. The pending request is stored first so the
	 * rationale dialog and onRequestPermissionsResult can find it. Three outcomes: a rationale
	 * dialog whose OK asks for the permission, a direct permission request, or, when already
	 * granted, starting the sound change at once.
	 */
	private void applySoundWithPermission(int which, int index) {
       	permissionRequestCode = which;
       	pendingItemId = index;
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		boolean hasPermission = (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is permissionRequestCode, which equals which,
								// so onRequestPermissionsResult's cases 1 to 3 pick the sound
								// type.
								ActivityCompat.requestPermissions(Audio223764.this,
										new String[]{permission},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingItemId = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// which doubles as the request code here too.
				ActivityCompat.requestPermissions(this, new String[]{permission}, which);
			}
		} else {
			// Permission has already been granted
			switch (which) {
			case 1:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
			case 2:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
			case 3:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
			}
			permissionRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * False when there is no service or no playlist; otherwise Playlist.isSamePlaylist alone
	 * decides whether the service is playing this playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the share text for one item. Example: title "Song", no artist, album "A", year "1999"
	 * gives "Song (A, 1999)", and a remote item appends a space and its uri. Without a title the
	 * uri is used alone, and with neither the listening_to string gets an empty argument.
	 */
	private String describeItem(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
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
				listeningTo = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream; a ringtone also needs telephony. When all hold, SetRingtoneService receives the
	 * item, its folder and the type; each failure shows a long toast instead.
	 */
	private void startSetRingtone(int index, int which) {
        boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		}
		if (mExternalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(which)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type is refused there.
						if (hasTelephony || which != RingtoneManager.TYPE_RINGTONE) {
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_TYPE", which);
							startService(setIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The activity's playlist index is set first and the item is read from the adapter; nothing is
	 * sent unless the adapter has an item at that index and the service is connected. The play
	 * action is sent with startService, and a bind is added only if the service is not bound yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes updateMediaControls take the title from the
			// service on its next run.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateMediaControls();
			}
		}
	}

	/**
	 * The argument goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 while the info
	 * dialog or a metadata fetch was active and 24 hours (86,400,000 ms) otherwise. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long handleAd) {
		Intent loadIntent = new Intent("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.action.LOAD", null, this, Audio223764_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223764" + "_playlist.json");
		loadIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.MAX_AGE_MILLISECS", handleAd);
		startService(loadIntent);
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared so a menu created later does not start the spinner again.
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop drops it. With no service, or another
	 * playlist playing, every control goes back to its idle state; otherwise the bar is enabled
	 * and, once the player is prepared, filled from the service's duration and position.
	 */
	private void updateMediaControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when it is unknown or shows "no track", so a
					// title set by a broadcast is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the position is unknown and is shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int mediaPlayerTotalTime = audioService.getDuration();
					setTotalTimeText(mediaPlayerTotalTime != -1 ? TimeFormatter.format(mediaPlayerTotalTime) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the once-a-second position updates; progressUpdater reposts
						// itself while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek; the setProgress calls from broadcasts and
						// progressUpdater arrive with fromUser false. The time label follows the
						// drag even when the service plays another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
	
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void stopBlinking() {
		// Only acts once the time view is known; the label is forced visible so blinking cannot
		// leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * TrackTitle is the currently playing track
	 */
	private TextView trackTitleView;
	private String statusText;

	private void setTrackTitle(String newStatusText) {
		// statusText is kept even when the view is missing, so onSaveInstanceState and the "no
		// track" comparisons still see the latest text.
		statusText = newStatusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newStatusText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Forced to false when the service plays another playlist, so this screen never shows a
		// pause button for someone else's playback.
		if (isPlaying && !isPlayingCurrentPlaylist()) {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of the two buttons is visible at a time.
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

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Share is shown as an action when there is room; Refresh stays only when
    	// needRefreshAction is set, and a spinner requested before the menu existed is started
    	// here.
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	            if (item != null) {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	                // Replace the default icon
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	// Refresh progress bar
    	if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		showRefreshProgress();
	    	}
    	} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are read back under the same names in onCreate, including the
		// "LastBad7Html" spelling.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is only captured while the info dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position and play state so refreshPlaylistView can scroll back later.
		savePlaybackState();
		retainingInstance = false;
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Named preference file holding the shuffle and repeat modes; the list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev679836.app703262.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The default "OFF" means a string is found whenever the preferences exist, so the
		// fallback through the playlist and the service runs only without preferences. A stored
		// name that is not a RepeatMode constant makes valueOf throw.
		SharedPreferences prefs = getAppPreferences();
		String repeatModeString = null;
		if (prefs != null) {
			repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		}
		Playlist.RepeatMode repeatMode = null;
		if (repeatModeString != null) {
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
		SharedPreferences prefs = getAppPreferences();
		String shuffleModeString = null;
		if (prefs != null) {
			shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		}
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleModeString != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The activity and the service may hold the same playlist object; the hasSameOrder check below
	 * keeps it from being shuffled twice. The choice is committed synchronously. A toast appears
	 * only for a non-empty info, so the menu paths stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The adapter is given the playlist again after shuffling so its rows are redrawn
				// in the new order.
				if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
		Playlist playingPlaylist;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		} else {
			playingPlaylist = null;
		}
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = shuffleMode;
			// Only shuffle the service playlist if it was not already shuffled above
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true)) {
				playingPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
		// The service is told through setRepeatMode while the activity's playlist field is set
		// directly; commit stores the choice synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (info != null && info.length() > 0) {
			showToast(info);
		}
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reads the position once a second while the service plays; it stops reposting as soon as the
	 * service is not playing, and a later Playing broadcast starts it again through
	 * updateMediaControls.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when no row is fully visible.
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					// Player state and current track are stored only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked: an expanded status triggers another expand, a
		// saved status a load accepting files up to 24 hours old, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio223764_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining state; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    public void onClick(View v) {
    	if (v != null) {
    		int id = v.getId();
    		if (id == R.id.play) {
    			// Play gives the service this playlist and asks it to play the playlist's current
    			// index, or 0 without a playlist.
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.retryCount = 0;
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
    				startService(intent);
    				getEventName();
    				getActivityTitleForAnalytics();
    			}
    		} else if (id == R.id.pause) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		} else if (id == R.id.stop) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		} else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the selection in the activity's playlist moves and the list is
                // redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // We're not playing the service. The next and prev controls should work.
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
    		} else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // We're not playing the service. The next and prev controls should work.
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
    		} else if (id == R.id.indicator_shuffle) {
    			// The shuffle button toggles between the two modes and toasts the new state.
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (id == R.id.indicator_repeat) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
    			// toasting each new mode.
    			switch (repeatMode) {
    			case ALL_TRACKS:
    				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;
    			case OFF:
    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    			}
    		}
    	}
    }

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled; the service binding itself was already ended in
		// onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 50 is the request code used by requestWriteSettingsPermission. If writing settings is
		// now allowed the pending request moves on to the storage permission step; otherwise it is
		// dropped.
		case 50:
			// Returned from the write settings screen
			if (canWriteSettings()) {
		    	if (permissionRequestCode != -1 && pendingItemId != -1) {
		    		applySoundWithPermission(permissionRequestCode, pendingItemId);
		    	}
			} else {
				permissionRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device
		// has none.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before Android M (API 23) there is no separate write-settings grant, so it is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 is the track info view, filled in by onPrepareDialog; OK or cancel clears
		// showingTrackInfo so it is not rebuilt after recreation.
		case 2:
			// Audio info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
			break;
		// Dialog 3 is shown while metadata is fetched; cancelling stops the fetch and removes the
		// dialog, so the next showDialog(3) creates and prepares it again and starts a new fetch.
		case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						removeDialog(3);	// Clean up the progress dialog
					}
				}
			});
            dialog = progressDialog;
			break;
	    default:
	        dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private boolean isNewBadHtml(String link) {
		// True for any non-null link other than the last live stream whose metadata came back
		// empty.
		return link != null && !link.equals(lastBadHtml);
	}

	/**
	 * May be called from a fetch callback; the task fields are cleared at once and the UI work is
	 * posted to the handler. The title gains the stream's song title when there is one, the
	 * Shoutcast section lists status, listeners and bitrate, and artist, album and year are always
	 * cleared before dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
	        handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");
						// Add metadata title to title if there is one
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								(item.title + newLine + newLine + info.getSongTitle()) :
								item.title;
						// Shoutcast info
						trackInfoShoutcast = getString(info.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + 
							newLine +
							getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners) + 
							newLine +
							getString(R.string.metadata_peak_listeners,
									info.peakListeners) + 
							newLine +
							getString(R.string.metadata_max_listeners,
									info.maxListeners) +
							newLine +
							getString(R.string.metadata_bitrate,
									info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream with no metadata is remembered, so the next info request for
					// it shows the empty info without fetching again.
					if (item.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
	        });
		}
	}

	/**
	 * Maps a mode to its submenu item id so onPrepareOptionsMenu can check the matching entry.
	 */
	private int getIdForMode(Playlist.RepeatMode mode) {
		int id = R.id.repeat_mode_off;
		switch (mode) {
		case OFF:
			id = R.id.repeat_mode_off;
			break;
		case ONE_TRACK:
			id = R.id.repeat_mode_single;
			break;
		case ALL_TRACKS:
			id = R.id.repeat_mode_all;
			break;
		}
		return id;
	}

	private int getIdForMode(Playlist.ShuffleMode mode) {
		int id = R.id.shuffle_mode_off;
		switch (mode) {
		case SEQUENTIAL:
			id = R.id.shuffle_mode_off;
			break;
		case SHUFFLE:
			id = R.id.shuffle_mode_on;
			break;
		}
		return id;
	}

	private void showToast(String info) {
		// Empty or null text shows nothing; the shuffle and repeat menu paths pass null for that
		// reason.
		if (info != null && info.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(info);
				toast.show();
			}
		}
	}

	private void showRefreshProgress() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Builds a playlist carrying this activity's path, modes and class-name id, with no tracks
	 * added here, and sets it as the manager's current playlist before sending EXPAND with the
	 * four resource arrays. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), 
				Audio223764_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// Same path string as the direct build in onCreate.
		playlistExpander.path = "Audio223764" + "/" + "playlist_" + "703262" + "_" + "679836" + "_" + "223764";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio223764_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223764_track_files);
		expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223764_track_titles);
		expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223764_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223764_track_types);
		expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223764" + "_playlist.json");
		// Asks the manager to save the expanded playlist itself, which is why the EXPANDED branch
		// of the receiver does not call savePlaylist.
		expandIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Show progress while expanding
		showRefreshProgress();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.action.SAVE", null,
				this, 
				Audio223764_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev679836.app703262.PlaylistManager.extra.FILENAME", "Audio223764" + "_playlist.json");
		Playlist master = playlist;
		// The manager takes the playlist from this static setter, not from the intent, so it must
		// be set before the service is started.
		Audio223764_PlaylistManager.setCurrentPlaylist(master);
		startService(saveIntent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223764);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row stored by savePlaybackState, or to the top when nothing is
			// stored.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist, so playback already running is never interrupted; autoPlayTrack is
				// consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending there is nothing to play and pendingRefresh is left as it
				// is.
				return;
			}
			pendingRefresh = false;
		}
	}

	private SeekBar seekBar;
	boolean showingTrackInfo;

	private void setCurrentTimeText(String currentTime) {
		// The lookup is repeated until the view is found, and a found view is cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void applyThemeColors(int color) {
		// -1 means no swatch colour: the accent becomes the toolbar theme's text colour, or keeps
		// its current value when that theme attribute is missing. dimColor is then derived from
		// the accent through the same theme.
		if (color == -1) {
			int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (darkThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, darkThemeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		dimColor = accentColor;
		int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (darkThemeId != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, darkThemeId), accentColor);
		}

		// Playback buttons and time and title texts take the accent; shuffle and repeat start
		// dimmed and are recoloured per mode by their update methods.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			// OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent,
			// and ALL_TRACKS the plain icon in the accent.
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = dimColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			// SHUFFLE keeps whatever drawable is set and only switches to the accent colour.
			switch (mode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	protected void onStart() {
		super.onStart();
		// The player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Connect to the music service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the music service; cacheConnection keeps its instance.
		if (!cacheBound && !cacheBinding) {
			// bindService returns false when the bind could not be made, so the next onStart tries
			// again and onStop does not unbind a connection that never registered.
			cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers go through the LocalBroadcastManager created in onCreate, so they only see
		// broadcasts sent within this app's process.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev679836.app703262.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev679836.app703262.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev679836.app703262.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.mivorio.dev679836.app703262.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
			}
		}
		// Playlist loading receiver
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev679836.app703262.Audio223764.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Shows the idle controls until playbackConnection connects and fills them in.
		updateMediaControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels the
	 * cache sync and unbinds. The cached views are cleared so they are looked up again after a restart.
	 */
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// The playlist is not saved while the manager is already saving or expanding it.
			if (!Audio223764_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			// cancel(true) makes the per-item isCancelled check end the pass, and a cancelled
			// AsyncTask never calls onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			// Unbinds whenever a bind was requested, even before the connection arrived.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			// Dropped here; a running CacheSyncTask already copied its own reference when it
			// started.
			cacheService = null;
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
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, Shoutcast, description) shows its heading, divider
		// and text only when its value is non-empty, and hides all three otherwise.
		if (id == 2) { // Audio info
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Title
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// Artist
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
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
					// Album
					headingView = trackInfoView .findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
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
					// Year
					headingView = trackInfoView .findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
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
					// Shoutcast metadata
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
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
					// Description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog has laid out its
								// content.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {	// Getting metadata
			// Starts the metadata fetch for trackInfoItem: live streams use Downloader unless they
			// are the stored empty-result uri, assets use AssetMetadataTask, and anything else
			// uses UrlMetadataTask. Every path ends in showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Shoutcast
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataListener callback = new MetadataListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						};
						Downloader downloader = new Downloader(callback);
						metadataTask = downloader;
						downloader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					trackInfoItem = item;
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
						metadataTask = assetMetadataTask;
						try {
							String trackNumber = item.uri;
							String audioFolder = playlist.folder;
							// Re-construct the path
							String path = trackNumber;
							// Example: folder "music" and uri "t1.mp3" give "music/t1.mp3"; a null
							// or empty folder leaves the uri alone.
							if (audioFolder != null && "".equals(audioFolder) == false) {
								path = audioFolder + "/" + trackNumber;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
					        assetMetadataTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
					        if (handler != null) {
					            handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						UrlMetadataTask urlMetadataTask = new UrlMetadataTask(callback);
						metadataTask = urlMetadataTask;
				        urlMetadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
		        // No item to fetch, so the progress dialog is removed in a posted runnable that
		        // runs after this prepare call returns.
		        if (handler != null) {
		            handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
		        }
			}
		}
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local value shadows the field and is also set true when a metadata fetch was in
		// progress; it is used below to pick the playlist's maximum age.
		boolean showingTrackInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Audio223764_activity_title);
    	ViewStub v = (ViewStub) findViewById(R.id.music_controls);
    	if (v != null) {
    		v.setLayoutResource(R.layout.music_controls);
    		// NO_ID keeps the inflated layout's own root id instead of replacing it.
    		v.setInflatedId(View.NO_ID);
    		if (v.inflate() == null) {
    			v.setVisibility(View.GONE);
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

		// The RecyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppLabels.getLabelId(this);
		}

		// Restores what onSaveInstanceState wrote; a saved statusText is shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// View state
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// If the manager is not already busy, an expandable playlist is loaded through it (max age
		// 0 while the info dialog or a fetch was active, otherwise 24 hours), and any other
		// playlist is built right here from the four resource arrays and shown.
		if (!Audio223764_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio223764_track_types,
    				R.array.Audio223764_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			long maxAge = 0;
    			if (!this.showingTrackInfo && !showingTrackInfo) {
    				maxAge = 24 * 60 * 60 * 1000;
    			}
    			loadPlaylist(maxAge);
    		} else {
	    		Playlist.PlaylistExpander shuffleBuilder = new Playlist.PlaylistExpander(this);
	    		shuffleBuilder.path = "Audio223764" + "/" + "playlist_" + "703262" + "_" + "679836" + "_" + "223764";
	    		Playlist.PlaylistExpander trackBuilder = shuffleBuilder.addTracks(this, R.array.Audio223764_track_files,
	    				R.array.Audio223764_track_titles,
	    				R.array.Audio223764_track_descriptions,
	    				R.array.Audio223764_track_types);
	    		trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
	    		trackBuilder.shuffleMode = getShuffleMode();
	    		trackBuilder.repeatMode = getRepeatMode();
	    		trackBuilder.id = getClass().getName();
	    		playlist = trackBuilder.build();
	    		refreshPlaylistView();
    		}
        } else {
    		// The manager is already loading or expanding, so its broadcast will deliver the
    		// playlist; the flags are only recomputed on a fresh start, and the spinner shows if
    		// an expand is running.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223764_track_types,
    					R.array.Audio223764_track_files);
    			needRefreshAction = playlistExpandable;
    		}
        	if (Audio223764_PlaylistManager.isExpanding(this)) {
    			// Already expanding
        		showRefreshProgress();
        	}
        }

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-based colours are used until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int mode = getIdForMode(getShuffleMode());
				MenuItem item = subMenu.findItem(mode);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int mode = getIdForMode(getRepeatMode());
				MenuItem item = subMenu.findItem(mode);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// The list position is saved first so the refreshed playlist can scroll back to it.
		if (id == R.id.refresh) {
			// Save current playlist play state
			savePlaybackState();
            handled = true;
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat entries are only applied when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
			}
		} else if (id == R.id.share) {
			// Determine the item currently playing
			String description = "";
			// Share text comes from the service's now-playing text when the player is prepared,
			// with the uri appended for remote items; otherwise from the current playlist item;
			// and as a last resort from the app label.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && 
						!nowPlaying.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = this.describeItem(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, 
						AppLabels.getLabel(this, appLabelRes));
			}
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(i);
            handled = true;
		} else if (id == R.id.goto_current_track) {
           	Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
           	handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
            handled = true;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The item id is the playlist index (onCreateItemContextMenu adds each entry with the
	    // index as its id) and the group id selects the action; -1 goes straight to super.
	    int itemId = item.getItemId();
	    if (itemId == -1) { 
	        return super.onContextItemSelected(item);
	    }
	    boolean handled = false;
		switch (item.getGroupId()) {
		case 6:	// Info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			handled = true;
			break;
		// Setting a sound first needs write-settings permission, which may send the user to the
		// system screen, and then the storage permission step in applySoundWithPermission.
		case 1:	// Set as ringtone
			if (ringtoneMenuEnabled) {
	            if (canWriteSettings()) {
	    			applySoundWithPermission(1, itemId);
	            } else {
	            	requestWriteSettingsPermission(1, itemId);
	            }
	        }
			handled = true;
			break;
		case 2:	// Set as notification
			if (notificationMenuEnabled) {
	            if (canWriteSettings()) {
	    			applySoundWithPermission(2, itemId);
	            } else {
	            	requestWriteSettingsPermission(2, itemId);
	            }
			}
			handled = true;
			break;
		case 3:	// Set as alarm
			if (alarmMenuEnabled) {
	            if (canWriteSettings()) {
	    			applySoundWithPermission(3, itemId);
	            } else {
	            	requestWriteSettingsPermission(3, itemId);
	            }
	        }
			handled = true;
			break;
		case 4:	// Share context menu item
			if (shareMenuEnabled) {
                Intent i = null;
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(itemId);
		    		if (audioItem != null) {
		    			String description = describeItem(audioItem);
		    			if (description.length() == 0) {
		    				description = getString(R.string.listening_to, 
		    						AppLabels.getLabel(this, appLabelRes));
		    			}
		    			i = new Intent(Intent.ACTION_SEND);
		    			i.setType("text/plain");
		    			i.putExtra(Intent.EXTRA_TEXT, description);
		    		} else {
                		Toast.makeText(this, R.string.error_could_not_get_selected_item,
    							Toast.LENGTH_LONG).show();
		    		}
		    	} else {
            		Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
		    	}
                if (i != null) {
                    startActivity(i);
                }
	        }
			handled = true;
			break;
		// Builds a PLAY intent for AudioService with the index, playlist id, manager prefix, title
		// and a PendingIntent that can reload the playlist, then passes it wrapped in a
		// PendingIntent to a download with auto-play. Each PendingIntent gets a fresh IdGenerator
		// request code so separate requests are not merged by the system.
		case 11:	// Download and play track
			if (playlist != null) {
	    		AudioItem audioItem = playlist.getItem(itemId);
	    		if (audioItem != null && audioItem.isDownloadable()) {
					if (!audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
		             	Intent playIntent = new Intent("com.mivorio.dev679836.app703262.audio.action.PLAY", null,
		        				this, AudioService.class);
		             	playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_MANAGER_PREFIX", Audio223764_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev679836.app703262.extra.TITLE", trackTitle);
						}
						// Playlist loading if needed
						Intent managerIntent = Audio223764_PlaylistManager.createLoadIntent(this, "Audio223764" + "_playlist.json");
						playIntent.putExtra("com.mivorio.dev679836.app703262.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
	                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	                    if (pendingIntent != null) {
			        		// The bound cache service is called directly; without it the same
			        		// download is sent as a DOWNLOAD intent to the cache service.
			        		if (cacheService != null) {
			        			cacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
			        		} else {
		    	            	// Use intent service
		                        Intent cacheIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null,
		            					getApplicationContext(), AudioCacheService.class);
		                        cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
		                        cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", true);
		                        cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY_INTENT", pendingIntent);
		                        startService(cacheIntent);
			        		}
			        		getEventName();
			        		getActivityTitleForAnalytics();
	                    } else {
	                		Toast.makeText(this, R.string.error_unable_to_start_audio_service,
	    							Toast.LENGTH_LONG).show();
	                    }
					}
	    		}
	    	}
			handled = true;
			break;
		// Plain download without auto-play, using the bound cache service or a DOWNLOAD intent.
		case 12:	// Download track
			if (playlist != null) {
	    		AudioItem audioItem = playlist.getItem(itemId);
	    		if (audioItem != null && audioItem.isDownloadable()) {
					if (!audioItem.type.isLiveStream()) {
			    		if (cacheService != null) {
			    			cacheService.downloadFile(audioItem.uri);
			    		} else {
			            	// Use intent service
		                    Intent cacheIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DOWNLOAD", null,
		        					getApplicationContext(), AudioCacheService.class);
		                    cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
		                    cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.AUTOPLAY", false);
		                    startService(cacheIntent);
			    		}
					}
	    		}
	    	}
			handled = true;
			break;
		case 13:
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
	    		AudioItem audioItem = playlist.getItem(itemId);
	    		if (audioItem != null) {
	    			cacheService.cancelDownload(audioItem.uri);
	    		}
	    	}
			handled = true;
			break;
		case 14:	// Play track
		case 15:
			playTrackAt(itemId);
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop are only sent when the chosen row is the current item of the playlist the
		// service is playing.
		case 16:	// Pause now
			if (audioService != null) {
				if (playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			handled = true;
			break;
		case 17:	// Stop now
			if (audioService != null) {
				if (playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			handled = true;
			break;
		case 18:	// Reset position
			// For the current track the player seeks to 0 and the stored progress is reset; for
			// any other track only the stored progress is reset, which needs the cache service.
			// The list is redrawn when either happened.
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean samePosition = samePlaylist && playlist.isCurrentIndex(itemId);
				boolean changed = false;
				if (samePosition) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUrl(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
			break;
		case 19:	// Delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
		    		// Deletes the cached file through the bound cache service, or through a DELETE
		    		// intent when it is not bound.
		    		if (cacheService != null) {
		    			cacheService.deleteCachedFile(audioItem.uri);
		    		} else {
		            	// Use intent service
	                    Intent cacheIntent = new Intent("com.mivorio.dev679836.app703262.AudioCache.action.DELETE", null,
	        					getApplicationContext(), AudioCacheService.class);
	                    cacheIntent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", audioItem.uri);
	                    startService(cacheIntent);
		    		}
				}
			}
			handled = true;
			break;
		}
		if (!handled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the pending request, then asks for confirmation; OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles, and any other
	 * choice drops the request.
	 */
	private void requestWriteSettingsPermission(final int which, final int index) {
		permissionRequestCode = which;
		pendingItemId = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev679836.app703262"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingItemId = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * The same listener receives both buttons and tells them apart by the button code.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
    	// Each entry is added with the row index as its item id and the action as its group id (6
    	// info, 1 ringtone, 2 notification, 3 alarm, 4 share); the ringtone entry is left out on
    	// devices without telephony.
    	if (playlist != null && playlist.isValidIndex(index)) {
      	    AudioItem item = playlist.getItem(index);
    		if (item != null) {
        		// Track info
        		String title = item.title;
        		menu.setHeaderTitle(title);
        		menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
     		} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
       		if (ringtoneMenuEnabled && hasTelephony()) {
     			// Set as ringtone
       			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        	}
           	if (notificationMenuEnabled) {
       			// Set as notification sound
       			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
           	}
       		if (alarmMenuEnabled) {
       			// Set as alarm sound
       			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
       		}
           	if (shareMenuEnabled) {
	        	// Share
	  			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
	    }
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223764_activity_title);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		boolean permissionKnown = true;
		// Codes 1 to 3 come from applySoundWithPermission and use the stored pendingItemId; other
		// codes go to super. The pending request is cleared in every case, granted or not.
		switch (requestCode) {
		case 1:
	        if (grantResults.length > 0
	       			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case 2:
	        if (grantResults.length > 0
	       			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case 3:
	        if (grantResults.length > 0
	       			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
			permissionKnown = false;
			break;
		}
		if (!permissionKnown) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// All done with permission
		permissionRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means the swatch has no background colour, so the controls keep theirs; an accent of
		// -1 makes applyThemeColors fall back to the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
}
