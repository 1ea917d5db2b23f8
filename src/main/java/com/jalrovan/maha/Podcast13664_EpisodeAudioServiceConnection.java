/*
 * The flags and the service field are set before loadTrack runs, so loadTrack and updateSeekBar
 * see a bound service. A null playlist falls back to the manager's current one.
 */
package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The track is shown fully once the audio service is bound. A track already chosen wins over the
 * one named in the launching intent.
 */
final class Podcast13664_EpisodeAudioServiceConnection implements ServiceConnection {
	final Podcast13664_Episode episode;

	Podcast13664_EpisodeAudioServiceConnection(Podcast13664_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		episode.serviceBound = true;
		episode.serviceBinding = false;
		episode.audioService = (AudioService) ((LocalBinder) service).getService();
		if (episode.playlist == null) {
			episode.playlist = Podcast13664_PlaylistManager.getCurrentPlaylist();
		}
		if (episode.playlist != null) {
			// -1 marks that no track is chosen yet, and only then is TRACK_INDEX read. A missing
			// extra also yields the -1 default, so an intent without it loads no track.
			if (episode.currentTrack != -1) {
				episode.loadTrack(episode.currentTrack);
			} else {
				Intent intent = episode.getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						episode.loadTrack(track);
					}
				}
			}
		}
		// Runs even when no playlist or track was found, so the bar reflects the service either
		// way.
		episode.updateSeekBar();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		episode.serviceBound = false;
		episode.serviceBinding = false;
		episode.audioService = null;
	}
}
