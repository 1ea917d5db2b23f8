package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */
public class Radio115194$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity reference is held, but onReceive() ignores every broadcast.
	 */
	Radio115194 activity;

	/**
	 * Receives Intents. Nothing needs to be done here.
	 *
	 * @param context {@ignore}.
	 * @param intent {@ignore}.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
