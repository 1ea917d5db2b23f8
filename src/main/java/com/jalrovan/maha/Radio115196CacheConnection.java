/*
 * On connect the activity gets the cache service and at once queues an operation for
 * Radio115196_cache.dat. On disconnect the flag drops before the reference is cleared.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the cache service for Radio115196; cacheConnected is true only while it is
 * connected.
 */
final class Radio115196CacheConnection implements ServiceConnection {
	final Radio115196 radio;

	Radio115196CacheConnection(Radio115196 radio) {
		this.radio = radio;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		this.radio.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
		this.radio.cacheConnected = true;
		// Runs on every connect, so each rebind queues this file again.
		this.radio.audioCacheService.queueCacheOperation("Radio115196_cache.dat");
	}

	public void onServiceDisconnected(ComponentName name) {
		this.radio.cacheConnected = false;
		this.radio.audioCacheService = null;
	}
}
