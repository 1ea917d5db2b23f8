/*
 * The which argument is ignored, so any button wired to this listener clears the flag, just as
 * cancelling does.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button clears the showing flag.
 */
final class Radio115194TrackInfoOkListener implements DialogInterface.OnClickListener
{
	final Radio115194 activity;

	Radio115194TrackInfoOkListener(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		activity.showingTrackInfo = false;
	}
}
