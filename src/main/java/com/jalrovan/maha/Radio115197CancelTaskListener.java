/*
 * On cancel, interrupts a pending track-info task, resets track-info state, clears the task
 * reference and removes dialog 3; with no task it does nothing.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

final class Radio115197CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio115197 radio;
	
	Radio115197CancelTaskListener(Radio115197 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.trackInfoTask != null)
		{
			radio.trackInfoTask.cancel(true);
			Radio115197.resetTrackInfoState(radio);
			Radio115197.clearTrackInfoTask(radio);
			radio.removeDialog(3);
		}
	}
}
