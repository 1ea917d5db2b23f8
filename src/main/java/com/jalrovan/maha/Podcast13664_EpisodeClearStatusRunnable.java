/*
 * Reaches the screen through receiver.episode. STOPPED is set before updateMenuItems runs, so the
 * menu is refreshed after the notice is cleared.
 */
package com.jalrovan.maha;

/**
 * Blanks the "deleted" notice and refreshes the download menu items.
 */
final class Podcast13664_EpisodeClearStatusRunnable implements Runnable {
	final Podcast13664_Episode$AudioCacheServiceReceiver receiver;

	Podcast13664_EpisodeClearStatusRunnable(Podcast13664_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		receiver.episode.setPlaybackStatus(CacheStatus.STOPPED);
		receiver.episode.updateMenuItems();
	}
}
