/*
 * Walks a playlist on a background thread and brings each cached item's downloaded flag and status
 * in line with the network, the file on disk and what the AudioService is doing. doInBackground
 * only calls AudioCacheService setters and download. The UI thread then refreshes the screen's
 * list in onPostExecute, and only when a setter marked a change. Without an AudioService the pass
 * only checks downloaded flags.
 */
package com.jalrovan.maha;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.io.File;

/**
 * Background pass that reconciles cache entries with network state and the player; returns true if
 * any entry changed so the list gets redrawn. A list screen starts it once the AudioCacheService
 * has loaded that screen's cache file, handing over what it holds at that moment.
 */
final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * Only screen is used on the UI thread, to reach its list adapter; the other three are read in
	 * the background and may be null.
	 */
	final ListActivity screen;
	final Playlist playlist;
	final AudioService audioService;
	final AudioCacheService audioCacheService;
	
	CacheSyncTask(ListActivity screen, Playlist playlist, AudioService audioService,
			AudioCacheService audioCacheService) {
		this.screen = screen;
		this.playlist = playlist;
		this.audioService = audioService;
		this.audioCacheService = audioCacheService;
	}
	
	/**
	 * Returns true if the cached copy of the given file is on disk.
	 */
	private boolean isCachedFileAvailable(String key) {
		// A null or empty key gives false without touching the file system; otherwise the cache
		// service maps the key to a path, which is checked with File.exists.
		return key != null && key.length() > 0 && new File(audioCacheService.getPath(key)).exists();
	}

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
		CacheStatus status;
		
		// With no playlist or no cache service there is nothing to compare, so the pass returns
		// false.
		if ((playlist != null) && (audioCacheService != null)) {
		    isWifiAvailable = NetworkUtils.isWifiAvailable();
		    isConnected = NetworkUtils.isNetworkAvailable();
		
		    if (audioService != null) {
		    	// The player's current item counts only when the service is on this same playlist;
		    	// otherwise items are compared against AudioItem.empty().
		    	isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		    	if (isCurrentPlaylist) {
		            currentPlaylistItem = audioService.getCurrentItem();
		    	}
		    	else {
		    		currentPlaylistItem = AudioItem.empty();
		    	}
    		
		    	changed = false;
				index = 0;
		        count = playlist.size();
		    	// isCancelled is checked before each item, so a cancelled pass stops part way;
		    	// AsyncTask then calls onCancelled instead of onPostExecute, so no redraw happens.
		    	while ((index < count) && !isCancelled()) {
	                playlistItem = playlist.getItem(index);
				
	                if (playlistItem != null) {
	                    itemKey = playlistItem.getUri();
					
	                    isCurrentItem = playlistItem.isSameItem(currentPlaylistItem);
					
	                    if (audioCacheService.contains(itemKey)) {
	                    	cacheItem = audioCacheService.getCacheItem(itemKey);
						
	                        // The downloaded flag is cleared unless Wi-Fi is available and the
	                        // cached file is there.
	                        if (cacheItem.isDownloaded() && !(isWifiAvailable && isCachedFileAvailable(itemKey))) {
	                            audioCacheService.setDownloaded(itemKey, false);
	                            changed = true;
	                        }
					
	                        // With a connection, a QUEUED item whose file is absent is sent to
	                        // download if it is downloadable; with no connection, QUEUED falls to
	                        // the test below and never matches it.
	                        status = cacheItem.getStatus();
	                        if (isConnected && status == CacheStatus.QUEUED) {
	                            if (playlistItem.isDownloadable() && !isCachedFileAvailable(itemKey)) {
	                                audioCacheService.download(playlistItem.getUri(), false, false);
	                            }
	                        }
	                        else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING)
	                                && (!isCurrentPlaylist || !isCurrentItem)) {
	                            // An item still marked PLAYING or STREAMING that is not the
	                            // player's current item on this playlist is set to STOPPED.
	                            audioCacheService.setStatus(itemKey, CacheStatus.STOPPED);
	                            changed = true;
	                        }
	                    }
					
	                    // This runs whether or not the item is in the cache, and marks a change on
	                    // every pass while the item plays or is paused, even if the status already
	                    // matched.
	                    if (isCurrentPlaylist && isCurrentItem) {
	                        if (audioService.isPlaying()) {
	                            if (audioService.isStreaming()) {
	                                audioCacheService.setStatus(itemKey, CacheStatus.STREAMING);
	                                changed = true;
	                            }
	                            else {
	                                audioCacheService.setStatus(itemKey, CacheStatus.PLAYING);
	                                changed = true;
	                            }
	                        } else if (audioService.isPaused()) {
	                            audioCacheService.setStatus(itemKey, CacheStatus.PAUSED);
	                            changed = true;
	                        }
	                    }
	                }
	            
		            index++;
		    	}
		    }
		    else {
		    	changed = false;
				index = 0;
		        count = playlist.size();
		    	while ((index < count) && !isCancelled()) {
	                playlistItem = playlist.getItem(index);
				
	                if (playlistItem != null) {
	                    itemKey = playlistItem.getUri();
				
	                    // Same downloaded-flag rule as above; statuses are not touched when there
	                    // is no AudioService.
	                    if (audioCacheService.contains(itemKey)
	                            && audioCacheService.getCacheItem(itemKey).isDownloaded()
	                            && !(isWifiAvailable && isCachedFileAvailable(itemKey))) {
	                        audioCacheService.setDownloaded(itemKey, false);
	                        changed = true;
	                    }
	                }
	                
	                index++;
		    	}
		    }
		}
		else {
		    changed = false;
		}
		
		return changed;
    }

	@Override
    protected final void onPostExecute(final Boolean result) {
        // The adapter is cast to BaseAdapter, so any other adapter type throws ClassCastException;
        // a null adapter is skipped.
        if ((!isCancelled()) && (result)) {
            ListAdapter adapter = screen.getListAdapter();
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
