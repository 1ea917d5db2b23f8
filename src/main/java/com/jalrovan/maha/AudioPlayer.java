/*
 * MediaPlayer subclass with a seekable flag that AudioService sets before preparing. supports is
 * true only for SEEK_TO on a seekable source, so every other feature reads as unsupported.
 */
package com.jalrovan.maha;

import android.media.MediaPlayer;

/**
 * AudioService's MediaPlayer, which knows whether its source can seek: a live stream cannot.
 */
public class AudioPlayer extends MediaPlayer {
	boolean seekable;

	public boolean supports(PlayerFeature feature) {
		return feature == PlayerFeature.SEEK_TO && seekable;
	}
}
