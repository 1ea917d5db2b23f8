/*
 * Runs on the UI thread, as removeDialog and Toast need. It removes dialog 3 and shows a long
 * toast saying the selected item couldn't be fetched.
 */
package com.jalrovan.maha;

import android.widget.Toast;

/**
 * Closes Podcast13663's dialog 3 when there was no item to get track info for.
 */
final class NoItemRunnable implements Runnable {
	final Podcast13663 activity;
	
	NoItemRunnable(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
