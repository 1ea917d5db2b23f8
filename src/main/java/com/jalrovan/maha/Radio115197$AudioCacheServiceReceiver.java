package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered between onStart and onStop for the cache service's LOADED broadcast. Once this
 * screen's cache file is loaded, its entries are synced with the playlist and the player.
 */
public class Radio115197$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio115197 radio;

	public Radio115197$AudioCacheServiceReceiver(Radio115197 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(intent.getAction())
				&& "Radio115197_cache.dat".equals(intent.getStringExtra("com.jalrovan.maha.extra.FILENAME"))) {
			radio.loadTask = new CacheSyncTask(radio, radio.playlist, radio.audioService, radio.audioCacheService);
			radio.loadTask.execute();
		}
	}
}
