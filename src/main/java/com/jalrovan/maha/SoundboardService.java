/*
 * Plays soundboard clips on top of AudioService. onStartCommand routes the soundboard action
 * strings to the base playback calls, and the hooks for file selection, prepare, pause, stop and
 * release do nothing here. A play request while already playing seeks back to the start before the
 * base class plays the intent, so the clip restarts. The service reports type id 1 and other type
 * id 2 to the base class.
 */
package com.jalrovan.maha;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	final void playFromIntent(Intent intent) {
		// When playing, the clip rewinds to 0 only if the player supports seeking; otherwise the
		// base call runs without the seek.
		if (state == PlayerState.Playing) {
			// Skip to start if playing
			if (player != null && player.supports(PlayerFeature.SEEK_TO)) {
				player.seekTo(0);
			}
		} 
		super.playFromIntent(intent);
	}
	
	@Override
	final int getTypeId() {
		return 1;
	}

	@Override
	final int getOtherTypeId() {
		return 2;
	}

	@Override
	protected final void onFileSelected(String fileName) {
	}

	@Override
	protected final void onFileSelectedAt(String fileName, long positionMillisecs) {
	}

	@Override
	public final String getPlayAction() {
		return "com.jalrovan.maha.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.jalrovan.maha.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.jalrovan.maha.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.jalrovan.maha.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.jalrovan.maha.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackPrepared() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	// ========================================================================================
	// Service event handlers
	// ========================================================================================
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)	{
		// Once the media player is prepared, the state becomes Playing and the notification shows
		// the now-playing text with the playing label.
		setState(PlayerState.Playing);
		showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
            if ("com.jalrovan.maha.soundboard.action.PLAY".equals(action)){
				playFromIntent(intent);
			} else if ("com.jalrovan.maha.soundboard.action.PAUSE".equals(action)) {
				pausePlayback(true);
			} else if ("com.jalrovan.maha.soundboard.action.SKIP".equals(action)) {
				skipTrack();
			} else if ("com.jalrovan.maha.soundboard.action.STOP".equals(action)) {
				stopPlayback();
			} else if ("com.jalrovan.maha.soundboard.action.REWIND".equals(action)) {
				rewindTrack();
			} else if ("com.jalrovan.maha.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.jalrovan.maha.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.jalrovan.maha.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			} 
		}
		// Unknown actions are ignored. START_NOT_STICKY means the system does not restart the
		// service with a null intent after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	protected final void onPlaybackReleased() {
		// No additional action required for this implementation
	}
	
	@Override
	final void requestAudioFocus() {
		// Requests music-stream focus only when not already focused, and records Focused only if
		// the request succeeds. A null audioFocus leaves the state unchanged.
		if (focusState != AudioFocus.Focused) {
			if (audioFocus != null) {
				if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
					focusState = AudioFocus.Focused;
				}
			}
		}
	}
}
