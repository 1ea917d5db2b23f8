/*
 * trackInfoScrollY is read when the runnable executes, not when it is built, so the offset stored
 * at that moment is used. scrollTo also sets the horizontal offset to 0.
 */
package com.jalrovan.maha;

import android.widget.ScrollView;

/**
 * Scrolls Podcast13663's track info view back to the stored vertical offset.
 */
final class Podcast13663ScrollPositionRestorer implements Runnable {
	final Podcast13663 activity;
	final ScrollView scrollView;
	
	Podcast13663ScrollPositionRestorer(Podcast13663 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
