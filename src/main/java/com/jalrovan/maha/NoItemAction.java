/*
 * Runs on the UI thread, as removeDialog and Toast need. It takes down Radio115196's managed
 * dialog 3 and shows a long toast.
 */
package com.jalrovan.maha;

import android.widget.Toast;

/**
 * With no item to look up, takes the "getting track info" dialog down and says so.
 */
final class NoItemAction implements Runnable {
	final Radio115196 radio;

	NoItemAction(Radio115196 radio) {
		this.radio = radio;
	}

	public void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
