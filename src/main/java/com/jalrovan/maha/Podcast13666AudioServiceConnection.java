/*
 * On connect, the service is stored and the flags are set first. Then the list adapter is rebuilt,
 * the options menu is redrawn and the progress timer is started. A disconnect only clears the
 * service fields.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the AudioService for Podcast13666; a connect asks the list to start playback once the
 * playlist is there and starts the position display.
 */
final class Podcast13666AudioServiceConnection implements ServiceConnection {
	final Podcast13666 activity;
	
	Podcast13666AudioServiceConnection(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		activity.audioService = (AudioService) ((LocalBinder) service).getService();
		activity.serviceBound = true;
		activity.serviceBinding = false;
		// Raised on every connect, including a reconnect, because onServiceDisconnected never
		// clears it.
		activity.pendingPlaybackSync = true;
		activity.updateListAdapter(activity.getListView());
		activity.invalidateOptionsMenu();
		// The timer is not stopped on disconnect. Its ticks then do nothing, because
		// Podcast13666ProgressTick checks that audioService is non-null.
		activity.progressTimer.start();
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
		activity.serviceBinding = false;
	}
}
