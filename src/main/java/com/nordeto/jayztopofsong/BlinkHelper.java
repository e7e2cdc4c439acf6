/*
 * Wraps the step in a main-thread runnable that reposts itself 500 ms after each run, so stop must
 * be called to end it.
 */
package com.nordeto.jayztopofsong;

import android.os.Handler;
import android.os.Looper;

// Runs a blink step every half second until stopped.
final class BlinkHelper {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkHelper(final Runnable step) {
		tick = new Runnable() {
			@Override
			public void run() {
				step.run();
				handler.postDelayed(this, 500L);
			}
		};
	}

	void start() {
		// Clearing first keeps repeated starts to one chain.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
