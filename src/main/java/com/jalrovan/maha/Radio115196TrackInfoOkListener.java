/*
 * The button index is ignored, so any button given this listener clears the flag, just as a cancel
 * does.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button clears the showing flag.
 */
final class Radio115196TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Radio115196 radio;

	Radio115196TrackInfoOkListener(Radio115196 radio) {
		this.radio = radio;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.radio.showingTrackInfo = false;
	}
}
