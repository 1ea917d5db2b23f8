package com.jalrovan.maha;

import android.app.Activity;
import android.app.Dialog;

/**
 * Dialog 0 of Radio115194: the same as DialogFactory's.
 */
final class DialogHelper {

	static Dialog createDialog(Activity activity) {
		return DialogFactory.create(activity);
	}
}
