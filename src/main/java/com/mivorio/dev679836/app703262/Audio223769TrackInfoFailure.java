/*
 * Error path for Audio223769 that closes dialog 3 and shows a long toast, leaving the activity's
 * track fields untouched.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class UnableToGetInfoTask
	implements Runnable
{

	final Audio223769 activity;

	UnableToGetInfoTask(Audio223769 audio223769)
	{
		activity = audio223769;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
