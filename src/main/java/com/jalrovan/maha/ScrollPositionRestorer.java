/*
 * The offset is read when the task runs, not when it is built, so a later change to
 * trackInfoScrollY still applies. The x offset is always 0.
 */
package com.jalrovan.maha;

import android.widget.ScrollView;

/**
 * Scrolls Podcast13666's track info view back to the stored vertical offset.
 */
final class ScrollPositionRestorer implements Runnable {
	final Podcast13666 activity;
	final ScrollView scrollView;
	
	ScrollPositionRestorer(Podcast13666 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
