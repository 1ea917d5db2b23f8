/*
 * The null check allows for no running task; both fields are reset to null, and removeDialog(3)
 * drops the managed dialog so the next showDialog(3) builds it again.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * On cancel of Podcast13663's "getting track info" dialog, interrupts the running task and forgets
 * the item.
 */
final class CancelListener implements DialogInterface.OnCancelListener {
	final Podcast13663 activity;
	
	CancelListener(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.activeTask != null) {
			activity.activeTask.cancel(true);
		}
		activity.activeTask = null;
		activity.trackInfoItem = null;
		activity.removeDialog(3);
	}
}
