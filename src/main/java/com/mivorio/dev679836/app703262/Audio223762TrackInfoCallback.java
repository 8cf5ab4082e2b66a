/*
 * Fills Audio223762's track-info fields from a TrackInfo result for one item, refreshes the dialog
 * and opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class Audio223762TrackInfoCallback
implements TrackInfoListener
{
	final Audio223762 activity;
	final AudioItem item;

	Audio223762TrackInfoCallback(Audio223762 audio223762, AudioItem audioitem)
	{
		activity = audio223762;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// Artist, album and year come from the result; a null result blanks them.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank for a tag result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		// The lookup is released after showingTrackInfo is set and just before dialog 2 opens.
		activity.releaseTrackInfoLookup();
		activity.showDialog(2);
	}
}
