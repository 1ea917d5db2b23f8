/*
 * Each run flips the radio's current-time view between visible and invisible, keeping the state in
 * timeHidden; a null view leaves the flag unchanged.
 */
package com.jalrovan.maha;

import android.view.View;

final class Radio115197BlinkTask implements Runnable {
	final Radio115197 radio;
	
	Radio115197BlinkTask(Radio115197 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		if (radio.currentTimeText != null) {
			if (radio.timeHidden) {
				radio.currentTimeText.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeText.setVisibility(View.INVISIBLE);
			}
			radio.timeHidden = !radio.timeHidden;
		}
    }
}
