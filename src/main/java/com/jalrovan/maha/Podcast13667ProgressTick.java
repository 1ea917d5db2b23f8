/*
 * The tick performs only the checks. With the service bound and this playlist playing,
 * podcast.uiUpdater is handed to runOnUiThread; otherwise the tick is skipped.
 */
package com.jalrovan.maha;

/**
 * Podcast13667's position timer tick: while the service plays this playlist, the position
 * display is brought up to date on the UI thread.
 */
final class Podcast13667ProgressTick implements Runnable {
	final Podcast13667 podcast;
	
	Podcast13667ProgressTick(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		if (podcast.audioService != null && podcast.isPlaylistPlaying()) {
			podcast.runOnUiThread(podcast.uiUpdater);
		}
	}
}
