/*
 * episode.playMode is read on each click, so a later mode change reaches play without rebuilding
 * this listener.
 */
package com.jalrovan.maha;

import android.view.View;

/**
 * Plays the episode shown in the preferred play mode.
 */
final class Podcast13667_EpisodePlayClickListener implements View.OnClickListener {
	final Podcast13667_Episode episode;

	Podcast13667_EpisodePlayClickListener(Podcast13667_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onClick(View v) {
		episode.play(episode.playMode);
	}
}
