/*
 * Fills Audio223769's track fields once tags load: the title and location come from the item, and
 * artist, album and genre from the tags. It then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoLoadedListener
	implements TrackInfoListener
{

	final Audio223769 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio223769 audio223769, AudioItem audioitem)
	{
		activity = audio223769;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio223769.clearTrackInfo(activity);
		activity.infoTitle = item.title;
		// A null trackinfo blanks the three tag fields, the same outcome as ShowTrackInfoTask.
		if(trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoLocation = item.location;
		Audio223769.updateTrackInfoViews(activity);
		activity.infoDialogShown = true;
		// Unlike ShowTrackInfoTask, stopRefreshProgress runs only after the fields are filled and
		// the views updated.
		Audio223769.stopRefreshProgress(activity);
		activity.showDialog(2);
	}
}
