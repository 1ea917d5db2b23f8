/*
 * tick runs the task and then reposts itself, so each period is counted from the end of the
 * previous run. start() clears any pending tick before posting one.
 */
package com.jalrovan.maha;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the UI thread once a second from start() until stop(). Starting it again while
 * it runs begins a new period and does not add a second tick.
 */
public class ProgressTimer {

	public interface TickListener {
		void onTick();
	}

	private static final long PERIOD_MILLISECS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	private final Runnable tick = new Runnable() {
		public void run() {
			task.run();
			handler.postDelayed(this, PERIOD_MILLISECS);
		}
	};

	public ProgressTimer(Runnable task) {
		this.task = task;
	}

	public ProgressTimer(final TickListener listener) {
		this(new Runnable() {
			public void run() {
				listener.onTick();
			}
		});
	}

	public void start() {
		handler.removeCallbacks(tick);
		// post rather than postDelayed, so the first run comes at once. For example, start() at
		// t=0 runs then and again at about t=1000 ms.
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
