/*
 * As a ProgressTimer.TickListener, onTick runs on the main looper once per period while the timer
 * runs. isPlayingCurrent gates the update, and a missing bar skips it.
 */
package com.jalrovan.maha;

/**
 * Moves the bar only while the service is on this playlist and this exact track, so another
 * track's position never shows here.
 */
final class Podcast13667_EpisodeTickerCallback implements ProgressTimer.TickListener {
	final Podcast13667_Episode episode;

	Podcast13667_EpisodeTickerCallback(Podcast13667_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onTick() {
		if (episode.isPlayingCurrent() && episode.getSeekBar() != null) {
			// One getPosition call drives both the bar and the label.
			int position = episode.audioService.getPosition();
			episode.seekBar.setProgress(position);
			episode.setCurrentTime(TimeFormatter.formatTime(position));
		}
	}
}
