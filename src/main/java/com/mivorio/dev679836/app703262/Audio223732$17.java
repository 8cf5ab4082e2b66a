package com.mivorio.dev679836.app703262;

// Shows the track info dialog once the track info is loaded
final class Audio223732$17 implements 
TrackInfoCallback 
{
	final Audio223732 outer;
	final AudioItem item;
	
	Audio223732$17(Audio223732 this$, AudioItem item)
	{
		outer = this$;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
	    // Dialog 3 is removed before dialog 2 is shown.
	    outer.removeDialog(3);

   	    Audio223732.access$5300(outer);
	    outer.trackTitle = item.title;
	    
		// Without info, artist, album and year are blanked so values from the previous track do
		// not show.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
	    outer.trackDescription = item.description;
	    Audio223732.access$5100(outer);
	    // The flag is set before showDialog(2).
	    outer.showingTrackInfo = true;
	    Audio223732.access$5500(outer);
		outer.showDialog(2);
	}
}
