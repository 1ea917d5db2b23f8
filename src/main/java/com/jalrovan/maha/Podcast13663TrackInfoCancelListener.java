/*
 * Paired with Podcast13663TrackInfoOkListener, so a cancel and a button click both leave
 * showingTrackInfo false. The dialog argument plays no part.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Clears Podcast13663's showing flag when the track info dialog is cancelled.
 */
final class Podcast13663TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Podcast13663 activity;
	
	Podcast13663TrackInfoCancelListener(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
