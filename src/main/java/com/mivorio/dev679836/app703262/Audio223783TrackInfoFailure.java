/*
 * Ends a failed fetch: progress dialog 3 is removed and a long toast reports it; the fields,
 * infoLoaded and dialog 2 stay untouched.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223783TrackInfoFailure implements Runnable {
    final Audio223783 activity;

    Audio223783TrackInfoFailure(Audio223783 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
