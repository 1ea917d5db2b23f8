/*
 * Clears the screen's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

final class Radio115197CancelFlagListener implements DialogInterface.OnCancelListener {
	final Radio115197 radio;
	
	Radio115197CancelFlagListener(Radio115197 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
