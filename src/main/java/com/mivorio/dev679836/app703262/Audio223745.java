package com.mivorio.dev679836.app703262;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen's tracks, loaded through its playlist manager. A row's context menu offers track
 * info: dialog 3 shows progress while the helpers (Audio223745$16 to $19) fetch it, dialog 2
 * shows it.
 */
public class Audio223745 extends MivorioActivity
{
	private static final String PREFIX = "com.mivorio.dev679836.app703262.Audio223745.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev679836.app703262.PlaylistManager.extra.";

	Playlist playlist;
	AudioItem pendingItem;
	MetadataTask currentTask;
	/** The live-stream URL whose status page last failed; it is not asked for again. */
	String trackInfoPath;
	String nowPlayingItemName;
	String nowPlayingTitle;
	String nowPlayingArtist;
	String nowPlayingAlbum;
	String nowPlayingComment;
	String nowPlayingDescription;
	boolean controlsVisible;
	private View trackInfoView;
	private ListView listView;
	private final Handler handler = new Handler();

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((PREFIX + "broadcast.PLAYLIST_LOADED").equals(action) || (PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				Playlist loaded = Audio223745_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					showPlaylist();
					// A loaded list is saved back; an expanded one was saved by the manager.
					if ((PREFIX + "broadcast.PLAYLIST_LOADED").equals(action))
						savePlaylist();
				}
			}
			else if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				expandPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listView = (ListView)findViewById(android.R.id.list);
		registerForContextMenu(listView);

		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

		if (!Audio223745_PlaylistManager.isLoadingOrExpanding(this))
			startService(Audio223745_PlaylistManager.createLoadIntent(this, "Audio223745_playlist.json"));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		super.onDestroy();
	}

	private void expandPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio223745/playlist_703262_679836_223745";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.id = getClass().getName();
		Audio223745_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent intent = new Intent(PREFIX + "action.EXPAND", null, this, Audio223745_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio223745_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio223745_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio223745_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio223745_track_types);
		intent.putExtra(EXTRA + "FILENAME", "Audio223745_playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void savePlaylist()
	{
		Audio223745_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(PREFIX + "action.SAVE", null, this, Audio223745_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", "Audio223745_playlist.json");
		startService(intent);
	}

	/** Each row shows the track's title and description. */
	private void showPlaylist()
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < playlist.size(); i++)
		{
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", playlist.getItem(i).title);
			row.put("description", playlist.getItem(i).description);
			rows.add(row);
		}
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The playlist index is the item id; group 6 is track info, as on the other screens.
		menu.add(6, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() != 6 || playlist == null) return super.onContextItemSelected(item);
		pendingItem = playlist.getItem(item.getItemId());
		// Preparing dialog 3 starts the fetch for pendingItem.
		showDialog(3);
		return true;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								controlsVisible = false;
							}
						})
						.create();
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2 && controlsVisible)
		{
			updateNowPlayingWidget();
		}
		else if (id == 3)
		{
			AudioItem item = pendingItem;
			if (item == null)
			{
				handler.post(new Audio223745$19(this));
			}
			else if (item.type.isLiveStream())
			{
				// A stream whose status page last failed is not asked again.
				if (item.uri != null && !item.uri.equals(trackInfoPath))
				{
					currentTask = new Downloader(new Audio223745$16(this, item));
					currentTask.execute(item.uri);
				}
				else
				{
					access$3300(this, item, TrackInfo2.empty());
				}
			}
			else if (item.isAsset())
			{
				currentTask = new AssetMetadataTask(new Audio223745$17(this, item));
				try
				{
					String folder = playlist.folder;
					currentTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
				}
				catch (IOException e)
				{
					currentTask = null;
					pendingItem = null;
					handler.post(new Audio223745$18(this, item));
				}
			}
			else
			{
				currentTask = new UrlMetadataTask(new Audio223745$17(this, item));
				currentTask.execute(item.uri);
			}
		}
	}

	/** A field's heading, divider and text show only when it has a value. */
	private void showField(int heading, int line, int text, String value)
	{
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		((TextView)trackInfoView.findViewById(text)).setText(value);
		trackInfoView.findViewById(text).setVisibility(visibility);
	}

	/**
	 * The screen's showTrackInfo: the live stream's status (or, for TrackInfo2.empty(), the title
	 * alone) in dialog 2, the status in the comment.
	 */
	@SuppressWarnings("deprecation")
	static void access$3300(final Audio223745 owner, final AudioItem item, final TrackInfo2 info)
	{
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				owner.removeDialog(3);
				String separator = System.getProperty("line.separator");
				owner.nowPlayingItemName = item.title;
				owner.nowPlayingComment = "";
				if (info != null && info != TrackInfo2.empty())
				{
					if (info.getSongTitle().length() > 0)
						owner.nowPlayingItemName = item.title + separator + separator + info.getSongTitle();
					owner.nowPlayingComment = owner.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ separator + owner.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ separator + owner.getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ separator + owner.getString(R.string.metadata_max_listeners, info.maxListeners)
							+ separator + owner.getString(R.string.metadata_bitrate, info.bitrate);
				}
				owner.nowPlayingTitle = "";
				owner.nowPlayingArtist = "";
				owner.nowPlayingAlbum = "";
				owner.nowPlayingDescription = item.description;
				owner.updateNowPlayingDescription();
				owner.controlsVisible = true;
				owner.showDialog(2);
			}
		});
	}

	/** The progress dialog, 3, goes with its finished fetch and item. */
	@SuppressWarnings("deprecation")
	void dismissProgressDialog()
	{
		currentTask = null;
		pendingItem = null;
		removeDialog(3);
	}

	/**
	 * Dialog 2 shows the fields: the track's name as its title (the tags' title has no row), the
	 * comment as the stream status; there is no year.
	 */
	void updateNowPlayingWidget()
	{
		if (trackInfoView == null) return;
		((TextView)trackInfoView.findViewById(R.id.title_text)).setText(nowPlayingItemName != null && nowPlayingItemName.length() > 0
				? nowPlayingItemName : getString(R.string.track_has_no_title));
		showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, nowPlayingArtist);
		showField(R.id.album_heading, R.id.album_line, R.id.album_text, nowPlayingAlbum);
		showField(R.id.year_heading, R.id.year_line, R.id.year_text, null);
		showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, nowPlayingComment);
		showField(R.id.description_heading, R.id.description_line, R.id.description_text, nowPlayingDescription);
	}

	/** New info, down to its description, opens at the top of the dialog. */
	void updateNowPlayingDescription()
	{
		if (trackInfoView != null) trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_track_list);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio223745_activity_title);
	}
}
