/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class Audio223766TrackInfoFailure implements Runnable {
    final Audio223766 activity;
    
    Audio223766TrackInfoFailure(Audio223766 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // Dialog 3 is the track info progress
        activity.removeDialog(3);
        // The activity serves as the Context for the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
