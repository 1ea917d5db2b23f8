/*
 * Adds a parse rule and two predicates; only LIVE_STREAM is a live stream, and only FEED and
 * STATION_LIST are expandable.
 */
package com.jalrovan.maha;

/**
 * The kind of a track, as named in a screen's track_types array. FEED and STATION_LIST entries are
 * never played: PlaylistExpander replaces each with the items it lists.
 */
public enum TrackType {
	/** A file bundled under the playlist folder in the assets. */
	ASSET,
	/** A file on the device. */
	FILE,
	/** An audio file on a server, streamed or downloaded to the cache. */
	REMOTE,
	/** A live stream: played as it comes, never downloaded. */
	LIVE_STREAM,
	/** A podcast feed (RSS 2.0) whose items are the tracks. */
	FEED,
	/** A radio station list (PLS or M3U) whose entries are live streams. */
	STATION_LIST;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	public boolean isExpandable() {
		return this == FEED || this == STATION_LIST;
	}

	/**
	 * The type named in a track_types entry; an unknown or empty name is a remote file.
	 */
	static TrackType parse(String name) {
		try {
			// Case and surrounding spaces are ignored, so " feed " gives FEED. Locale.US keeps the
			// upper-casing of i from changing under a Turkish locale.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		} catch (RuntimeException e) {
			return REMOTE;
		}
	}
}
