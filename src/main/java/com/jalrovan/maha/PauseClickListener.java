package com.jalrovan.maha;

import android.view.View;

/**
 * Pauses the episode shown.
 */
final class PauseClickListener implements View.OnClickListener {
	final Podcast13667_Episode episode;

	PauseClickListener(Podcast13667_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
