package com.jalrovan.maha;

import android.view.View;

/**
 * Pauses the episode shown. The byte argument is unused.
 */
final class EpisodePauseClickListener implements View.OnClickListener {
	final Podcast13666_Episode episode;

	EpisodePauseClickListener(Podcast13666_Episode episode, byte unused) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.pauseIfCurrent();
	}
}
