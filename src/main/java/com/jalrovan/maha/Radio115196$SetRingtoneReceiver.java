/*
 * Receiver that Radio115196.onStart registers for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts; onReceive reads the action and updates nothing.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115196$SetRingtoneReceiver extends BroadcastReceiver
{
  final Radio115196 radio;

  public Radio115196$SetRingtoneReceiver(Radio115196 radio)
  {
	this.radio = radio;
  }

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"com.jalrovan.maha.SetRingtoneService.RINGTONE_SET".equals(action))
      "com.jalrovan.maha.SetRingtoneService.ERROR".equals(action);
  }
}
