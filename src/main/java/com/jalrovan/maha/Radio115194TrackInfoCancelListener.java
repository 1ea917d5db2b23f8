/*
 * Paired with Radio115194TrackInfoOkListener: however the track info dialog closes,
 * showingTrackInfo ends false after the callbacks raised it.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears the showing flag.
 */
final class Radio115194TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	final Radio115194 activity;

	Radio115194TrackInfoCancelListener(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
}
