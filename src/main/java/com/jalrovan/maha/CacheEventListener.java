/*
 * Forwards every status change straight to AudioCacheService.broadcastStatusChange, with no
 * filtering and no state of its own.
 */
package com.jalrovan.maha;

/**
 * Passes status changes of the cache map on to the screens as AudioCache STATUS_CHANGE broadcasts.
 */
public class CacheEventListener implements CacheListener {
	final AudioCacheService service;

	public CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
	}
}
