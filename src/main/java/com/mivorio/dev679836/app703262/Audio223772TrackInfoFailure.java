/*
 * Error path for Audio223772. Unlike its callback and fallback, it fills no track fields, leaves
 * showingTrackInfo unchanged and never opens dialog 2.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio223772TrackInfoFailure implements Runnable {
	final Audio223772 owner;

	Audio223772TrackInfoFailure(Audio223772 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
