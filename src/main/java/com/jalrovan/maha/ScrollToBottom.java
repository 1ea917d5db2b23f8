package com.jalrovan.maha;

import android.widget.ScrollView;

/**
 * Scrolls Podcast13663's track info view back to the stored vertical offset.
 */
final class ScrollToBottom implements Runnable {
	final Podcast13663 activity;
	final ScrollView scrollView;
	
	ScrollToBottom(Podcast13663 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
