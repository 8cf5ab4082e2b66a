package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223541$19 implements Runnable {
	final Audio223541 outer;

	Audio223541$19(final Audio223541 audio223541) {
		this.outer = audio223541;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of dialog 2.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
