/*
 * Each constant holds only a string resource id, and getLabel resolves it against the given
 * Context on every call, so the text follows that context's resources.
 */
package com.jalrovan.maha;

import android.content.Context;

/**
 * The state of one track in the audio cache, and of its playback as the cache records it. name()
 * travels in the STATUS extra of STATUS_CHANGE.
 */
public enum CacheStatus {
	/**
	 * Renaming a constant changes the STATUS value that receivers of STATUS_CHANGE get.
	 */
	NONE(R.string.cache_status_none),
	READY(R.string.cache_status_ready),
	QUEUED(R.string.cache_status_queued),
	DOWNLOADING(R.string.cache_status_downloading),
	DOWNLOADED(R.string.cache_status_downloaded),
	CANCELLED(R.string.cache_status_cancelled),
	ERROR(R.string.cache_status_error),
	PLAYING(R.string.cache_status_playing),
	STREAMING(R.string.cache_status_streaming),
	PAUSED(R.string.cache_status_paused),
	STOPPED(R.string.cache_status_stopped);

	/**
	 * Holding an id rather than text keeps the enum free of any Context.
	 */
	private final int labelId;

	private CacheStatus(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * The text a status line shows for it.
	 */
	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
