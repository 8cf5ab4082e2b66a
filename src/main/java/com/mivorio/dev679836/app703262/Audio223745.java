package com.mivorio.dev679836.app703262;

import android.app.Dialog;
import android.content.Intent;

/**
 * A track-info screen (TrackInfoScreen). Its helpers, Audio223745DownloadListener,
 * Audio223745TrackInfoCallback, Audio223745ShowTrackInfoTask and Audio223745TrackInfoFailure, set
 * the fields below, which dialog 2 shows.
 */
public class Audio223745 extends TrackInfoScreen
{
	/** The live-stream URL whose status page last failed; it is not asked for again. */
	String trackInfoPath;
	String nowPlayingItemName;
	String nowPlayingTitle;
	String nowPlayingArtist;
	String nowPlayingAlbum;
	String nowPlayingComment;
	String nowPlayingDescription;
	boolean controlsVisible;

	@Override
	Intent loadIntent(String fileName)
	{
		return Audio223745_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerBusy()
	{
		return Audio223745_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio223745_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio223745_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] trackArrays()
	{
		return new int[] { R.array.Audio223745_track_files, R.array.Audio223745_track_titles, R.array.Audio223745_track_descriptions, R.array.Audio223745_track_types };
	}

	@Override
	void trackInfoClosed()
	{
		controlsVisible = false;
	}

	@Override
	Downloader.DownloadListener statusListener(AudioItem item)
	{
		return new Audio223745DownloadListener(this, item);
	}

	@Override
	TrackInfoListener tagsListener(AudioItem item)
	{
		return new Audio223745TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemRunnable(AudioItem item)
	{
		return new Audio223745ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable errorRunnable()
	{
		return new Audio223745TrackInfoFailure(this);
	}

	@Override
	String lastFailedUrl()
	{
		return trackInfoPath;
	}

	@Override
	void showTrackInfo(AudioItem item, TrackInfo2 info)
	{
		handleDownloadedTrackInfo(this, item, info);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2 && controlsVisible)
		{
			updateNowPlayingWidget();
		}
	}

	/**
	 * The screen's showTrackInfo: the live stream's status (or, for TrackInfo2.empty(), the title
	 * alone) in dialog 2, the status in the comment.
	 */
	@SuppressWarnings("deprecation")
	static void handleDownloadedTrackInfo(final Audio223745 owner, final AudioItem item, final TrackInfo2 info)
	{
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				owner.removeDialog(3);
				owner.nowPlayingItemName = owner.streamTitle(item, info);
				owner.nowPlayingComment = owner.streamStatus(info);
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
		showTitle(nowPlayingItemName);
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
}
