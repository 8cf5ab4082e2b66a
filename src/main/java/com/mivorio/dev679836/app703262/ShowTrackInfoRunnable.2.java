/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left empty, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev679836.app703262;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio223756 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio223756 audio223756, AudioItem item) {
		owner = audio223756;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.bindService();
		owner.unbindService();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
