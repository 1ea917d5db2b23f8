package com.jalrovan.maha;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Background pass that reconciles cache entries with network state and the player; returns true if
 * any entry changed so the list gets redrawn.
 */
final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
	Radio115197 radio;

	@Override
    protected final Boolean doInBackground(final Void... args) {
		boolean changed;
		CacheItem cacheItem;
		String itemKey;
		AudioItem playlistItem;
		int index;
		int count;
		boolean isWifiAvailable;
		boolean isConnected;
		boolean isCurrentPlaylist;
		boolean isCurrentItem;
		AudioItem currentPlaylistItem;
		CacheStatus aCacheStatus;
		
		// Without a playlist or a cache service there is nothing to reconcile, and the result is
		// false.
		if ((radio.playlist != null) && (radio.audioCacheService != null)) {
		    // Network state is read once per pass, so every item is judged against the same
		    // snapshot.
		    isWifiAvailable = NetworkUtils.isWifiAvailable();
		    isConnected = NetworkUtils.isNetworkAvailable();
		
		    if (radio.audioService != null) {
		    	isCurrentPlaylist = radio.playlist.isSame(radio.audioService.getPlaylist());
		    	// When the service plays another playlist, an empty item stands in, so no entry
		    	// here matches as current.
		    	if (isCurrentPlaylist) {
		            currentPlaylistItem = radio.audioService.getCurrentItem();
		    	}
		    	else {
		    		currentPlaylistItem = AudioItem.empty();
		    	}
    		
		    	changed = false;
				index = 0;
		        count = radio.playlist.size();
		    	// Checked before each item so cancellation stops the loop between items.
		    	while ((index < count) && !isCancelled()) {
	                playlistItem = radio.playlist.getItem(index);
				
	                // Null playlist entries are skipped without touching the cache.
	                if (playlistItem != null) {
	                    itemKey = playlistItem.getKey();
					
	                    isCurrentItem = playlistItem.isSameAs(currentPlaylistItem);
					
	                    if (radio.audioCacheService.contains(itemKey)) {
	                    	cacheItem = radio.audioCacheService.getCacheItem(itemKey);
						
	                        // The downloaded flag is cleared unless Wi-Fi is available and the
	                        // item is protected.
	                        if (cacheItem.isDownloaded() && !(isWifiAvailable && Radio115197.isProtected(radio, itemKey))) {
	                            radio.audioCacheService.setDownloaded(itemKey, false);
	                            changed = true;
	                        }
					
	                        aCacheStatus = cacheItem.getStatus();
	                        // A queued entry is downloaded only while connected, when the item
	                        // allows it and its file is missing.
	                        if (isConnected && aCacheStatus == CacheStatus.QUEUED) {
	                            if (playlistItem.isDownloadable() && !playlistItem.getFile().exists()) {
	                                radio.audioCacheService.download(playlistItem.getKey(), false, false);
	                            }
	                        }
	                        else if ((aCacheStatus == CacheStatus.PLAYING || aCacheStatus == CacheStatus.STREAMING)
	                                && (!isCurrentPlaylist || !isCurrentItem)) {
	                            // A PLAYING or STREAMING entry that is not the current item of the
	                            // current playlist is reset to STOPPED.
	                            radio.audioCacheService.setStatus(itemKey, CacheStatus.STOPPED);
	                            changed = true;
	                        }
	                    }
					
	                    // The current item's status then follows the player: streaming, playing or
	                    // paused; any other player state leaves it unchanged.
	                    if (isCurrentPlaylist && isCurrentItem) {
	                        if (radio.audioService.isPlaying()) {
	                            if (radio.audioService.isStreaming()) {
	                                radio.audioCacheService.setStatus(itemKey, CacheStatus.STREAMING);
	                                changed = true;
	                            }
	                            else {
	                                radio.audioCacheService.setStatus(itemKey, CacheStatus.PLAYING);
	                                changed = true;
	                            }
	                        } else if (radio.audioService.isPaused()) {
	                            radio.audioCacheService.setStatus(itemKey, CacheStatus.PAUSED);
	                            changed = true;
	                        }
	                    }
	                }
	            
		            index++;
		    	}
		    }
		    else {
		    	// Without the playback service only downloaded flags are checked; statuses stay as
		    	// they are.
		    	changed = false;
				index = 0;
		        count = radio.playlist.size();
		    	while ((index < count) && !isCancelled()) {
	                playlistItem = radio.playlist.getItem(index);
				
	                if (playlistItem != null) {
	                    itemKey = playlistItem.getKey();
				
	                    if (radio.audioCacheService.contains(itemKey)
	                            && radio.audioCacheService.getCacheItem(itemKey).isDownloaded()
	                            && !(isWifiAvailable && Radio115197.isProtected(radio, itemKey))) {
	                        radio.audioCacheService.setDownloaded(itemKey, false);
	                        changed = true;
	                    }
	                }
	                
	                index++;
		    	}
		    }
		}
		else {
		    if (radio.playlist != null) {
		    	final AudioCacheService cacheService = radio.audioCacheService;
		    }
		    changed = false;
		}
		
		return new Boolean(changed);
    }

	@Override
    protected final void onPostExecute(final Boolean result) {
        // Redraws only after an uncancelled pass that changed something; the adapter is cast to
        // BaseAdapter.
        if ((!isCancelled()) && (result)) {
            ListAdapter adapter = radio.getListAdapter();
            if (adapter != null) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            }
        }
    }

	@Override
    protected final void onCancelled() {
		// Nothing to do
    }
}
