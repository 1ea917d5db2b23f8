/*
 * Scrolls the given ScrollView to x 0 and the screen's trackInfoScrollY, read when run rather than
 * when built.
 */
package com.jalrovan.maha;

import android.widget.ScrollView;

final class Radio115198ScrollTask implements Runnable {
	final Radio115198 radio;
	final ScrollView scrollView;
	
	Radio115198ScrollTask(Radio115198 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}
}
