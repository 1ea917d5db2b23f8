/*
 * Clears the screen's showingTrackInfo flag on a click of any button of its dialog, whatever which
 * is.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

final class Radio115198ClickFlagListener implements DialogInterface.OnClickListener {
	final Radio115198 radio;
	
	Radio115198ClickFlagListener(Radio115198 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
