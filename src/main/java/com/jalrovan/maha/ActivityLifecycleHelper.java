/*
 * Gives the screens one place to forward each lifecycle step; every step is empty except
 * startDelayed, which queues work on the main looper. The two-argument onCreate delegates to the
 * one-argument form, so work added there serves both.
 */
package com.jalrovan.maha;

import android.app.Activity;
import android.os.Handler;
import android.widget.LinearLayout;

/**
 * The screens hand each step of their lifecycle to this helper. The steps need nothing beyond
 * what the screens do themselves; only a delayed start has work to do.
 */
final class ActivityLifecycleHelper {

	static void onCreate(Activity activity) {
	}

	/**
	 * After the content view is set; contentLayout is the screen's main LinearLayout.
	 */
	static void onCreate(Activity activity, LinearLayout contentLayout) {
		onCreate(activity);
	}

	static void onStart(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}

	/**
	 * Runs start on the main thread once the screen has finished what it is doing now, e.g.
	 * the row tap that opens an episode screen.
	 */
	static void startDelayed(Activity activity, Runnable start) {
		// Posting instead of calling run directly queues start behind the message being handled
		// now, even when this is called on the main thread.
		new Handler(activity.getMainLooper()).post(start);
	}
}
