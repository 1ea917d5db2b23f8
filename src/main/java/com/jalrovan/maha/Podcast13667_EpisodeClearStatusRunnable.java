/*
 * Reaches the screen through receiver.episode. STOPPED is shown first, so refreshMenuItems runs
 * after the notice is cleared.
 */
package com.jalrovan.maha;

/**
 * Blanks the "deleted" notice and refreshes the download menu items.
 */
final class Podcast13667_EpisodeClearStatusRunnable implements Runnable {
	final Podcast13667_Episode$AudioCacheServiceReceiver receiver;

	Podcast13667_EpisodeClearStatusRunnable(Podcast13667_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		receiver.episode.showStatus(CacheStatus.STOPPED);
		receiver.episode.refreshMenuItems();
	}
}
