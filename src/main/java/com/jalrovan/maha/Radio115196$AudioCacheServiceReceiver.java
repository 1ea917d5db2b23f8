/*
 * Broadcast receiver that holds a Radio115196 reference; its onReceive leaves the screen unchanged
 * for every broadcast.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115196$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Radio115196 radio;

  public void onReceive(Context context, Intent intent)
  {
  }
}
