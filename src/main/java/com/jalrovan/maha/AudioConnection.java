/*
 * Binds Radio115194 to AudioService. On connect it stores the service taken from the LocalBinder,
 * marks the binding as done, and refreshes the screen's list and playback controls. On disconnect
 * it clears the same fields. It writes the activity's fields directly and keeps no state of its
 * own beyond the activity reference.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio service for Radio115194.
 */
final class AudioConnection implements ServiceConnection
{
	final Radio115194 activity;

	AudioConnection(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		// The cast holds because AudioService.onBind returns a LocalBinder wrapping the service.
		activity.audioService = (AudioService) ((LocalBinder) service).getService();
		activity.serviceConnected = true;
		// Cleared in both callbacks, so the screen may request a new binding afterwards.
		activity.bindingRequested = false;

		// The first list refresh after connecting may start track 0 on an idle player.
		activity.pendingAutoPlay = true;
		// The flag is set before this refresh, so this refresh is the one that sees it.
		activity.refreshList(activity.getListView());
		activity.refreshPlaybackUi();

		// A paused player on this playlist blinks the time, as after a reload.
		if (activity.isPlaybackActive() &&
		    (activity.audioService.getPlayerState() == PlayerState.Paused) &&
		    (activity.progressTimer != null))
			activity.progressTimer.start();
	}

	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		// The reference is dropped so the screen no longer reaches a disconnected service through
		// it.
		activity.audioService = null;
		activity.serviceConnected = false;
		activity.bindingRequested = false;
	}
}
