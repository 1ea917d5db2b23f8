/*
 * A plain record whose fields start as empty strings, NONE and not downloaded, so any field of
 * empty() can be read without null checks.
 */
package com.jalrovan.maha;

/**
 * One entry of the cache map. progress is the saved play position, -1 when none is known.
 */
public class CacheItem {
	String uri = "";
	String path = "";
	String title = "";
	CacheStatus status = CacheStatus.NONE;
	boolean downloaded = false;
	int progress = -1;

	static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public CacheStatus getStatus() {
		return status;
	}
}
