/*
 * Keeps a Radio115194 screen's cacheService and cacheConnected fields in step with the binding,
 * setting both on connect and clearing both on disconnect.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the cache service for Radio115194; it asks the service for this screen's cache
 * file.
 */
final class CacheConnection implements ServiceConnection
{
	final Radio115194 activity;

	CacheConnection(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		// The binder must be a LocalBinder whose service is an AudioCacheService, or these casts
		// throw ClassCastException.
		activity.cacheService = (AudioCacheService) ((LocalBinder) service).getService();
		activity.cacheConnected = true;
		activity.cacheService.queueCacheOperation("Radio115194_cache.dat");
	}

	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		activity.cacheConnected = false;
		activity.cacheService = null;
	}
}
