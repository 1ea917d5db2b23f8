/*
 * A one-method callback that CacheEventListener implements to turn changes into broadcasts.
 */
package com.jalrovan.maha;

/**
 * Told by the cache map when the status of an entry changes.
 */
public interface CacheListener {

	void onStatusChanged(String uri, CacheStatus status);
}
