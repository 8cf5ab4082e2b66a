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
import android.view.Menu;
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
 * What the track-info screens (Audio223541, 223544, 223745, 223753, 223758, 223763, 223778,
 * 223783) share: their tracks, loaded through the screen's playlist manager (AudioNNN_PlaylistManager),
 * in a list whose row context menu offers track info. Dialog 3 shows progress while the screen's
 * helpers fetch the info (the screen's onPrepareDialog creates them); dialog 2 shows the fields
 * they set, which the screen holds under its helpers' names and fills in.
 */
abstract class TrackInfoScreen extends MivorioActivity
{
	private static final String EXTRA = "com.mivorio.dev679836.app703262.PlaylistManager.extra.";

	Playlist playlist;
	AudioItem pendingItem;
	MetadataTask currentTask;
	View trackInfoView;
	final Handler handler = new Handler();
	private ListView listView;
	/** The manager's actions and broadcasts: com.mivorio.dev679836.app703262.AudioNNN.PlaylistManager. */
	private final String prefix = getClass().getName() + ".PlaylistManager.";
	private final String fileName = getClass().getSimpleName() + "_playlist.json";

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				Playlist loaded = getManagerPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					showPlaylist();
					// A loaded list is saved back; an expanded one was saved by the manager.
					if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action))
						savePlaylist();
				}
			}
			else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				expandPlaylist();
			}
		}
	};

	/** The manager's intent that loads the playlist file. */
	abstract Intent loadIntent(String fileName);

	/** True while the manager loads or expands. */
	abstract boolean isManagerBusy();

	/** The manager's current playlist. */
	abstract Playlist getManagerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	/** The screen's track arrays: files, titles, descriptions and types. */
	abstract int[] trackArrays();

	/** Dialog 2 was closed: the screen's flag that it shows track info goes down. */
	abstract void trackInfoClosed();

	/** The screen's helpers: the live stream's status listener, ... */
	abstract Downloader.DownloadListener statusListener(AudioItem item);

	/** ... the tags listener of a file, ... */
	abstract TrackInfoListener tagsListener(AudioItem item);

	/** ... the item's own info, posted when an asset can't be opened, ... */
	abstract Runnable itemRunnable(AudioItem item);

	/** ... and the error, posted when no track is pending. */
	abstract Runnable errorRunnable();

	/** The live-stream URL whose status page last failed (kept by the status listener). */
	abstract String lastFailedUrl();

	/** Shows a live stream's status (TrackInfo2.empty() for none) in dialog 2. */
	abstract void showTrackInfo(AudioItem item, TrackInfo2 info);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listView = (ListView)findViewById(android.R.id.list);
		registerForContextMenu(listView);

		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

		if (!isManagerBusy())
			startService(loadIntent(fileName));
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
		String name = getClass().getSimpleName();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = name + "/playlist_703262_679836_" + name.substring("Audio".length());
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.id = getClass().getName();
		setManagerPlaylist(expander.build());

		int[] arrays = trackArrays();
		Intent intent = new Intent(prefix + "action.EXPAND").setClassName(this, getClass().getName() + "_PlaylistManager");
		intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
		intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void savePlaylist()
	{
		setManagerPlaylist(playlist);
		Intent intent = new Intent(prefix + "action.SAVE").setClassName(this, getClass().getName() + "_PlaylistManager");
		intent.putExtra(EXTRA + "FILENAME", fileName);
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
		menu.add(6, ((AdapterView.AdapterContextMenuInfo)menuInfo).position, Menu.NONE, R.string.audio_context_menu_track_info);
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
								trackInfoClosed();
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

	/** Preparing dialog 3 starts the fetch of the pending track's info through the screen's helpers. */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id != 3) return;
		AudioItem item = pendingItem;
		if (item == null)
		{
			handler.post(errorRunnable());
		}
		else if (item.type.isLiveStream())
		{
			// A stream whose status page last failed is not asked again.
			if (item.uri != null && !item.uri.equals(lastFailedUrl()))
			{
				currentTask = new Downloader(statusListener(item));
				currentTask.execute(item.uri);
			}
			else
			{
				showTrackInfo(item, TrackInfo2.empty());
			}
		}
		else if (item.isAsset())
		{
			currentTask = new AssetMetadataTask(tagsListener(item));
			try
			{
				String folder = playlist.folder;
				currentTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
			}
			catch (IOException e)
			{
				currentTask = null;
				pendingItem = null;
				handler.post(itemRunnable(item));
			}
		}
		else
		{
			currentTask = new UrlMetadataTask(tagsListener(item));
			currentTask.execute(item.uri);
		}
	}

	/** Dialog 2's title: the given one, or "no title". */
	void showTitle(String title)
	{
		((TextView)trackInfoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
				? title : getString(R.string.track_has_no_title));
	}

	/** A field's heading, divider and text in dialog 2 show only when it has a value. */
	void showField(int heading, int line, int text, String value)
	{
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		((TextView)trackInfoView.findViewById(text)).setText(value);
		trackInfoView.findViewById(text).setVisibility(visibility);
	}

	/** The track's title, and the stream's current song below it when its status page names one. */
	String streamTitle(AudioItem item, TrackInfo2 info)
	{
		String separator = System.getProperty("line.separator");
		return info != null && info != TrackInfo2.empty() && info.getSongTitle().length() > 0
				? item.title + separator + separator + info.getSongTitle() : item.title;
	}

	/**
	 * The live stream's status, a line each: online or offline, listeners, peak, maximum, bitrate;
	 * blank without a status page (null or TrackInfo2.empty()).
	 */
	String streamStatus(TrackInfo2 info)
	{
		if (info == null || info == TrackInfo2.empty()) return "";
		String separator = System.getProperty("line.separator");
		return getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ separator + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ separator + getString(R.string.metadata_bitrate, info.bitrate);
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

	/** The screen's title string, which the manifest gives as its label. */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getTitle().toString();
	}
}
