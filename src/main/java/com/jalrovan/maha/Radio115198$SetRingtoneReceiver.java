/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the Radio115198 screen given
 * to the constructor; the screen registers it in onStart and unregisters it in onStop.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115198$SetRingtoneReceiver
    extends BroadcastReceiver {

    final Radio115198 activity;

    public Radio115198$SetRingtoneReceiver(Radio115198 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.jalrovan.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.jalrovan.maha.SetRingtoneService.ERROR".equals(action);
        }
    }

}
