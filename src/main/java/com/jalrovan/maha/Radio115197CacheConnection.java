/*
 * Takes the cache service from a local binder, stores it on the Radio115197 screen with
 * audioCacheEnabled set, and queues a cache operation for the screen's cache file; on disconnect
 * it clears the flag and the connection.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio115197CacheConnection implements ServiceConnection {
	final Radio115197 radio;
	
	Radio115197CacheConnection(Radio115197 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		radio.audioCacheService =
		    (AudioCacheService) ((LocalBinder) service).getService();
        radio.audioCacheEnabled = true;
        radio.audioCacheService.queueCacheOperation("Radio115197_cache.dat");
        Radio115197.getPlaylistKey();
    }

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		radio.audioCacheEnabled = false;
        Radio115197.clearCacheConnection(radio);
        Radio115197.getPlaylistKey();
    }
}
