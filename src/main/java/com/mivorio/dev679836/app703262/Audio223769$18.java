package com.mivorio.dev679836.app703262;

final class ShowTrackInfoTask
	implements Runnable
{

	final Audio223769 this$0;
	final AudioItem item;

	ShowTrackInfoTask(Audio223769 audio223769, AudioItem audioitem)
	{
		this$0 = audio223769;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio223769.access$5300(this$0);
		Audio223769.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = item.location;
		Audio223769.access$5100(this$0);
		this$0.infoDialogShown = true;
		this$0.showDialog(2);
	}
}
