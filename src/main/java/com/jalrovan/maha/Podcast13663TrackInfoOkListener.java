/*
 * The which argument is not checked, so every button given this listener clears showingTrackInfo
 * in the same way.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Clears Podcast13663's showing flag when the track info dialog's button is clicked.
 */
final class Podcast13663TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Podcast13663 activity;
	
	Podcast13663TrackInfoOkListener(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
