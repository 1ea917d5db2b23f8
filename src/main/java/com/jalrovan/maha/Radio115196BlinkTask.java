/*
 * Each run flips the visibility once, so a full blink takes two runs. Without a time view nothing
 * changes and the phase is kept.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Blinks the time while playback is paused: each tick hides or shows the time view, with
 * timeHidden holding the phase.
 */
final class Radio115196BlinkTask implements Runnable {
	final Radio115196 radio;

	Radio115196BlinkTask(Radio115196 radio) {
		this.radio = radio;
	}

	public void run() {
		if (this.radio.currentTimeView != null) {
			this.radio.currentTimeView.setVisibility(this.radio.timeHidden ? View.VISIBLE : View.INVISIBLE);
			this.radio.timeHidden = !this.radio.timeHidden;
		}
	}
}
