/*
 * Needs both a bound service and the time view, since the view is the handler it reposts on.
 * Without either, the chain ends.
 */
package com.jalrovan.maha;

/**
 * Shows the playing position, then posts itself again a second later while playback continues.
 */
final class PositionUpdater implements Runnable
{
	final Radio115194 activity;

	PositionUpdater(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if ((activity.audioService != null) && (activity.timeText != null))
		{
			int position = activity.audioService.getPosition();
			if (activity.seekBar != null)
				activity.seekBar.setProgress(position);
			// A position of -1 is shown as "0:00". Any other value, for example 65000, goes
			// through TimeFormatter.formatTime.
			activity.setTimeText((position != -1) ? TimeFormatter.formatTime(position) : "0:00");
			// One repost at a time, however often refreshPlaybackUi() has posted it.
			activity.timeText.removeCallbacks(activity.positionUpdater);
			if (activity.audioService.isPlaying())
				activity.timeText.postDelayed(activity.positionUpdater, 1000L);
		}
	}
}
