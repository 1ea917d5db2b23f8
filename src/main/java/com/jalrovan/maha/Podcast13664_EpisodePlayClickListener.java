/*
 * playerMode is read at click time, not when the listener is built, so a mode changed later is the
 * one startPlayback receives.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Plays the episode shown in the preferred play mode.
 */
final class Podcast13664_EpisodePlayClickListener implements View.OnClickListener {
	final Podcast13664_Episode episode;

	Podcast13664_EpisodePlayClickListener(Podcast13664_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.startPlayback(episode.playerMode);
	}
}
