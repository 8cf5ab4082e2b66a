package com.mivorio.dev679836.app703262;

import android.app.Dialog;
import android.content.Intent;

/**
 * A track-info screen (TrackInfoScreen). Its helpers, TrackInfoDownloadListener,
 * TrackInfoLoadListener, ShowTrackInfoRunnable and TrackInfoFailureRunnable, set the fields below,
 * which dialog 2 shows.
 */
public class Audio223758 extends TrackInfoScreen
{
	/** The live-stream URL whose status page last failed; it is not asked for again. */
	String trackInfoErrorMessage;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/** Blank for files; for the live stream, its status text. */
	String trackInfoGenre;
	String trackInfoUrl;
	boolean trackInfoAvailable;

	@Override
	Intent loadIntent(String fileName)
	{
		return Audio223758_PlaylistManager.newLoadIntent(this, fileName);
	}

	@Override
	boolean isManagerBusy()
	{
		return Audio223758_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio223758_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist)
	{
		Audio223758_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] trackArrays()
	{
		return new int[] { R.array.Audio223758_track_files, R.array.Audio223758_track_titles, R.array.Audio223758_track_descriptions, R.array.Audio223758_track_types };
	}

	@Override
	void trackInfoClosed()
	{
		trackInfoAvailable = false;
	}

	@Override
	Downloader.DownloadListener statusListener(AudioItem item)
	{
		return new TrackInfoDownloadListener(this, item);
	}

	@Override
	TrackInfoListener tagsListener(AudioItem item)
	{
		return new TrackInfoLoadListener(this, item);
	}

	@Override
	Runnable itemRunnable(AudioItem item)
	{
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable errorRunnable()
	{
		return new TrackInfoFailureRunnable(this);
	}

	@Override
	String lastFailedUrl()
	{
		return trackInfoErrorMessage;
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
		if (id == 2 && trackInfoAvailable)
		{
			showTitle(trackInfoTitle);
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			// The genre holds the live stream's status; the item's URL stands in for a description.
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoGenre);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoUrl);
		}
	}

	/** The live stream's status (or, for TrackInfo2.empty(), the title alone) in dialog 2. */
	@SuppressWarnings("deprecation")
	static void handleDownloadedTrackInfo(final Audio223758 owner, final AudioItem item, final TrackInfo2 info)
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
				owner.trackInfoGenre = owner.streamStatus(info);
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoUrl = item.uri;
				prepareTrackInfoDialog(owner);
				owner.trackInfoAvailable = true;
				owner.showDialog(2);
			}
		});
	}

	/** The finished fetch and its item are dropped. */
	static void cancelTrackInfoRequest(Audio223758 owner)
	{
		owner.currentTask = null;
		owner.pendingItem = null;
	}

	/** New info opens at the top of the dialog. */
	static void prepareTrackInfoDialog(Audio223758 owner)
	{
		if (owner.trackInfoView != null) owner.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	/** The progress of the fetch, dialog 3, is stopped. */
	@SuppressWarnings("deprecation")
	static void releaseTrackInfoLoader(Audio223758 owner)
	{
		owner.removeDialog(3);
	}
}
