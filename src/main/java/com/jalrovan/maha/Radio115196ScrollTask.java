/*
 * Scrolling works only after layout. The y offset is read from trackInfoScrollY when the task
 * runs, not when it is built, and x is always 0.
 */
package com.jalrovan.maha;

import android.widget.ScrollView;

/**
 * Scrolls the track info view back to its saved offset once it is laid out.
 */
final class Radio115196ScrollTask implements Runnable {
	final Radio115196 radio;
	final ScrollView scrollView;

	Radio115196ScrollTask(Radio115196 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	public void run() {
		this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
	}
}
