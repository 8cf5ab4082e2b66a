/*
 * Opens dialog 2 for an item without tag data. Title and description come from the item, and
 * artist, album, year and shoutcast are blank.
 */
package com.mivorio.dev679836.app703262;

final class Audio223762ShowTrackInfoTask
implements Runnable
{

	final Audio223762 activity;
	final AudioItem item;

	Audio223762ShowTrackInfoTask(Audio223762 audio223762, AudioItem audioitem)
	{
		activity = audio223762;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Both lookup steps run before the fields are filled; the tag callback releases the lookup
		// only after showingTrackInfo is set.
		activity.stopTrackInfoLookup();
		activity.releaseTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
