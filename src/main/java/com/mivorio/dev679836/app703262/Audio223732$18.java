package com.mivorio.dev679836.app703262;

// Shows the track info dialog with only the audio item's own title and description
final class Audio223732$18 implements 
Runnable 
{
	final Audio223732 outer;
	final AudioItem item;
	Audio223732$18(Audio223732 this$, AudioItem item)
	{
		outer = this$;
		this.item = item;
	}
						
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);

		Audio223732.access$5300(outer);
		Audio223732.access$5500(outer);
		outer.trackTitle = item.title;
		// No lookup is made here, so every field but the title and description is blank.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
	    Audio223732.access$5100(outer);
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
}
