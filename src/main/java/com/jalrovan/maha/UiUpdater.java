/*
 * Runs once per call and never reposts itself. Without the service nothing happens, and the
 * position, read once, drives both the bar and the m:ss text.
 */
package com.jalrovan.maha;

import android.widget.TextView;

/**
 * Shows the service's playback position in Podcast13667's seek bar and time view.
 */
final class UiUpdater implements Runnable {
	final Podcast13667 podcast;
	
	UiUpdater(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		if (podcast.audioService != null) {
			final int position = podcast.audioService.getPosition();
			if (podcast.seekBar != null) {
				podcast.seekBar.setProgress(position);
			}
			// Looked up here as well, since onStop drops the cached views.
			if (podcast.timeCurrentView == null) {
				// findViewById may still return null when the layout lacks the view, so the result
				// is checked again.
				podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
			}
			if (podcast.timeCurrentView != null) {
				podcast.timeCurrentView.setText(TimeFormatter.formatTime(position));
			}
		}
	}
}
