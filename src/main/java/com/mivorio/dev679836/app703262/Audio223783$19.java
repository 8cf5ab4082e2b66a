package com.mivorio.dev679836.app703262;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that track info could not be retrieved.
 */
final class Audio223783$19 implements Runnable {
    final /* synthetic */ Audio223783 this$0;

    Audio223783$19(Audio223783 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
