/*
 * On cancel, interrupts a pending infoTask, resets track-info state, clears the task reference and
 * removes dialog 3; with no task it does nothing.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

final class Radio115198CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio115198 radio;
	
	Radio115198CancelTaskListener(Radio115198 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.infoTask != null)
		{
			radio.infoTask.cancel(true);
			Radio115198.resetTrackInfoState(radio);
			Radio115198.clearTrackInfoTask(radio);
			radio.removeDialog(3);
		}
	}
}
