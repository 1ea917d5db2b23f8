/*
 * Applies the result of a background cache load to the owning AudioCacheService's shared fields.
 * Each of the three loader outcomes is handled only when its filename matches service.loadingFile,
 * so a reply for a load that is no longer current is ignored. Every handled outcome ends by
 * clearing loading and loadingFile.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.jalrovan.maha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent
					.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {

				service.loadedFile = filename;
				service.cache = (AudioCacheMap) intent
						.getParcelableExtra("com.jalrovan.maha.extra.AUDIO_CACHE");
				if (filename.equals(service.queuedFile))
					service.queuedFile = "";
				// The listener is attached to the newly unparcelled map before broadcastLoaded, so
				// the map is already wired to the service when receivers hear LOADED.
				service.cache.setListener(new CacheEventListener(service));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.jalrovan.maha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent
					.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.jalrovan.maha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent
					.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastUnknownError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
