/*
 * Runs on the UI thread once Podcast13663ProgressTick hands it over. It reads the service position
 * once and writes that one value to both the seek bar and the current-time text.
 */
package com.jalrovan.maha;

import android.widget.TextView;

/**
 * Shows the service's playback position in Podcast13663's seek bar and time view.
 */
final class Podcast13663ProgressRunnable implements Runnable {
	final Podcast13663 activity;
	
	Podcast13663ProgressRunnable(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Nothing is shown until the audio service is bound. Both views get the same position, so
		// within one run they agree.
		if (activity.audioService != null) {
			final int position = activity.audioService.getPosition();
			if (activity.seekBar != null) {
				activity.seekBar.setProgress(position);
			}
			// Looked up here as well, since onStop drops the cached views.
			if (activity.timeCurrentView == null) {
				activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
			}
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setText(TimeFormatter.formatTime(position));
			}
		}
	}
}
