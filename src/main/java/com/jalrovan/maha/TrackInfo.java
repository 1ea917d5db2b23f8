/*
 * Both constructors end in the TrackMetadata fields. The stream constructor puts the song title in
 * title and leaves artist, album and year null.
 */
package com.jalrovan.maha;

/**
 * What a track-info task found, in the one form Radio115197's own listeners take: a file's tags,
 * or a live stream's song title with its status told in lines.
 */
final class TrackInfo extends TrackMetadata {
	final String shoutcastMetadata;

	/**
	 * From a file's tags; null metadata gives no tags.
	 */
	TrackInfo(TrackMetadata metadata) {
		// Each tag is picked out separately because super must be called first; null metadata
		// leaves all four tags null.
		super(metadata != null ? metadata.title : null, metadata != null ? metadata.artist : null,
				metadata != null ? metadata.album : null, metadata != null ? metadata.year : null);
		shoutcastMetadata = null;
	}

	/**
	 * From a live stream's status; the empty status gives no status lines.
	 */
	TrackInfo(StreamStatus status) {
		super(status.getTitle(), null, null, null);
		// An identity check: only the shared EMPTY instance counts as no status, and its title is
		// an empty string.
		if (status == StreamStatus.empty()) {
			shoutcastMetadata = null;
		} else {
			// The lines are joined with the platform separator, e.g. Stream is online / Listeners:
			// 5 (4 unique) / Peak listeners: 9 / Maximum listeners: 100 / Bitrate: 128 kbit/s.
			String separator = System.getProperty("line.separator");
			// Any flag value other than 0 reads as online.
			shoutcastMetadata = (status.getOnlineFlag() == 0 ? "Stream is offline" : "Stream is online")
					+ separator + "Listeners: " + status.getCurrentListeners() + " ("
					+ status.getUniqueListeners() + " unique)" + separator + "Peak listeners: "
					+ status.getPeakListeners() + separator + "Maximum listeners: "
					+ status.getMaxListeners() + separator + "Bitrate: " + status.getBitrate()
					+ " kbit/s";
		}
	}

	/**
	 * The status lines of a live stream; null for a file.
	 */
	String getShoutcastMetadata() {
		return shoutcastMetadata;
	}

	/**
	 * The tasks learn no description; the screens have the item's own.
	 */
	String getDescription() {
		return null;
	}
}
