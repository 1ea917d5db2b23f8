/*
 * Copies FileDownloader progress broadcasts into the owning service's cache map and re-broadcasts
 * them under the service's own AudioCache actions. Each action is keyed by the FROM_URI extra and
 * acts only when that URI is non-empty and already present in service.cache, so downloads the map
 * does not track are ignored. DOWNLOADING and DOWNLOADED update the status and are forwarded with
 * the target path. CANCELLED only updates the status, and ERROR updates it and forwards a message.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {

				if (this.service.cache.contains(uri)) {
					String path = intent
							.getStringExtra("com.jalrovan.maha.extra.TO_PATH");
					service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
					this.service.broadcastDownloading(uri, path);
				}
			}
		}
		// This is a plain if rather than else if, but the action strings all differ, so at most
		// one branch matches any intent.
		if ("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (this.service.cache.contains(uri)) {
					String path = intent
							.getStringExtra("com.jalrovan.maha.extra.TO_PATH");
					this.service.cache.setDownloaded(uri, true);
					this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(
							"com.jalrovan.maha.extra.AUTOPLAY", false);
					this.service.broadcastDownloaded(uri, path, autoplay);
				}
			}
		} else if ("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (this.service.cache.contains(uri)) {
					service.cache.setStatus(uri, CacheStatus.CANCELLED);
				}
			}
		} else if ("com.jalrovan.maha.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (this.service.cache.contains(uri)) {
					service.cache.setStatus(uri, CacheStatus.ERROR);
					String message = intent
							.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR broadcast, whose
					// FILE extra is empty and which carries no URI.
					if (message != null && message.length() > 0)
						this.service.broadcastErrorMessage(uri, message);
					else
						this.service.broadcastUnknownError();
				}
			}
		}
	}
}
