/*
 * Every method is a default. The two entry points wrap what they receive in a TrackInfo and call
 * trackInfoReady with a null item, and trackInfoReady does nothing unless overridden. A class that
 * overrides onTrackInfo, as the screens' callbacks do, skips that wrapping for files.
 */
package com.jalrovan.maha;

/**
 * Receives what a track-info task found, on the UI thread. The screens' callback classes take a
 * file's tags in onTrackInfo; Radio115197's own listeners take either answer as one TrackInfo in
 * trackInfoReady, which the other two forward to.
 */
interface TrackInfoListener extends StreamStatusListener {

	/**
	 * The tags of a remote or bundled file; null when none could be read.
	 */
	default void onTrackInfo(TrackMetadata metadata) {
		trackInfoReady(null, new TrackInfo(metadata));
	}

	/**
	 * A live stream's status, for a listener handed to LiveStreamTask.
	 */
	@Override
	default void onStreamStatus(StreamStatus status) {
		trackInfoReady(null, new TrackInfo(status));
	}

	/**
	 * Either answer as a TrackInfo, never null. The tasks do not know the item, so item is null.
	 */
	default void trackInfoReady(AudioItem item, TrackInfo info) {
	}
}
