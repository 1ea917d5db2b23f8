/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts. The Radio115197 screen
 * registers it in onStart and unregisters it in onStop, and it keeps a reference to that screen.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115197$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio115197 radio;

	public Radio115197$SetRingtoneReceiver(Radio115197 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Neither result is acted on here
		if ("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.jalrovan.maha.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
