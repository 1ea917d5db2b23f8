/*
 * The tick only checks that the service is bound and that this playlist is playing. All view
 * changes are left to activity.progressUpdater, which runOnUiThread runs on the UI thread.
 */
package com.jalrovan.maha;

/**
 * Podcast13663's position timer tick: while the service plays this playlist, the position
 * display is brought up to date on the UI thread.
 */
final class Podcast13663ProgressTick implements Runnable {
	final Podcast13663 activity;
	
	Podcast13663ProgressTick(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if (activity.audioService != null && activity.isPlaylistPlaying()) {
			activity.runOnUiThread(activity.progressUpdater);
		}
	}
}
