/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved; both calls
 * touch the UI.
 */
package com.jalrovan.maha;

import android.widget.Toast;

final class Radio115198ToastErrorTask implements Runnable {
	final Radio115198 radio;
	
	Radio115198ToastErrorTask(Radio115198 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
