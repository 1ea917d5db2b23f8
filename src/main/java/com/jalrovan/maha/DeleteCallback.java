/*
 * Called from DeleteTask.onPostExecute; a failed delete changes nothing, so the entry keeps its
 * downloaded flag and status.
 */
package com.jalrovan.maha;

/**
 * Finishes AudioCacheService.deleteCachedFile once DeleteTask has removed the file: the entry is no
 * longer downloaded, is READY again, and the screens get DELETED.
 */
public class DeleteCallback {
	final AudioCacheService service;
	final String uri;
	final String path;

	public DeleteCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * The flag, the status and the DELETED broadcast are updated only together.
	 */
	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setDownloaded(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, path);
		}
	}
}
