/*
 * Runs on the UI thread, as removeDialog and Toast need. It removes the dialog by its named
 * constant and shows a long toast saying the selected item couldn't be fetched.
 */
package com.jalrovan.maha;

import android.widget.Toast;

/**
 * Closes Podcast13667's dialog 3 when there was no item to get track info for.
 */
final class NoItemPostRunnable implements Runnable {
	final Podcast13667 podcast;
	
	NoItemPostRunnable(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(Podcast13667.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
