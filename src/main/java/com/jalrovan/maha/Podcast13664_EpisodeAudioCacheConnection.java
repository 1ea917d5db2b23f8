/*
 * The bind flags flip first, so the screen sees the bind as finished. Then this podcast's cache
 * file is queued, and the current URI's status and saved position are read.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Loads this podcast's cache file, then shows the status and saved progress of the track shown.
 */
final class Podcast13664_EpisodeAudioCacheConnection implements ServiceConnection {
	final Podcast13664_Episode episode;

	Podcast13664_EpisodeAudioCacheConnection(Podcast13664_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		episode.cacheServiceBound = true;
		episode.cacheServiceBinding = false;
		episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
		// refreshStatus and restoreSavedPosition both use getCurrentUri(), so they describe the
		// track shown when the bind completes.
		episode.audioCache.queueCacheOperation("Podcast13664_cache.dat");
		episode.refreshStatus(episode.getCurrentUri());
		episode.restoreSavedPosition(episode.getCurrentUri());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// A disconnect sets audioCache to null, so code using it needs a null check, as
		// Podcast13664_EpisodeSeekBarListener does.
		episode.cacheServiceBound = false;
		episode.cacheServiceBinding = false;
		episode.audioCache = null;
	}
}
