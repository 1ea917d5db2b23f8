package com.jalrovan.maha;

/**
 * Podcast13667's position timer tick: while the service plays this playlist, the position
 * display is brought up to date on the UI thread.
 */
final class ActionCallback implements Runnable {
	final Podcast13667 podcast;
	
	ActionCallback(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		if (podcast.audioService != null && podcast.isPlaylistPlaying()) {
			podcast.runOnUiThread(podcast.uiUpdater);
		}
	}
}
