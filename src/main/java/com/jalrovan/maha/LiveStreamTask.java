/*
 * Fetches the server's 7.html, reads the page whole and parses it with StreamStatus.parse. A
 * non-200 answer or any I/O error gives StreamStatus.empty() instead, and the result goes to the
 * listener in onPostExecute.
 */
package com.jalrovan.maha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of the live stream at the URI it is given from the /7.html page of the stream's
 * SHOUTcast v1 server.
 */
final class LiveStreamTask extends AsyncLoadTask<String, StreamStatus> {
	private final StreamStatusListener listener;

	LiveStreamTask(StreamStatusListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			// The page is at the server's root whatever the stream's path: "http://host:port/;" and
			// "http://host:port/live/jazz" both give "http://host:port/7.html".
			connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// SHOUTcast v1 servers answer this page only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Both timeouts are 10 s, so a dead server yields empty() instead of a hung task.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamStatus.empty();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// isCancelled is checked before each read, so a cancel stops reading and the partial
			// page is still parsed.
			while (!isCancelled() && (count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			in.close();
			// Decoding happens only after the whole page is in memory, so a UTF-8 character split
			// across two buffers stays intact.
			return StreamStatus.parse(page.toString("UTF-8"));
		} catch (IOException e) {
			return StreamStatus.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamStatus status) {
		listener.onStreamStatus(status);
	}
}
