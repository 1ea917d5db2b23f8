/*
 * Reads trackInfoScrollY at run time. For example, a stored 240 scrolls the view to y 240, with x
 * set to 0.
 */
package com.jalrovan.maha;

import android.widget.ScrollView;

/**
 * Scrolls the track info view back to its saved offset once it is laid out.
 */
final class Radio115194ScrollTask implements Runnable
{
	final Radio115194 activity;
	final ScrollView scrollView;

	Radio115194ScrollTask(final Radio115194 activity, final ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
