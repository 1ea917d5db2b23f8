/*
 * Sets the seek bar and time text from the player's position, then reposts progressUpdater a
 * second later while playing, giving a once-a-second loop that ends when playback stops. Without a
 * seek bar the repost uses currentTimeText, so that view must exist while playing.
 */
package com.jalrovan.maha;

final class Radio115197ProgressTask implements Runnable {
	final Radio115197 radio;
	
	Radio115197ProgressTask(Radio115197 radio) {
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
					Radio115197.setTimeText(radio, Radio115197.formatTime(progress));
				} else {
					radio.seekBar.setProgress(progress);
					Radio115197.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressUpdater, 1000);
				}
			} else {
				// Without a seek bar the time view hosts the repost.
				final int progress = radio.audioService.getPosition();
				if (progress != -1) {
					Radio115197.setTimeText(radio, Radio115197.formatTime(progress));
				} else {
					Radio115197.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeText.postDelayed(radio.progressUpdater, 1000);
				}
			}
		}
    }
}
