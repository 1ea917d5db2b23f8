/*
 * An immutable value of four final strings, set either directly or read from a
 * MediaMetadataRetriever. TrackInfo extends it to add stream status lines.
 */
package com.jalrovan.maha;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a remote or bundled audio file; a tag the file lacks is null.
 */
class TrackMetadata {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the file the retriever was set to.
	 */
	TrackMetadata(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a missing key, which is how absent tags become null.
		// The retriever must already have a data source, and it is not released here.
		this(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
