package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class UnableToGetInfoTask
	implements Runnable
{

	final Audio223769 this$0;

	UnableToGetInfoTask(Audio223769 audio223769)
	{
		this$0 = audio223769;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
