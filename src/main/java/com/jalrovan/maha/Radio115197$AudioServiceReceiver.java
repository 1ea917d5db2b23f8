/*
 * Updates the Radio115197 screen's controls from the audio service's broadcasts, but only while
 * the service is playing this screen's playlist. A state change switches the play and pause
 * buttons and the progress ticker, and then redraws the list rows. A position change moves the
 * seek bar and the time text. Now-playing text and error messages go to the track title. The
 * receiver writes the screen's package-visible fields directly, so each view it touches may still
 * be null and is checked first.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio115197$AudioServiceReceiver extends BroadcastReceiver {

	final Radio115197 radio;

	public Radio115197$AudioServiceReceiver(Radio115197 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast about another playlist is ignored as a whole, so playback started from a
		// different screen never changes these controls.
		if (radio.isPlayingThisPlaylist()) {
			if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
				intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlayerState constant, because
				// valueOf throws for any other string or for null.
				PlayerState state = PlayerState.valueOf(stateString);
				switch (state) {
					case Paused:
						radio.updatePlayPauseButtons(false);
						radio.stopProgressTicker();
						break;
					case Playing:
						radio.refreshPlaybackUi();
						radio.updatePlayPauseButtons(true);
						radio.startProgressTicker();
						break;
					case Preparing:
						if (radio.audioService != null) {
							// Preparing shows the service's now-playing text and rewinds the seek
							// bar and the time to zero before the new track reports its first
							// position.
							radio.setTrackTitle(radio.audioService.getNowPlayingText());
						}
						radio.updatePlayPauseButtons(true);
						radio.startProgressTicker();
						if (radio.seekBar != null) {
							radio.seekBar.setProgress(0);
						}
						radio.setTimeText("0:00");
						break;
					case Stopped:
						radio.resetProgress();
						radio.updatePlayPauseButtons(false);
						radio.stopProgressTicker();
						// Stopped clears the title unless it already shows the no-track string, so
						// that placeholder stays on screen.
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
							radio.setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so the list reflects the new state
				// of the current track.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
				if (radio.seekBar != null) {
					// The position is in milliseconds and becomes the seek bar's progress
					// directly. A missing extra counts as 0.
					int posMsec = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(posMsec);
					radio.setTimeText(TimeFormatter.formatTime(posMsec));
				} else {
					int posMsec = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormatter.formatTime(posMsec));
				}
			} else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.jalrovan.maha.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track placeholder. Non-empty text is
				// blanked while the service is stopped, unless the title already shows that
				// placeholder.
				if (newText == null || newText.length() == 0) {
					newText = radio.getString(R.string.no_track);
				} else if (radio.audioService != null && radio.audioService.getPlayerState() == PlayerState.Stopped
						&& radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
					newText = "";
				}
				radio.setTrackTitle(newText);
			} else if ("com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalrovan.maha.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title unchanged.
				if (message != null) {
					radio.setTrackTitle(message);
				}
			}
		}
	}
}
