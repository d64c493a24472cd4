package com.cyrevik.bestadhan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. Callers post runnable
 * and set running to start, remove it and clear running to stop.
 */
final class DelayedRunnable {
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	long delayMillis = 500;
	boolean running;

	DelayedRunnable(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if(running) handler.postDelayed(this, delayMillis);
			}
		};
	}
}
