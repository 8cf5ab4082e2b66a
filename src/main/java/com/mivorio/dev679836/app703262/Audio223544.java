package com.mivorio.dev679836.app703262;

import android.app.Dialog;
import android.content.Intent;

/**
 * A track-info screen (TrackInfoScreen). Its helpers, Audio223544DownloadListener,
 * Audio223544TrackInfoCallback, Audio223544ShowTrackInfoTask and Audio223544TrackInfoFailure, set
 * the fields below, which dialog 2 shows.
 */
public class Audio223544 extends TrackInfoScreen
{
	/** The live-stream URL whose status page last failed; it is not asked for again. */
	String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	@Override
	Intent loadIntent(String fileName)
	{
		return Audio223544_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerBusy()
	{
		return Audio223544_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio223544_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio223544_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] trackArrays()
	{
		return new int[] { R.array.Audio223544_track_files, R.array.Audio223544_track_titles, R.array.Audio223544_track_descriptions, R.array.Audio223544_track_types };
	}

	@Override
	void trackInfoClosed()
	{
		showingTrackInfo = false;
	}

	@Override
	Downloader.DownloadListener statusListener(AudioItem item)
	{
		return new Audio223544DownloadListener(this, item);
	}

	@Override
	TrackInfoListener tagsListener(AudioItem item)
	{
		return new Audio223544TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemRunnable(AudioItem item)
	{
		return new Audio223544ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable errorRunnable()
	{
		return new Audio223544TrackInfoFailure(this);
	}

	@Override
	String lastFailedUrl()
	{
		return lastBadHtml;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo)
		{
			showTitle(trackInfoTitle);
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		}
	}

	/** The live stream's status (or, for TrackInfo2.empty(), the title alone) in dialog 2. */
	@Override
	@SuppressWarnings("deprecation")
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		currentTask = null;
		pendingItem = null;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				trackInfoTitle = streamTitle(item, info);
				trackInfoShoutcast = streamStatus(info);
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** The finished fetch and its item are dropped. */
	void clearTrackInfo()
	{
		currentTask = null;
		pendingItem = null;
	}

	/** New info opens at the top of the dialog. */
	void updateTrackInfoViews()
	{
		if (trackInfoView != null) trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	/** The progress of the fetch, dialog 3, is stopped. */
	@SuppressWarnings("deprecation")
	void stopRefreshProgress()
	{
		removeDialog(3);
	}
}
