/*
 * Serves Podcast13664_Episode. Each run copies the service position to the bar and the time label,
 * then posts the next run on the seek bar.
 */
package com.jalrovan.maha;

/**
 * Reschedules itself every 1000 ms and stops on its own once playback stops, the bar is gone or
 * the service unbinds.
 */
final class ProgressUpdater implements Runnable {
	final Podcast13664_Episode episode;

	ProgressUpdater(Podcast13664_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
		// If a check fails, nothing is posted, so the chain must be posted again to resume.
		if (episode.getSeekBar() != null && episode.audioService != null
				&& episode.audioService.isPlaying()) {
			int position = episode.audioService.getPosition();
			episode.seekBar.setProgress(position);
			episode.setCurrentTime(TimeFormatter.formatTime(position));
			episode.seekBar.postDelayed(this, 1000);
		}
	}
}
