package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the ringtone service.
 */
public class Radio115194$SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Registered in onStart(), so ringtone results are consumed while this screen is started.
	 */
	final Radio115194 activity;

	/**
	 * Constructs a new instance.
	 *
	 * @param activity The enclosing activity.
	 */
	public Radio115194$SetRingtoneReceiver(final Radio115194 activity)
	{
		this.activity = activity;
	}

	/**
	 * Responds to the event. Neither message needs any action.
	 *
	 * @param context {@ignore}
	 * @param intent {@ignore}
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Both actions are matched, but neither changes the UI, so SetRingtoneService results show
		// no message here.
		String action = intent.getAction();

		if ("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.jalrovan.maha.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
