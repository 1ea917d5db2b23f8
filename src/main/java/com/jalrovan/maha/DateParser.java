/*
 * Tries FORMATS in order, each with a fresh strict US-locale SimpleDateFormat, and returns the
 * first date that uses up the whole trimmed text, otherwise the epoch.
 */
package com.jalrovan.maha;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and items carry: an RSS pubDate (RFC 822, with or without the day
 * name and seconds), an ISO 8601 date or date and time, or a bare year.
 */
final class DateParser {

	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm zzz",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss zzz",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy"
	};

	/**
	 * Never null, as the list screens take its time at once: a string in none of these forms
	 * gives time 0.
	 */
	static Date parse(String text) {
		if (text != null) {
			text = text.trim();
			for (String format : FORMATS) {
				SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
				// Strict parsing rejects out-of-range fields such as day 32 instead of rolling
				// them into the next month.
				parser.setLenient(false);
				ParsePosition position = new ParsePosition(0);
				Date date = parser.parse(text, position);
				// A full-length match is required: "2020-05-01T10:00" fails the T patterns,
				// "yyyy-MM-dd" stops at index 10 of 16 and "yyyy" at 4, so the result is time 0.
				if (date != null && position.getIndex() == text.length()) {
					return date;
				}
			}
		}
		return new Date(0);
	}
}
