/*
 * Runnable from errorRunnable that removes progress dialog 3 and shows a long failure toast,
 * leaving the track fields untouched.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223541TrackInfoFailure implements Runnable {
	final Audio223541 activity;

	Audio223541TrackInfoFailure(final Audio223541 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
