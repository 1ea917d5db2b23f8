/*
 * apply does nothing for any activity, so calling it or not changes nothing.
 */
package com.jalrovan.maha;

import android.app.Activity;

/**
 * Called once a screen has set up its layout and action bar. The app's theme comes from its
 * manifest, so nothing more is applied here.
 */
final class ThemeHelper {

	static void apply(Activity activity) {
	}
}
