/*
 * Neither argument is consulted, so every button routed here clears showingTrackInfo in the same
 * way.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * Clears Podcast13667's showing flag when the track info dialog's button is clicked.
 */
final class Podcast13667TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Podcast13667 podcast;
	
	Podcast13667TrackInfoOkListener(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
	}
}
