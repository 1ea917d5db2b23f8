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

	static void setupContent(Activity activity, LinearLayout contentLayout) {
		onCreate(activity, contentLayout);
	}

	static void setupContentLayout(Activity activity, LinearLayout contentLayout) {
		onCreate(activity, contentLayout);
	}

	static void attach(Activity activity) {
		onCreate(activity);
	}

	static void onStart(Activity activity) {
	}

	static void start(Activity activity) {
		onStart(activity);
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void resume(Activity activity) {
		onResume(activity);
	}

	static void onPause(Activity activity) {
	}

	static void pause(Activity activity) {
		onPause(activity);
	}

	static void onStop(Activity activity) {
	}

	static void stop(Activity activity) {
		onStop(activity);
	}

	static void onDestroy(Activity activity) {
	}

	static void destroy(Activity activity) {
		onDestroy(activity);
	}

	static void onBackPressed(Activity activity) {
	}

	static void backPressed(Activity activity) {
		onBackPressed(activity);
	}

	/**
	 * Runs start on the main thread once the screen has finished what it is doing now, e.g.
	 * the row tap that opens an episode screen.
	 */
	static void startDelayed(Activity activity, Runnable start) {
		new Handler(activity.getMainLooper()).post(start);
	}
}
