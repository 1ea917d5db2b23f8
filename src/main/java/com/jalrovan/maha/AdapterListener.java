/*
 * Contract for a per-uri cache store that list adapters and screens query and update, with status
 * changes reported to the registered CacheListener. In AudioCacheMap, the implementation here,
 * getters on an unknown uri answer from an empty item while setters create the entry.
 */
package com.jalrovan.maha;

/**
 * Per-uri cache entries as the list adapters and screens read and write them: status, saved play
 * position ("progress"), path of the cached file, title and downloaded flag. AudioCacheMap holds
 * them; AudioCacheService passes them through.
 */
public interface AdapterListener {

	CacheItem getCacheItem(String uri);

	String getCacheFolder();

	void setListener(CacheListener listener);

	void setProgress(String uri, int percentage);

	void setProgressStatus(String uri, int percentage, CacheStatus status);

	void setStatus(String uri, CacheStatus status);

	void setPath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	boolean contains(String uri);

	boolean isCached(String uri);

	int getProgress(String uri);

	CacheStatus getStatus(String uri);

	String getPath(String uri);

	String getTitle(String uri);

	String createPath(String uri);
}
