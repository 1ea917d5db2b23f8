/*
 * Holds no state of its own. The clicked view is ignored, and every click calls pausePlayback on
 * the episode this listener was built with.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Pauses the episode shown.
 */
final class Podcast13664_EpisodePauseClickListener implements View.OnClickListener {
	final Podcast13664_Episode episode;

	Podcast13664_EpisodePauseClickListener(Podcast13664_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
