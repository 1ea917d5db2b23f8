/*
 * Entries stay raw string arrays until build. build walks them in order and appends items after
 * any given to setTracks, so the result keeps array order. Each fetch holds the whole response in
 * memory before parsing. cancel may come from another thread: the volatile fields let it stop the
 * loop between entries, the read loop and the feed parser, and disconnecting ends a blocked HTTP
 * wait. build returns the same Playlist object that the setters filled.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. A screen sets its folder, track arrays and modes and builds at once; a
 * PlaylistManager copies the fields of the screen's playlist, adds the track arrays and builds on
 * its worker thread. Building turns each FEED entry (an RSS 2.0 podcast feed) into its episodes
 * and each STATION_LIST entry (a PLS or M3U list) into its live streams, fetched over HTTP; every
 * other entry becomes one item. build() returns null when a list can't be had or cancel() was
 * called.
 */
public class PlaylistExpander {
	/**
	 * Applies to both connect and read, so a silent server fails a fetch after 15 s at either
	 * stage.
	 */
	private static final int TIMEOUT_MILLISECS = 15000;

	private final Playlist playlist;
	/** Each entry: file, title, description, type, as in the track arrays. */
	private final List<String[]> entries = new ArrayList<String[]>();

	private volatile boolean cancelled;
	private volatile boolean running;
	private volatile boolean finished;
	/**
	 * The fetch now under way, kept so that cancel can disconnect it; null between fetches.
	 */
	private volatile HttpURLConnection connection;

	public PlaylistExpander(Context context) {
		this(null, null);
	}

	public PlaylistExpander(String id, String title) {
		playlist = new Playlist(id, title);
	}

	/**
	 * The id is also the asset folder of the playlist's bundled items.
	 */
	public PlaylistExpander setId(String id) {
		playlist.id = id;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	public PlaylistExpander setLink(String link) {
		playlist.link = link;
		return this;
	}

	public PlaylistExpander setImage(String image) {
		playlist.image = image;
		return this;
	}

	public PlaylistExpander setCreationDate(String date) {
		playlist.creationDate = date;
		return this;
	}

	public PlaylistExpander setExtras(Bundle extras) {
		// A null Bundle keeps the empty one the Playlist started with.
		if (extras != null)
			playlist.extras = extras;
		return this;
	}

	public PlaylistExpander setTrackIndex(int index) {
		playlist.currentIndex = index;
		return this;
	}

	public PlaylistExpander setExpandMode(ExpandMode mode) {
		playlist.expandMode = mode;
		return this;
	}

	public PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		playlist.setPlaylistMode(mode);
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		playlist.setRepeatMode(mode);
		return this;
	}

	/**
	 * The class name of the screen the playlist belongs to.
	 */
	public PlaylistExpander setOwner(String className) {
		playlist.owner = className;
		return this;
	}

	/**
	 * Items already built (those of the playlist being expanded) come first.
	 */
	public PlaylistExpander setTracks(List<AudioItem> tracks) {
		if (tracks != null)
			playlist.items.addAll(tracks);
		return this;
	}

	/**
	 * Adds the entries of the four parallel track arrays; a missing title or description is empty.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// The files array sets the count. Shorter titles, descriptions or types arrays give empty
		// strings for the places they lack.
		for (int i = 0; i < files.length; i++) {
			entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
		}
		return this;
	}

	public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
	}

	private static String at(String[] array, int index) {
		return (array != null && index < array.length) ? array[index] : "";
	}

	/**
	 * Builds the playlist, fetching the lists its entries name. Null on failure or cancel.
	 */
	public Playlist build() {
		// running stays true for the whole loop. The finally block sets finished even after a
		// failure or cancel, so isPending is false once build has been called.
		running = true;
		try {
			for (String[] entry : entries) {
				// Checked before each entry; fetch and the feed parser check it too, so a cancel
				// also takes effect within an entry.
				if (cancelled)
					return null;
				TrackType type = TrackType.parse(entry[3]);
				// A failed fetch (non-200, timeout, or a disconnect by cancel) throws IOException,
				// caught below, so one bad list makes the whole build null. Other types become
				// single items with no album, artist, date or duration.
				if (type == TrackType.FEED)
					addFeed(fetch(entry[0]));
				else if (type == TrackType.STATION_LIST)
					addStations(fetch(entry[0]), entry[1], entry[2]);
				else
					playlist.items.add(new AudioItem(type, entry[0], entry[1], entry[2], null, null, null, 0));
			}
			// A cancel during the last entry still gives null, even if parsing ended normally on
			// partial data.
			return cancelled ? null : playlist;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} finally {
			running = false;
			finished = true;
		}
	}

	private byte[] fetch(String url) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		connection = http;
		try {
			http.setConnectTimeout(TIMEOUT_MILLISECS);
			http.setReadTimeout(TIMEOUT_MILLISECS);
			// Any response code other than 200 is an error, reported with the code and URL.
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
			InputStream in = http.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Stops reading on cancel and returns what arrived; build then sees cancelled and
			// returns null.
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// The connection is always released and the field cleared, so a later cancel has
			// nothing to disconnect.
			http.disconnect();
			connection = null;
		}
	}

	/**
	 * RSS 2.0: each item with an enclosure is a remote track, with the channel's title as album and
	 * its author as artist.
	 */
	private void addFeed(byte[] feed) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(feed), null);
		String channelTitle = null, channelAuthor = null;
		String title = null, description = null, date = null, url = null, duration = null;
		boolean inItem = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("item".equals(name)) {
					inItem = true;
					// Each new item clears the previous one's fields, so nothing carries over
					// between episodes.
					title = description = date = url = duration = null;
				} else if ("enclosure".equals(name) && inItem) {
					url = parser.getAttributeValue(null, "url");
				} else if ("title".equals(name)) {
					// Outside an item only the first title counts, taken as the channel's; later
					// ones, such as an image title, are skipped.
					if (inItem)
						title = parser.nextText();
					else if (channelTitle == null)
						channelTitle = parser.nextText();
				} else if ("description".equals(name) && inItem) {
					description = parser.nextText();
				} else if ("pubDate".equals(name) && inItem) {
					date = parser.nextText();
				} else if ("itunes:duration".equals(name) && inItem) {
					duration = parser.nextText();
				} else if ("itunes:author".equals(name) && !inItem) {
					channelAuthor = parser.nextText();
				}
			} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
				inItem = false;
				// Items without an enclosure URL are dropped, and the URL is trimmed of spaces.
				if (url != null)
					playlist.items.add(new AudioItem(TrackType.REMOTE, url.trim(), title, description, channelTitle, channelAuthor, date, seconds(duration)));
			}
		}
	}

	/**
	 * "1:02:03", "62:03" or "3723" in seconds; 0 when absent or unreadable.
	 */
	private static int seconds(String duration) {
		int total = 0;
		if (duration == null)
			return 0;
		try {
			// Each part shifts the total by one base-60 place: "1:02:03" gives (1*60+2)*60+3 =
			// 3723.
			for (String part : duration.trim().split(":")) {
				total = total * 60 + Integer.parseInt(part.trim());
			}
		} catch (NumberFormatException e) {
			// A blank or non-numeric part, as in "1::03" or "5 min", makes the whole duration 0.
			return 0;
		}
		return total;
	}

	/**
	 * PLS ("FileN=", "TitleN=") or M3U (URLs, "#EXTINF:len,title" before each): every entry is a
	 * live stream. Unnamed streams take the list's own title and description.
	 */
	private void addStations(byte[] list, String title, String description) {
		// Decoded as UTF-8, whatever charset the server declared.
		String text = new String(list, java.nio.charset.Charset.forName("UTF-8"));
		List<String> urls = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		String pending = null;
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			int equals = line.indexOf('=');
			// A case-insensitive "File" needs at least one character before '=': "File1=x" gives
			// the url "x" and the number "1", while "File=x" is skipped.
			if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
				urls.add(line.substring(equals + 1).trim());
				titles.add(plsTitle(text, line.substring(4, equals)));
			} else if (line.startsWith("#EXTINF:")) {
				int comma = line.indexOf(',');
				// The text after the first comma names the next URL line; with no comma, the next
				// URL goes unnamed.
				pending = comma >= 0 ? line.substring(comma + 1).trim() : null;
			} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && equals < 0) {
				urls.add(line);
				titles.add(pending);
				pending = null;
			}
		}
		for (int i = 0; i < urls.size(); i++) {
			String name = titles.get(i);
			// Every stream gets the list's description; only the title may come from the list
			// itself.
			playlist.items.add(new AudioItem(TrackType.LIVE_STREAM, urls.get(i), (name == null || name.length() == 0) ? title : name, description, null, null, null, 0));
		}
	}

	private static String plsTitle(String text, String number) {
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			// Compares "Title" + number + "=", which is number.length() + 6 characters,
			// case-insensitively: for "1" that is the 7 characters of "Title1=".
			if (line.regionMatches(true, 0, "Title" + number + "=", 0, number.length() + 6))
				return line.substring(number.length() + 6).trim();
		}
		return null;
	}

	/**
	 * Stops a build in progress: a fetch under way is cut off and build() returns null.
	 */
	public void cancel() {
		cancelled = true;
		// Read once into a local, so fetch clearing the field between the check and the call can't
		// make it null here.
		HttpURLConnection http = connection;
		// Disconnecting makes a blocked connect or read throw, which ends the build with null.
		if (http != null)
			http.disconnect();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Not built yet.
	 */
	public boolean isPending() {
		return !running && !finished;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isFinished() {
		return finished;
	}
}
