package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223732$19 implements Runnable {
	final Audio223732 outer;
	Audio223732$19(Audio223732 this$) { outer = this$; }
						
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the toast, so it does not stay open.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
