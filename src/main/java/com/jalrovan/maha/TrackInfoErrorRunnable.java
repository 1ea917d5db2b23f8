/*
 * The item is kept but not used. No other activity state is touched, so only the dialog and a long
 * toast change.
 */
package com.jalrovan.maha;

import android.widget.Toast;

/**
 * Closes Podcast13666's dialog 3 and reports that the item's track info could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Podcast13666 activity;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Podcast13666 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
