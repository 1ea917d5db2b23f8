/*
 * Stateless helpers. The time forms never show hours, so the minutes keep counting past 59.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for play times ("m:ss") and download sizes.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * A time in milliseconds as minutes and seconds, e.g. "3:07". A negative time, which the
	 * player reports while the position is unknown, reads "0:00".
	 */
	public static String formatTime(int millisecs) {
		// Integer division drops the milliseconds. E.g. 187500 ms gives 187 s, then 187 / 60 = 3
		// and 187 % 60 = 7, padded to 3:07; 3725000 ms gives 62:05.
		int seconds = Math.max(0, millisecs) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	/**
	 * A duration given in seconds, as AudioItem keeps it.
	 */
	public static String formatDuration(int seconds) {
		// The seconds must stay under about 2147483 for seconds * 1000 to fit an int.
		return formatTime(seconds * 1000);
	}

	/**
	 * Fills a format such as R.string.downloading_x_of_y_bytesize with both sizes.
	 */
	public static String formatBytes(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes),
				Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * Fills a format such as R.string.downloading_x_bytesize with the size.
	 */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * A byte count in kilobytes, small enough for an int ProgressBar.
	 */
	public static int toKilobytes(long bytes) {
		// Division truncates: 1536 bytes give 1 and 1023 bytes give 0.
		return (int) (bytes / 1024);
	}
}
