/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev679836.app703262;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio223750 activity;

  TrackInfoErrorRunnable(Audio223750 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
