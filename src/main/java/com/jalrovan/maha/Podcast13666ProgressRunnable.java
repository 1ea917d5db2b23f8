/*
 * Posted to the UI thread by Podcast13666ProgressTick. A single getPosition call feeds both the
 * bar and setCurrentTimeText, so they show the same moment.
 */
package com.jalrovan.maha;

/**
 * Shows the service's playback position in Podcast13666's seek bar and time view.
 */
final class Podcast13666ProgressRunnable implements Runnable {
	final Podcast13666 activity;
	
	Podcast13666ProgressRunnable(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if (activity.audioService != null) {
			final int position = activity.audioService.getPosition();
			if (activity.seekBar != null) {
				activity.seekBar.setProgress(position);
			}
			// The text is set even when seekBar is null.
			activity.setCurrentTimeText(TimeFormatter.formatTime(position));
		}
	}
}
