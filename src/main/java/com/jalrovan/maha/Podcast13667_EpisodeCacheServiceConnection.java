/*
 * On connect, the bind is marked done and the service kept. Then this podcast's cache file is
 * queued, and the current URI's status and saved progress are shown. A disconnect clears all three
 * fields.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Loads this podcast's cache file, then shows the status and saved progress of the track shown.
 */
final class Podcast13667_EpisodeCacheServiceConnection implements ServiceConnection {
	final Podcast13667_Episode episode;

	Podcast13667_EpisodeCacheServiceConnection(Podcast13667_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		episode.cacheServiceBound = true;
		episode.cacheServiceBinding = false;
		episode.cacheService = (AudioCacheService) ((LocalBinder) service).getService();
		episode.cacheService.queueCacheOperation("Podcast13667_cache.dat");
		// Both calls use getCurrentUri(), so they describe the track shown when the bind
		// completes.
		episode.updateStatus(episode.getCurrentUri());
		episode.updateProgress(episode.getCurrentUri());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		episode.cacheServiceBound = false;
		episode.cacheServiceBinding = false;
		episode.cacheService = null;
	}
}
