package com.mivorio.dev679836.app703262;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class AudioDetailToastTask implements Runnable {
  final Audio223753 owner;
  AudioDetailToastTask(Audio223753 _owner) {
    owner = _owner;
  }
  @Override
  public final void run() {
    // Dialog 3 is removed first, then the failure is shown as a long toast.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
