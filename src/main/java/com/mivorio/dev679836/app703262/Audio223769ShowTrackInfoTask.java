/*
 * Fallback for Audio223769 that swaps dialog 3 for dialog 2, showing only the item's title and
 * location.
 */
package com.mivorio.dev679836.app703262;

final class ShowTrackInfoTask
	implements Runnable
{

	final Audio223769 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio223769 audio223769, AudioItem audioitem)
	{
		activity = audio223769;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio223769.clearTrackInfo(activity);
		Audio223769.stopRefreshProgress(activity);
		// Artist, album, genre and comment are blanked so that values from an earlier track are
		// not shown.
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoLocation = item.location;
		Audio223769.updateTrackInfoViews(activity);
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		activity.infoDialogShown = true;
		activity.showDialog(2);
	}
}
