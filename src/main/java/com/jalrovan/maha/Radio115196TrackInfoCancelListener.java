/*
 * Whichever way the dialog closes, by this listener or the OK one, showingTrackInfo ends false,
 * ready for the next show.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears the showing flag.
 */
final class Radio115196TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Radio115196 radio;

	Radio115196TrackInfoCancelListener(Radio115196 radio) {
		this.radio = radio;
	}

	public void onCancel(DialogInterface dialog) {
		this.radio.showingTrackInfo = false;
	}
}
