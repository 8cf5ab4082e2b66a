/*
 * Ends a failed fetch: progress dialog 3 is removed and a long toast reports the failure; dialog 2
 * is not shown.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223778TrackInfoFailure implements Runnable {

	final Audio223778 owner;

	Audio223778TrackInfoFailure(Audio223778 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
