package com.jalrovan.maha;

import android.content.Context;

/**
 * PlaylistAdapter2 under the names Podcast13666 uses.
 */
final class PodcastListAdapter extends PlaylistAdapter2 {

	PodcastListAdapter(Context context, Playlist playlist, AudioCacheService cache, int rowLayoutId) {
		super(context, playlist, cache, rowLayoutId);
	}

	void setAudioCache(AudioCacheService cache) {
		setAdapterListener(cache);
	}

	void setListener(AdapterListener cache) {
		setAdapterListener(cache);
	}
}
