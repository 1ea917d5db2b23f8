/*
 * Unlike the callbacks that end a fetch, this task leaves currentTask and the trackInfo fields as
 * they were. Only the dialog goes, and a long toast appears.
 */
package com.jalrovan.maha;

import android.widget.Toast;

/**
 * With no item to look up, takes the "getting track info" dialog down and says so.
 */
final class Radio115194ToastErrorTask implements Runnable
{
	final Radio115194 activity;

	Radio115194ToastErrorTask(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog(Radio115194.DIALOG_GET_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
