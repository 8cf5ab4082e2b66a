/*
 * Runnable that removes Audio223734's progress dialog 3 and reports, in a long toast, that track
 * info could not be got.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223734TrackInfoFailure implements Runnable {
    final Audio223734 activity;
    Audio223734TrackInfoFailure(Audio223734 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
