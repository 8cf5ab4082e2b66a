/*
 * Removes dialog 3 from the owner screen, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223759TrackInfoFailure implements Runnable {
    final Audio223759 owner;

    Audio223759TrackInfoFailure(Audio223759 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
