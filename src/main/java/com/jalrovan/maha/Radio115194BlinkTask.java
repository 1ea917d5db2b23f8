/*
 * Each run flips the view once and does not repost, so something else must run it repeatedly. With
 * timeHidden true, the view becomes visible and the flag turns false, so two runs return to the
 * start.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Blinks the time while playback is paused: each tick flips the time view between visible and
 * invisible, with timeHidden holding the phase.
 */
final class Radio115194BlinkTask implements Runnable
{
	final Radio115194 activity;

	Radio115194BlinkTask(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if (activity.timeText != null)
		{
			activity.timeText.setVisibility(activity.timeHidden ? View.VISIBLE : View.INVISIBLE);
			activity.timeHidden = !activity.timeHidden;
		}
	}
}
