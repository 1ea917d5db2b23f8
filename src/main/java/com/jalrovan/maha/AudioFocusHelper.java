/*
 * Wraps the system AudioManager for AudioService. requestFocus asks for lasting focus on a stream
 * and reports whether it was granted, and abandonFocus gives it up. The helper registers itself as
 * the focus listener, so the same instance must make both calls for the abandon to match the
 * request.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the audio focus for AudioService, and tells it when another player takes
 * the focus or gives it back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	final AudioService service;
	final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Returns true when the focus is granted.
	 */
	boolean requestFocus(int streamType) {
		// Any result other than granted reads as false, and AudioService then leaves focusState as
		// it was.
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// The AUDIOFOCUS_GAIN values are positive, the AUDIOFOCUS_LOSS values negative.
		service.onFocusChange(focusChange > 0);
	}
}
