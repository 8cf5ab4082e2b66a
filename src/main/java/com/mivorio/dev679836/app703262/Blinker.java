package com.mivorio.dev679836.app703262;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every INTERVAL_MS while started; the screens use it to blink
 * the current time while playback is paused. The caller restores the view after stop().
 */
public class Blinker {
	public static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick;

	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			if (tick != null) {
				tick.run();
			}
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking, the first tick at once. Calling it again while running changes nothing.
	 */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	/**
	 * Stops ticking; no tick runs after this call.
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
