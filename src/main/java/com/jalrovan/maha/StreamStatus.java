/*
 * parse finds the page body, splits it into at most seven fields and reads the first six as ints.
 * Any failure yields the one shared EMPTY instance, and callers detect it by identity. All fields
 * are final, so a status never changes once made.
 */
package com.jalrovan.maha;

import java.util.Locale;

/**
 * A live stream's status as its SHOUTcast v1 server reports it on its /7.html page, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
final class StreamStatus {
	/**
	 * All zeros and an empty title. A parsed status with equal fields is still not EMPTY, because
	 * the check is by identity.
	 */
	private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int onlineFlag;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	final String title;

	StreamStatus(int currentListeners, int onlineFlag, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.onlineFlag = onlineFlag;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The one status that stands for "none"; callers compare with ==.
	 */
	static StreamStatus empty() {
		return EMPTY;
	}

	/**
	 * Reads a /7.html page; a page not in that form gives empty().
	 */
	static StreamStatus parse(String page) {
		// The tags are searched in a lower-cased copy, so <BODY> matches too; the indexes found
		// are then used on the original page.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// A missing body tag, or a closing tag found before the opening one, gives EMPTY.
		if (start < 0 || end < start) {
			return EMPTY;
		}
		// The song title comes last and may itself hold commas.
		String[] fields = page.substring(start + 6, end).split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		try {
			// Each number is trimmed first, so a value like " 5" still parses. The title is kept
			// untrimmed.
			return new StreamStatus(Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			// A non-number, or a value past the int range, in any of the first six fields ends
			// here.
			return EMPTY;
		}
	}

	/**
	 * The song now playing; never null.
	 */
	String getTitle() {
		return title;
	}

	/**
	 * 1 while a source is on the air, 0 when the stream is offline.
	 */
	int getOnlineFlag() {
		return onlineFlag;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	/**
	 * In kbit/s.
	 */
	int getBitrate() {
		return bitrate;
	}
}
