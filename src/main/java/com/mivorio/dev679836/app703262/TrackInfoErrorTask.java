/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio223538 audio;

	TrackInfoErrorTask(Audio223538 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
