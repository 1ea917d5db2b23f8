/*
 * Ends Radio115196's binding to the audio service. On connect the activity gets the service, marks
 * the bind done, syncs the list and the now-playing view, and may resume the blink. On disconnect
 * the reference and both flags are cleared, so later checks see no service.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio service for Radio115196.
 */
final class Radio115196AudioServiceConnection implements ServiceConnection {
	final Radio115196 radio;

	Radio115196AudioServiceConnection(Radio115196 radio) {
		this.radio = radio;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to LocalBinder, so only an in-process service of that kind can be
		// bound here.
		this.radio.audioService = (AudioService) ((LocalBinder) service).getService();
		this.radio.serviceBound = true;
		this.radio.bindRequested = false;
		// The first list refresh after connecting may start track 0 on an idle player.
		this.radio.pendingSelectionSync = true;
		this.radio.refreshList(this.radio.getListView());
		this.radio.updateNowPlaying();
		// A paused player on this playlist blinks the time, as after a reload.
		if (this.radio.isPlayingPlaylist()
				&& (this.radio.audioService.getPlayerState() == PlayerState.Paused)
				&& (this.radio.progressTimer != null))
			this.radio.progressTimer.start();
	}

	public void onServiceDisconnected(ComponentName name) {
		this.radio.audioService = null;
		this.radio.serviceBound = false;
		this.radio.bindRequested = false;
	}
}
