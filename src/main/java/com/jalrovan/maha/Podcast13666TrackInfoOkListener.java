/*
 * The which argument is not checked, so any button wired here clears showingTrackInfo, the flag
 * Podcast13666TrackInfoCallback sets before it shows dialog 2.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Clears Podcast13666's showing flag when the track info dialog's button is clicked.
 */
final class Podcast13666TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Podcast13666 activity;
	
	Podcast13666TrackInfoOkListener(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
