/*
 * Runs on the UI thread, as removeDialog and Toast need. It removes dialog 3 and then shows a long
 * toast saying the selected item couldn't be fetched.
 */
package com.jalrovan.maha;

import android.widget.Toast;

/**
 * Closes Podcast13666's dialog 3 when there was no item to get track info for.
 */
final class NoTrackInfoRunnable implements Runnable {
	final Podcast13666 activity;
	
	NoTrackInfoRunnable(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
