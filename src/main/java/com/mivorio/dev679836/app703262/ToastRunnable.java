/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, with the owner
 * as context.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	final Audio223756 owner;
	
	ToastRunnable(Audio223756 audio223756) {
		owner = audio223756;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
