/*
 * Must run on the main thread, since it removes a managed dialog and shows a Toast; removeDialog
 * makes the next showDialog of that id build it again.
 */
package com.jalrovan.maha;

import android.widget.Toast;

/**
 * Closes Podcast13667's dialog 3 and reports that the item's track info could not be read.
 */
final class ErrorPostRunnable implements Runnable {
	final Podcast13667 podcast;
	final AudioItem item;
	
	ErrorPostRunnable(Podcast13667 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(Podcast13667.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
