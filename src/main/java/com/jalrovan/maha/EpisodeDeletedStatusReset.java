/*
 * Reaches the screen through the receiver's episode field, replaces the notice with STOPPED's
 * label, then refreshes the download menu items.
 */
package com.jalrovan.maha;

/**
 * Blanks the "deleted" notice and refreshes the download menu items.
 */
final class EpisodeDeletedStatusReset implements Runnable {
	final Podcast13666_Episode$AudioCacheServiceReceiver receiver;

	EpisodeDeletedStatusReset(Podcast13666_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		receiver.episode.setStatusText(CacheStatus.STOPPED);
		receiver.episode.updateDownloadMenuItems();
	}
}
