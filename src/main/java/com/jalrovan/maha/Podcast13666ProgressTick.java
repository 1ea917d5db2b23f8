/*
 * Both checks must pass, so an unbound service, or one not playing this playlist, posts nothing.
 * The UI work itself is activity.progressUpdater.
 */
package com.jalrovan.maha;

/**
 * Podcast13666's position timer tick: while the service plays this playlist, the position
 * display is brought up to date on the UI thread.
 */
final class Podcast13666ProgressTick implements Runnable {
	final Podcast13666 activity;
	
	Podcast13666ProgressTick(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if (activity.audioService != null && activity.isPlayingPlaylist()) {
			activity.runOnUiThread(activity.progressUpdater);
		}
	}
}
