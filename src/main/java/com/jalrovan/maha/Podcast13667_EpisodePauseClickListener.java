/*
 * Stateless apart from the episode reference. Each click, whatever view fired it, calls
 * pausePlayback once.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Pauses the episode shown.
 */
final class Podcast13667_EpisodePauseClickListener implements View.OnClickListener {
	final Podcast13667_Episode episode;

	Podcast13667_EpisodePauseClickListener(Podcast13667_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
