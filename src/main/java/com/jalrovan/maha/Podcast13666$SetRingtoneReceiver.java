package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Both SetRingtoneService results are received and ignored, so setAsRingtone gives no completion
 * feedback from here.
 */
public class Podcast13666$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast13666 activity;

	public Podcast13666$SetRingtoneReceiver(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing is shown when a ringtone has been set.
		} else if ("com.jalrovan.maha.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here.
		}
	}
}
