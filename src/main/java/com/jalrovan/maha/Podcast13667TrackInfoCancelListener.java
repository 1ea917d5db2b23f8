/*
 * A cancel and Podcast13667TrackInfoOkListener's click both end by setting showingTrackInfo false.
 * The dialog parameter plays no part.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Clears Podcast13667's showing flag when the track info dialog is cancelled.
 */
final class Podcast13667TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Podcast13667 podcast;
	
	Podcast13667TrackInfoCancelListener(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		podcast.showingTrackInfo = false;
	}
}
