package com.jalrovan.maha;

import android.view.View;

/**
 * Plays the episode shown in the preferred play mode.
 */
final class PlayClickListener2 implements View.OnClickListener {
	final Podcast13664_Episode episode;

	PlayClickListener2(Podcast13664_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.startPlayback(episode.playerMode);
	}
}
