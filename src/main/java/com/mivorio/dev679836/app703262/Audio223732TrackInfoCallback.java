/*
 * TrackInfoCallback that shows loaded tags for one Audio223732 item. Title and description come
 * from the item, and artist, album and year come from the tags. The status field is blanked before
 * dialog 2 opens.
 */
package com.mivorio.dev679836.app703262;

// Shows the track info dialog once the track info is loaded
final class Audio223732TrackInfoCallback implements 
TrackInfoCallback 
{
	final Audio223732 activity;
	final AudioItem item;
	
	Audio223732TrackInfoCallback(Audio223732 activity, AudioItem item)
	{
		activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
	    activity.removeDialog(3);

   	    Audio223732.clearTrackInfo(activity);
	    activity.trackTitle = item.title;
	    
		// A null result blanks the three tag fields rather than leaving an earlier track's values.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
	    activity.trackDescription = item.description;
	    Audio223732.updateTrackInfoViews(activity);
	    activity.showingTrackInfo = true;
	    Audio223732.stopRefreshProgress(activity);
		activity.showDialog(2);
	}
}
