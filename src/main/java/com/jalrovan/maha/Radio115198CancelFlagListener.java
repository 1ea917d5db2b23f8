/*
 * Clears the screen's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

final class Radio115198CancelFlagListener implements DialogInterface.OnCancelListener {
	final Radio115198 radio;
	
	Radio115198CancelFlagListener(Radio115198 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
