/*
 * Runnable that removes Audio223732's progress dialog 3 and reports the failure in a long toast.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223732TrackInfoFailure implements Runnable {
	final Audio223732 activity;
	Audio223732TrackInfoFailure(Audio223732 activity) { activity = activity; }
						
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
