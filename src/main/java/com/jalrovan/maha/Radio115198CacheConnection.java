package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service; cacheServiceBound is true only between connect and disconnect.
 */
final class Radio115198CacheConnection implements ServiceConnection {
	final Radio115198 radio;
	
	Radio115198CacheConnection(Radio115198 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
        // Set only after the service field is assigned, so readers of the flag find a usable service.
        radio.cacheServiceBound = true;
        radio.audioCacheService.queueCacheOperation("Radio115198_cache.dat");
        Radio115198.getPlaylistKey();
    }

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
        radio.cacheServiceBound = false;
        Radio115198.clearCacheConnection(radio);
        Radio115198.getPlaylistKey();
    }
}
