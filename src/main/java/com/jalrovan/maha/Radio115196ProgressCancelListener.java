/*
 * A cancel with no task running does nothing. Otherwise the task is interrupted, the pending item
 * and the task are dropped, and dialog 3 is removed, so it is built afresh next time.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running fetch.
 */
final class Radio115196ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Radio115196 radio;

	Radio115196ProgressCancelListener(Radio115196 radio) {
		this.radio = radio;
	}

	public void onCancel(DialogInterface dialog) {
		if (this.radio.currentTask != null) {
			this.radio.currentTask.cancel(true);
			this.radio.pendingTrackInfoItem = null;
			this.radio.currentTask = null;
			this.radio.removeDialog(3);
		}
	}
}
