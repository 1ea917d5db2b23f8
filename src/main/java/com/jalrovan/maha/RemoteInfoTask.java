/*
 * Only the first URI is read. The tags are read in the background and handed to the listener in
 * onPostExecute; the listener gets null when reading failed.
 */
package com.jalrovan.maha;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album, year) of the remote audio file at the URI it is given.
 */
final class RemoteInfoTask extends AsyncLoadTask<String, TrackMetadata> {
	private final TrackInfoListener listener;

	RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is passed, so the request carries no extra headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			// The file could not be reached or read.
			return null;
		} finally {
			try {
				// Release runs on every path, success or failure, so the retriever's native
				// resources are freed.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onTrackInfo(metadata);
	}
}
