package com.mivorio.dev679836.app703262;

import android.app.Dialog;
import android.content.Intent;

/**
 * A track-info screen (TrackInfoScreen). Its helpers, Audio223763DownloadListener,
 * Audio223763TrackInfoCallback, Audio223763ShowTrackInfoTask and Audio223763TrackInfoFailure, set
 * the fields below, which dialog 2 shows.
 */
public class Audio223763 extends TrackInfoScreen
{
	/** The live-stream URL whose status page last failed; it is not asked for again. */
	String downloadErrorUrl;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	/** Blank for a file; for the live stream, its status text. */
	String trackInfoComment;
	String trackInfoDescription;
	boolean trackInfoLoaded;

	@Override
	Intent loadIntent(String fileName)
	{
		return Audio223763_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerBusy()
	{
		return Audio223763_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio223763_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio223763_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] trackArrays()
	{
		return new int[] { R.array.Audio223763_track_files, R.array.Audio223763_track_titles, R.array.Audio223763_track_descriptions, R.array.Audio223763_track_types };
	}

	@Override
	void trackInfoClosed()
	{
		trackInfoLoaded = false;
	}

	@Override
	Downloader.DownloadListener statusListener(AudioItem item)
	{
		return new Audio223763DownloadListener(this, item);
	}

	@Override
	TrackInfoListener tagsListener(AudioItem item)
	{
		return new Audio223763TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemRunnable(AudioItem item)
	{
		return new Audio223763ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable errorRunnable()
	{
		return new Audio223763TrackInfoFailure(this);
	}

	@Override
	String lastFailedUrl()
	{
		return downloadErrorUrl;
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
		if (id == 2 && trackInfoLoaded)
		{
			showTitle(trackInfoTitle);
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			// No year is kept, so its row stays hidden; the genre has no row of its own.
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, null);
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoComment);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		}
	}

	/** The live stream's status (or, for TrackInfo2.empty(), the title alone) in dialog 2: the screen's showTrackInfo. */
	@SuppressWarnings("deprecation")
	static void handleDownloadedTrackInfo(final Audio223763 owner, final AudioItem item, final TrackInfo2 info)
	{
		owner.currentTask = null;
		owner.pendingItem = null;
		owner.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				owner.removeDialog(3);
				owner.trackInfoTitle = owner.streamTitle(item, info);
				owner.trackInfoComment = owner.streamStatus(info);
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoGenre = "";
				owner.trackInfoDescription = item.description;
				updateTrackInfoViews(owner);
				owner.trackInfoLoaded = true;
				owner.showDialog(2);
			}
		});
	}

	/** Slot 1, right after the helpers' removeDialog(3): the finished fetch and its item are dropped. */
	static void clearTrackInfo(Audio223763 owner)
	{
		owner.currentTask = null;
		owner.pendingItem = null;
	}

	/** Slot 2, after the helpers set the fields: new info opens at the top of the dialog. */
	static void updateTrackInfoViews(Audio223763 owner)
	{
		if (owner.trackInfoView != null) owner.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	/** Slot 3, just before the helpers' showDialog(2): the progress of the fetch, dialog 3, is stopped. */
	@SuppressWarnings("deprecation")
	static void stopRefreshProgress(Audio223763 owner)
	{
		owner.removeDialog(3);
	}
}
