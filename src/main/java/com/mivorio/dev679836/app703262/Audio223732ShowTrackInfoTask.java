/*
 * Runnable that shows an Audio223732 item without tags. The track fields get the item's title and
 * description, artist, album, year and status are blanked, and dialog 2 is opened.
 */
package com.mivorio.dev679836.app703262;

// Shows the track info dialog with only the audio item's own title and description
final class Audio223732ShowTrackInfoTask implements 
Runnable 
{
	final Audio223732 activity;
	final AudioItem item;
	Audio223732ShowTrackInfoTask(Audio223732 activity, AudioItem item)
	{
		activity = activity;
		this.item = item;
	}
						
	@Override
	public final void run()
	{
		activity.removeDialog(3);

		Audio223732.clearTrackInfo(activity);
		Audio223732.stopRefreshProgress(activity);
		// Each field is overwritten, so no value from a previously shown track survives.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
	    Audio223732.updateTrackInfoViews(activity);
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	}
}
