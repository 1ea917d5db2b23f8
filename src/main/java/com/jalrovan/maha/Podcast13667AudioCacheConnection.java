/*
 * On connect, the cache service is stored and marked bound and audioCacheBindRequested is cleared.
 * Then this podcast's file is queued and the list adapter rebuilt. A disconnect resets all three
 * fields.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the AudioCacheService for Podcast13667 and asks it for this podcast's cache file; its
 * LOADED broadcast starts the cache sync.
 */
final class Podcast13667AudioCacheConnection implements ServiceConnection {
	final Podcast13667 podcast;
	
	Podcast13667AudioCacheConnection(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		podcast.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
		podcast.audioCacheBound = true;
		podcast.audioCacheBindRequested = false;
		// The file is queued before updateListAdapter, so the rebuilt list reads from a service
		// that already has this podcast's file scheduled. The sync itself waits for LOADED.
		podcast.audioCacheService.queueCacheOperation("Podcast13667_cache.dat");
		podcast.updateListAdapter(podcast.getListView());
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		podcast.audioCacheService = null;
		podcast.audioCacheBound = false;
		podcast.audioCacheBindRequested = false;
	}
}
