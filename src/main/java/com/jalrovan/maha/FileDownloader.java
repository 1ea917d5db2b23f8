/*
 * Each download first sends DOWNLOADING and ends at once if the file exists. Otherwise it streams
 * into path.part, with PROGRESS at most every 500 ms and once more at the end. onStartCommand, on
 * the main thread, adds a cancelled uri; onHandleIntent removes it on reaching the CANCEL intent.
 * So the set holds the uri only while the download queued ahead runs.
 */
package com.jalrovan.maha;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and reports through
 * FileDownloader broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The body
 * goes to a ".part" file that becomes TO_PATH only when complete. A CANCEL request is taken in
 * onStartCommand, as the worker is busy with the download it stops.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.jalrovan.maha.FileDownloader.action.CANCEL";

	// Uris whose download is to stop. The CANCEL request, queued behind the download it stops,
	// takes its uri off again.
	final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A CANCEL without FROM_URI marks nothing, but it still goes to the queue.
			String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			if (uri != null)
				cancelled.add(uri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// By the time the worker reaches this intent, any earlier download of the uri has
			// ended, so a later request for it is not stopped at once.
			cancelled.remove(uri);
			return;
		}
		String path = intent.getStringExtra("com.jalrovan.maha.extra.TO_PATH");
		String accept = intent.getStringExtra("com.jalrovan.maha.extra.ACCEPT_HEADER");
		boolean autoplay = intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
		boolean overwrite = intent.getBooleanExtra("com.jalrovan.maha.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = intent
				.getStringArrayListExtra("com.jalrovan.maha.extra.UNACCEPTABLE_MIME_TYPES");
		// A request missing FROM_URI or TO_PATH ends with no broadcast at all.
		if (uri == null || path == null)
			return;

		Intent downloading = broadcast("DOWNLOADING", uri);
		downloading.putExtra("com.jalrovan.maha.extra.TO_PATH", path);
		sendBroadcast(downloading);

		File file = new File(path);
		// Without OVERWRITE a file already there is kept as the download.
		if (file.exists() && !overwrite) {
			// Reported as DOWNLOADED with the request's autoplay flag, and no network request is
			// made.
			sendDownloaded(uri, path, autoplay);
			return;
		}
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestMethod("GET");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(uri, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			if (type != null && unacceptable != null) {
				// Only the lowercased media type before any parameters is compared: "text/HTML;
				// charset=UTF-8" becomes "text/html".
				String mimeType = type.split(";")[0].trim().toLowerCase();
				if (unacceptable.contains(mimeType)) {
					sendError(uri, "Unacceptable content type " + mimeType + " from " + uri);
					return;
				}
			}
			// getContentLength is -1 when the size is unknown; clamping makes TOTAL_BYTES 0 in
			// that case.
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read and before the write, so at most one 16384-byte
					// chunk is read past a cancel.
					if (cancelled.contains(uri))
						break;
					out.write(buffer, 0, count);
					bytes += count;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always reports, and later ones
					// only 500 ms apart.
					if (now - lastProgress >= 500) {
						lastProgress = now;
						sendProgress(uri, bytes, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again after the loop, so a cancel that lands during the last read still
			// discards the part file.
			if (cancelled.contains(uri)) {
				part.delete();
				sendBroadcast(broadcast("CANCELLED", uri));
				return;
			}
			// Sends the final byte count, which the throttle may have skipped.
			sendProgress(uri, bytes, total);
			// The old file is deleted first because File.renameTo may not replace an existing
			// target.
			if (file.exists())
				file.delete();
			if (!part.renameTo(file)) {
				part.delete();
				sendError(uri, "Cannot write " + path);
				return;
			}
			sendDownloaded(uri, path, autoplay);
		} catch (IOException e) {
			// Any I/O failure, a malformed URL included, drops the part file and reports
			// e.toString().
			part.delete();
			sendError(uri, e.toString());
		} finally {
			// Runs on every path, the early returns for a bad status or type included.
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent broadcast(String name, String uri) {
		// The action is this prefix plus the event, such as ...broadcast.ERROR, and FROM_URI lets
		// receivers tell downloads apart.
		Intent intent = new Intent("com.jalrovan.maha.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
		return intent;
	}

	private void sendProgress(String uri, long bytes, long total) {
		Intent intent = broadcast("PROGRESS", uri);
		intent.putExtra("com.jalrovan.maha.extra.PROGRESS_BYTES", bytes);
		intent.putExtra("com.jalrovan.maha.extra.TOTAL_BYTES", total);
		sendBroadcast(intent);
	}

	private void sendDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = broadcast("DOWNLOADED", uri);
		intent.putExtra("com.jalrovan.maha.extra.TO_PATH", path);
		intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void sendError(String uri, String message) {
		Intent intent = broadcast("ERROR", uri);
		intent.putExtra("com.jalrovan.maha.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
