package com.mivorio.dev679836.app703262;

import android.app.Dialog;
import android.content.Intent;

/**
 * A track-info screen (TrackInfoScreen). Its helpers, Audio223778DownloadListener,
 * TrackInfoLoadedListener, TrackInfoFallbackRunnable and Audio223778TrackInfoFailure, set the
 * fields below, which dialog 2 shows.
 */
public class Audio223778 extends TrackInfoScreen
{
	/** The live-stream URL whose status page last failed; it is not asked for again. */
	String lastFailedArtist;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDescription;
	boolean trackInfoLoaded;

	@Override
	Intent loadIntent(String fileName)
	{
		return Audio223778_PlaylistManager.buildLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerBusy()
	{
		return Audio223778_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio223778_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio223778_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] trackArrays()
	{
		return new int[] { R.array.Audio223778_track_files, R.array.Audio223778_track_titles, R.array.Audio223778_track_descriptions, R.array.Audio223778_track_types };
	}

	@Override
	void trackInfoClosed()
	{
		trackInfoLoaded = false;
	}

	@Override
	Downloader.DownloadListener statusListener(AudioItem item)
	{
		return new Audio223778DownloadListener(this, item);
	}

	@Override
	TrackInfoListener tagsListener(AudioItem item)
	{
		return new TrackInfoLoadedListener(this, item);
	}

	@Override
	Runnable itemRunnable(AudioItem item)
	{
		return new TrackInfoFallbackRunnable(this, item);
	}

	@Override
	Runnable errorRunnable()
	{
		return new Audio223778TrackInfoFailure(this);
	}

	@Override
	String lastFailedUrl()
	{
		return lastFailedArtist;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2 && trackInfoLoaded)
		{
			updateTrackInfoViews();
		}
	}

	/**
	 * The live stream's status (or, for TrackInfo2.empty(), the title alone) in dialog 2, the
	 * status in the comment.
	 */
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
				trackTitle = streamTitle(item, info);
				trackComment = streamStatus(info);
				trackArtist = "";
				trackAlbum = "";
				trackGenre = "";
				trackDescription = item.description;
				resetTrackInfoState();
				trackInfoLoaded = true;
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

	/**
	 * Dialog 2 shows the fields: the comment as the stream status, the genre not at all (no row);
	 * there is no year.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView == null) return;
		showTitle(trackTitle);
		showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
		showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
		showField(R.id.year_heading, R.id.year_line, R.id.year_text, null);
		showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
		showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
	}

	/** New info opens at the top of the dialog. */
	void resetTrackInfoState()
	{
		if (trackInfoView != null) trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}
}
