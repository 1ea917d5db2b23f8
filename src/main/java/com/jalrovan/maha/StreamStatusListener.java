package com.jalrovan.maha;

/**
 * Receives a live stream's status from LiveStreamTask, on the UI thread.
 */
interface StreamStatusListener {

	/**
	 * StreamStatus.empty() when the stream's server gave no status.
	 */
	void onStreamStatus(StreamStatus status);
}
