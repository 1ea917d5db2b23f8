/*
 * On connect, the service is stored and needsListRefresh is raised. Then the list adapter is
 * rebuilt, the options menu refreshed and progressTimer started. A disconnect clears only the
 * service fields.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the AudioService for Podcast13667; a connect asks the list to start playback once the
 * playlist is there and starts the position display.
 */
final class Podcast13667AudioServiceConnection implements ServiceConnection {
	final Podcast13667 podcast;
	
	Podcast13667AudioServiceConnection(Podcast13667 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		podcast.audioService = (AudioService) ((LocalBinder) service).getService();
		podcast.audioServiceBound = true;
		podcast.audioServiceBinding = false;
		// needsListRefresh is not cleared on disconnect, so every connect, whether first or later,
		// raises it again.
		podcast.needsListRefresh = true;
		podcast.updateListAdapter(podcast.getListView());
		podcast.invalidateOptionsMenu();
		// start() restarts the one-second period rather than adding a tick, so a reconnect still
		// leaves one tick running. While unbound, Podcast13667ProgressTick skips its work because
		// audioService is null.
		podcast.progressTimer.start();
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		podcast.audioService = null;
		podcast.audioServiceBound = false;
		podcast.audioServiceBinding = false;
	}
}
