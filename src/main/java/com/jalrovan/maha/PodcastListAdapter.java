/*
 * Status text comes from PlaylistAdapter first. Only when that result is empty, a cache is set and
 * the item is non-null does the row look up the cache status by URI.
 */
package com.jalrovan.maha;

import android.content.Context;

/**
 * The rows of a podcast list: as PlaylistAdapter's, and a row the player is not on shows what
 * the audio cache knows of its item (downloading, downloaded, failed ...).
 */
class PodcastListAdapter extends PlaylistAdapter {
	/**
	 * Read on every status request, so replacing it through setAdapterListener changes what the
	 * rows show on their next redraw.
	 */
	AdapterListener cache;

	/**
	 * cache may be null while the cache service is not bound.
	 */
	PodcastListAdapter(Context context, Playlist playlist, AudioCacheService cache, int rowLayoutId) {
		super(context, playlist, rowLayoutId);
		this.cache = cache;
	}

	/**
	 * The cache the rows read; null while the screen is stopped.
	 */
	void setAdapterListener(AdapterListener cache) {
		this.cache = cache;
		// notifyDataSetChanged makes every row redraw and read the new cache, or no cache when it
		// is null.
		notifyDataSetChanged();
	}

	@Override
	String getStatusText(int position, AudioItem item) {
		String text = super.getStatusText(position, item);
		if (text.length() == 0 && cache != null && item != null) {
			CacheStatus status = cache.getStatus(item.getUri());
			// As on the episode screens, READY and STOPPED leave the line blank.
			if (status != CacheStatus.READY && status != CacheStatus.STOPPED) {
				text = status.getLabel(context);
			}
		}
		return text;
	}
}
