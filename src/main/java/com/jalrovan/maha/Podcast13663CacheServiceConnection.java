/*
 * Runs when binding to the cache service completes or drops. It records the service and the bound
 * and binding flags on Podcast13663, so the screen can tell when audioCacheService is usable.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the AudioCacheService for Podcast13663 and asks it for this podcast's cache file; its
 * LOADED broadcast starts the cache sync.
 */
final class Podcast13663CacheServiceConnection implements ServiceConnection {
	final Podcast13663 activity;
	
	Podcast13663CacheServiceConnection(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// The binder must be a LocalBinder around an AudioCacheService, or this cast throws.
		activity.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
		activity.cacheServiceBound = true;
		activity.cacheServiceBinding = false;
		activity.audioCacheService.queueCacheOperation("Podcast13663_cache.dat");
		// Redraws the rows now that the cache service is available to them.
		activity.refreshList(activity.getListView());
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		activity.audioCacheService = null;
		activity.cacheServiceBound = false;
		activity.cacheServiceBinding = false;
	}
}
