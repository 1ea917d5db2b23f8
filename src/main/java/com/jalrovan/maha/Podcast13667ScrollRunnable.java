/*
 * trackInfoScrollY is read at run time, so whatever offset is stored when the runnable executes is
 * applied. The horizontal offset is set to 0.
 */
package com.jalrovan.maha;

import android.widget.ScrollView;

/**
 * Scrolls Podcast13667's track info view back to the stored vertical offset.
 */
final class Podcast13667ScrollRunnable implements Runnable {
	final Podcast13667 podcast;
	final ScrollView scrollView;
	
	Podcast13667ScrollRunnable(Podcast13667 podcast, ScrollView scrollView) {
		this.podcast = podcast;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, podcast.trackInfoScrollY);
	}
}
