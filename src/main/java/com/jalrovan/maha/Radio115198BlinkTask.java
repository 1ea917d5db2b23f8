package com.jalrovan.maha;

import android.view.View;

/**
 * Each run toggles the current-time view's visibility, with timeHidden serving as the toggle
 * state.
 */
final class Radio115198BlinkTask implements Runnable {
	final Radio115198 radio;
	
	Radio115198BlinkTask(Radio115198 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Nothing changes while the view is missing; the toggle keeps its value.
		if (radio.timeCurrentView != null) {
			if (radio.timeHidden) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.timeHidden = !radio.timeHidden;
		}
    }
}
