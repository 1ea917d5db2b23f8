/*
 * While dragging, only the time text follows the thumb; the seek and the cache write happen once,
 * on release, not at every step.
 */
package com.jalrovan.maha;

import android.widget.SeekBar;

/**
 * Shows the dragged position as it moves. On release the service seeks there when it is on the
 * track shown, and the position is kept in the cache so Play starts from it.
 */
final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast13666_Episode episode;

	EpisodeSeekBarListener(Podcast13666_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls made by the timers pass fromUser false, so they leave the text to
		// those timers.
		if (fromUser) {
			episode.setCurrentTimeText(TimeFormatter.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		// isCurrentTrackActive guards the audioService dereference below, so another track's
		// playback is never moved.
		if (episode.isCurrentTrackActive()) {
			episode.audioService.seekTo(progress);
		}
		if (episode.audioCache != null) {
			episode.audioCache.setProgress(episode.getCurrentUri(), progress);
		}
	}
}
