package com.jalrovan.maha;

/**
 * Podcast13663's position timer tick: while the service plays this playlist, the position
 * display is brought up to date on the UI thread.
 */
final class PlaylistCallback implements Runnable {
	final Podcast13663 activity;
	
	PlaylistCallback(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if (activity.audioService != null && activity.isPlaylistPlaying()) {
			activity.runOnUiThread(activity.pendingRunnable);
		}
	}
}
