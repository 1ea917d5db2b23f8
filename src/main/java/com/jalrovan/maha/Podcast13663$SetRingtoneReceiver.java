/*
 * Receives SetRingtoneService results for the Podcast13663 screen. It recognises both the success
 * action and the error action, and neither one changes the Activity.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13663$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast13663 activity;

	public Podcast13663$SetRingtoneReceiver(Podcast13663 context) {
		super();
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if("com.jalrovan.maha.SetRingtoneService.ERROR".equals(action)) {
		}						
	}		
	
}
