/*
 * Answers each broadcast, whatever its action or extras, by calling the static
 * Radio115198.showsCacheStatus.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115198$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio115198 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio115198.showsCacheStatus();
    }
}
