package com.jalrovan.maha;

import android.app.Activity;

/**
 * The same step as ThemeHelper.apply, under the names the other screens use.
 */
final class ScreenHelper {

	static void setup(Activity activity) {
		ThemeHelper.apply(activity);
	}

	static void init(Activity activity) {
		setup(activity);
	}

	static void configure(Activity activity) {
		setup(activity);
	}
}
