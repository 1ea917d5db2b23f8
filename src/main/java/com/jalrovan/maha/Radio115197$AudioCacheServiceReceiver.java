package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The radio field is never assigned in this class, so it stays null.
 */
public class Radio115197$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio115197 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling on this screen
	}
}
