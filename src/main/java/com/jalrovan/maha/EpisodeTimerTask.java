/*
 * Handles ProgressTimer ticks by copying the service position into the seek bar and the
 * current-time text.
 */
package com.jalrovan.maha;

/**
 * Moves the bar only while the service is on this playlist and this exact track, so another
 * track's position never shows here.
 */
final class EpisodeTimerTask implements ProgressTimer.TickListener {
	final Podcast13666_Episode episode;

	EpisodeTimerTask(Podcast13666_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onTick() {
		if (episode.isCurrentTrackActive() && episode.getSeekBar() != null) {
			// Reached only when isCurrentTrackActive is true, which is what allows audioService to
			// be used here without a null check.
			int position = episode.audioService.getPosition();
			episode.seekBar.setProgress(position);
			episode.setCurrentTimeText(TimeFormatter.formatTime(position));
		}
	}
}
