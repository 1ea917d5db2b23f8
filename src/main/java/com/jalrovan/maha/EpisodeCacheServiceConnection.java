/*
 * Stores the cache service and queues Podcast13666_cache.dat on it. Then it refreshes the status
 * text and the saved progress for getCurrentUri. Disconnect resets the three flags and the
 * reference.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Loads this podcast's cache file, then shows the status and saved progress of the track shown.
 */
final class EpisodeCacheServiceConnection implements ServiceConnection {
	final Podcast13666_Episode episode;

	EpisodeCacheServiceConnection(Podcast13666_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// bound and connected are set together and cleared together, and binding goes false in
		// both callbacks.
		episode.cacheServiceBound = true;
		episode.cacheServiceConnected = true;
		episode.cacheServiceBinding = false;
		episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
		episode.audioCache.queueCacheOperation("Podcast13666_cache.dat");
		episode.refreshStatus(episode.getCurrentUri());
		episode.syncProgressFromCache(episode.getCurrentUri());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		episode.cacheServiceBound = false;
		episode.cacheServiceConnected = false;
		episode.cacheServiceBinding = false;
		episode.audioCache = null;
	}
}
