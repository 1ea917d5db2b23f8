/*
 * The task is cancelled with true and the task and item references are cleared. The dialog is then
 * removed so it is built fresh next time.
 */
package com.jalrovan.maha;

import android.content.DialogInterface;

/**
 * On cancel of Podcast13667's "getting track info" dialog, interrupts the running task and forgets
 * the item.
 */
final class Podcast13667ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Podcast13667 podcast;
	
	Podcast13667ProgressCancelListener(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (podcast.trackLoadTask != null) {
			podcast.trackLoadTask.cancel(true);
		}
		// These lines run even when no task exists, so a cancel always leaves trackLoadTask and
		// trackInfoItem null.
		podcast.trackLoadTask = null;
		podcast.trackInfoItem = null;
		podcast.removeDialog(Podcast13667.DIALOG_GETTING_TRACK_INFO);
	}
}
