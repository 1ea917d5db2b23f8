/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the Podcast13667 screen
 * is started. Both actions are matched, but neither branch changes anything on the screen.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SetRingtoneReceiver Class

public class Podcast13667$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast13667 podcast;

	public Podcast13667$SetRingtoneReceiver(Podcast13667 activity)
	{
		this.podcast = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET".equals(action) == true)
		{
		}
		else if ("com.jalrovan.maha.SetRingtoneService.ERROR".equals(action) == true)
		{
		}
	}
}
