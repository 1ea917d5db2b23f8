package com.jalrovan.maha;

import android.view.View;

/**
 * Pauses the episode shown.
 */
final class PauseClickListener2 implements View.OnClickListener {
	final Podcast13664_Episode episode;

	PauseClickListener2(Podcast13664_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
