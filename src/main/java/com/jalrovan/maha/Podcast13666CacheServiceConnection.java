/*
 * The service is stored and the bind flags updated first. Then this podcast's cache file is
 * queued, and the list adapter is rebuilt with the service now bound.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the AudioCacheService for Podcast13666 and asks it for this podcast's cache file; its
 * LOADED broadcast starts the cache sync.
 */
final class Podcast13666CacheServiceConnection implements ServiceConnection {
	final Podcast13666 activity;
	
	Podcast13666CacheServiceConnection(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		activity.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
		activity.cacheServiceBound = true;
		activity.cacheServiceBinding = false;
		activity.audioCache.queueCacheOperation("Podcast13666_cache.dat");
		activity.updateListAdapter(activity.getListView());
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Both flags end false, so after a disconnect the screen sees neither a bound cache
		// service nor a pending bind.
		activity.audioCache = null;
		activity.cacheServiceBound = false;
		activity.cacheServiceBinding = false;
	}
}
