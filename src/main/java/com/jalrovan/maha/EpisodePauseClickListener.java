/*
 * A button handler that leaves to pauseIfCurrent the check that the playing track is the one
 * shown.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Pauses the episode shown.
 */
final class EpisodePauseClickListener implements View.OnClickListener {
	final Podcast13666_Episode episode;

	EpisodePauseClickListener(Podcast13666_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.pauseIfCurrent();
	}
}
