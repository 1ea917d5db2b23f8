/*
 * Scrolls the given ScrollView to x 0 and the screen's trackInfoScrollY, read when run rather than
 * when built.
 */
package com.jalrovan.maha;

import android.widget.ScrollView;

final class Radio115197ScrollTask implements Runnable {
	final Radio115197 radio;
	final ScrollView scrollView;
	
	Radio115197ScrollTask(Radio115197 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
