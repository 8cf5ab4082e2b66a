/*
 * Failure task for the track-info fetch: it removes dialog 3, then shows a long toast, leaving the
 * track-info fields and dialog 2 alone.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223762TrackInfoFailure
implements Runnable
{
	final Audio223762 activity;

	Audio223762TrackInfoFailure(Audio223762 audio223762)
	{
		activity = audio223762;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
