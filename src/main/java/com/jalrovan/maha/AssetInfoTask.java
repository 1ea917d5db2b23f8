/*
 * Background task that opens the given asset descriptor with MediaMetadataRetriever, builds a
 * TrackMetadata from it, and hands the result to the listener on the UI thread. A read failure
 * gives null instead of an exception. The retriever and the descriptor are released on every path.
 */
package com.jalrovan.maha;

import java.io.IOException;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (title, artist, album, year) of the bundled audio file it is given, and closes
 * the descriptor.
 */
final class AssetInfoTask extends AsyncLoadTask<AssetFileDescriptor, TrackMetadata> {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; its offset and length pick out the asset's slice
			// of the file it lives in.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
					files[0].getLength());
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			// The file could not be read.
			return null;
		} finally {
			try {
				// Runs in finally, so the retriever and the descriptor are freed after success and
				// failure alike; the value chosen for return is unaffected.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
			try {
				files[0].close();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// The listener must accept null, which arrives when the file could not be read.
		listener.onTrackInfo(metadata);
	}
}
