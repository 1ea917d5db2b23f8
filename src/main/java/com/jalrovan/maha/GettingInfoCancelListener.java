/*
 * Cancels infoTask with interruption when one exists, resets infoTask and trackInfoItem to null,
 * and removes dialog 3 so a later showDialog(3) builds a new one.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * On cancel of Podcast13666's "getting track info" dialog, interrupts the running task and forgets
 * the item.
 */
final class GettingInfoCancelListener implements DialogInterface.OnCancelListener {
	final Podcast13666 activity;
	
	GettingInfoCancelListener(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);
		}
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(3);
	}
}
