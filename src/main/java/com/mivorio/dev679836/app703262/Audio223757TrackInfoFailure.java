/*
 * Removes dialog 3 from the audio screen, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223757TrackInfoFailure implements Runnable {
	  final Audio223757 audio;

	  Audio223757TrackInfoFailure(Audio223757 audio) {
	    this.audio = audio;
	  }

	  @Override
	  public final void run() {
		  audio.removeDialog(3);
		      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
