/*
 * Reads playerMode at click time, so a mode changed after the listener was set still takes effect.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Plays the episode shown in the preferred play mode.
 */
final class EpisodePlayClickListener implements View.OnClickListener {
	final Podcast13666_Episode episode;

	EpisodePlayClickListener(Podcast13666_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.playTrack(episode.playerMode);
	}
}
