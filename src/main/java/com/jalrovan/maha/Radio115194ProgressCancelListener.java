/*
 * Acts only while currentTask is set. The task is then cancelled with true, trackInfoItem and
 * currentTask are cleared, and the info dialog is removed so it is rebuilt next time.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running fetch.
 */
final class Radio115194ProgressCancelListener implements DialogInterface.OnCancelListener
{
	final Radio115194 activity;

	Radio115194ProgressCancelListener(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// With no task running, a cancel leaves trackInfoItem as it is.
		if (activity.currentTask != null)
		{
			activity.currentTask.cancel(true);
			activity.trackInfoItem = null;
			activity.currentTask = null;
			activity.removeDialog(Radio115194.DIALOG_GET_INFO);
		}
	}
}
