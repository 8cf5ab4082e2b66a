/*
 * Removes dialog 3 on the Audio223741 screen and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio223741 activity;

    TrackInfoErrorRunnable(Audio223741 activity){
        this.activity = activity;
    }
}
