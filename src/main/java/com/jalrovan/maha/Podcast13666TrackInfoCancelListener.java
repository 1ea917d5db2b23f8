/*
 * Any cancel of the track info dialog, together with Podcast13666TrackInfoOkListener's click,
 * leaves showingTrackInfo false once the dialog closes.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Clears Podcast13666's showing flag when the track info dialog is cancelled.
 */
final class Podcast13666TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Podcast13666 activity;
	
	Podcast13666TrackInfoCancelListener(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
