/*
 * When tags arrive, fills the owner's track-info fields: title and description come from the item,
 * while artist, album and year come from the tags, or are empty strings when the tags are null.
 * Dialog 3 then closes and dialog 2 opens.
 */
package com.mivorio.dev679836.app703262;

final class TrackInfoReadyCallback implements TrackInfoListener {
	final Audio223756 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio223756 audio223756, AudioItem item) {
		owner = audio223756;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo tagValues) {
		owner.removeDialog(3);
		owner.bindService();
		
		owner.trackInfoTitle = item.title;
		if (tagValues != null) {
			owner.trackInfoArtist = tagValues.artist;
			owner.trackInfoAlbum = tagValues.album;
			owner.trackInfoYear = tagValues.year;
		} else {
			owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.unbindService();
		owner.showDialog(2);
	}

}
