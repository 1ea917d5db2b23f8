/*
 * Runs when binding to the player service completes or drops. It keeps Podcast13663's bound and
 * binding flags in step, so the screen knows when audioService may be used.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the AudioService for Podcast13663; a connect asks the list to start playback once the
 * playlist is there and starts the position display.
 */
final class PlayerServiceConnection implements ServiceConnection {
	final Podcast13663 activity;
	
	PlayerServiceConnection(Podcast13663 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// The binder must be a LocalBinder wrapping an AudioService; anything else throws
		// ClassCastException here.
		activity.audioService = (AudioService) ((LocalBinder) service).getService();
		activity.serviceBound = true;
		activity.serviceBinding = false;
		// Set before refreshList so that the refresh sees playback is wanted.
		activity.autoPlayPending = true;
		activity.refreshList(activity.getListView());
		activity.invalidateOptionsMenu();
		activity.progressTimer.start();
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
		activity.serviceBinding = false;
	}
}
