/*
 * create ignores the activity and always returns null; Activity.showDialog then returns false and
 * shows nothing for id 0.
 */
package com.jalrovan.maha;

import android.app.Activity;
import android.app.Dialog;

/**
 * Dialog 0 of the screens.
 */
final class DialogFactory {

	/**
	 * No screen shows dialog 0 and nothing tells what it holds, so, as Activity.onCreateDialog
	 * does for an id it does not know, this gives no dialog.
	 */
	static Dialog create(Activity activity) {
		return null;
	}
}
