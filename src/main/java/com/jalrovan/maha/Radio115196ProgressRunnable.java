/*
 * The runnable needs both the service and the time view; without either it neither updates nor
 * reposts, and the loop stops until posted again. Reposting also ends once the service stops
 * playing.
 */
package com.jalrovan.maha;

/**
 * Shows the playing position, then posts itself again a second later while playback continues.
 */
final class Radio115196ProgressRunnable implements Runnable {
	final Radio115196 radio;

	Radio115196ProgressRunnable(Radio115196 radio) {
		this.radio = radio;
	}

	public void run() {
		if ((this.radio.audioService != null) && (this.radio.currentTimeView != null)) {
			// The position is read once, and that value drives both the bar and the text.
			int i = this.radio.audioService.getPosition();
			if (this.radio.seekBar != null)
				this.radio.seekBar.setProgress(i);
			// A position of -1 reads 0:00. formatTime alone would give the same for any negative
			// value.
			this.radio.setTimeText((i != -1) ? TimeFormatter.formatTime(i) : "0:00");
			// One repost at a time, however often updateNowPlaying has posted it.
			this.radio.currentTimeView.removeCallbacks(this.radio.progressUpdater);
			if (this.radio.audioService.isPlaying())
				this.radio.currentTimeView.postDelayed(this.radio.progressUpdater, 1000L);
		}
	}
}
