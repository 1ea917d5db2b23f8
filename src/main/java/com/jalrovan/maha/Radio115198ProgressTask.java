/*
 * Sets the seek bar and current-time text from the player's position, reposting timeUpdater a
 * second later while playing, so the loop ends when playback stops. Without a seek bar it calls
 * showsCurrentTime first and reposts through timeCurrentView.
 */
package com.jalrovan.maha;

final class Radio115198ProgressTask implements Runnable {
	final Radio115198 radio;
	
	Radio115198ProgressTask(Radio115198 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				final int progress = radio.audioService.getPosition();
				// A position of -1 goes to the seek bar unchanged while the text shows 0:00.
				if (progress != -1) {
					radio.seekBar.setProgress(progress);
					Radio115198.setCurrentTime(radio, Radio115198.formatTime(progress));
				} else {
					radio.seekBar.setProgress(progress);
					Radio115198.setCurrentTime(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.timeUpdater, 1000);
				}
			} else {
				Radio115198.showsCurrentTime();
				final int progress = radio.audioService.getPosition();
				if (progress != -1) {
					Radio115198.setCurrentTime(radio, Radio115198.formatTime(progress));
				} else {
					Radio115198.setCurrentTime(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000);
				}
			}
		}
    }
}
