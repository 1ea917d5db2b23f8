/*
 * Stores a Playlist as an object with "timestamp" and "playlist" keys and reads it back. save
 * builds the JSON with toJson and writes the file. load fills json and timestamp, and toPlaylist
 * then builds a new Playlist from json, so load must come first. One instance runs one operation,
 * tracked in state. start and finish change state under the object's lock, so a CANCELLED already
 * written by another thread is never overwritten. read and write just call load and save.
 */
package com.jalrovan.maha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Playlist saved as JSON in an app-private file, with the time it was saved. Made with a
 * Playlist to save it, or empty to load one. Setting state to CANCELLED from another thread stops
 * a load (the file is then left unread); a save already under way is finished.
 */
public class PlaylistFile {
	/**
	 * Other threads write CANCELLED here directly; the state is PENDING until load or save starts.
	 */
	volatile PlaylistFileState state = PlaylistFileState.PENDING;
	/** When the loaded file was saved, in ms since 1970. */
	long timestamp;

	private Playlist playlist;
	private JSONObject json;
	/**
	 * Set by save, so isLoading and isSaving can tell the two apart while RUNNING.
	 */
	private volatile boolean saving;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file. FileNotFoundException when there is none, IOException when it can't be read
	 * or parsed.
	 */
	public void load(Context context, String filename) throws FileNotFoundException, IOException {
		// A load cancelled before it starts returns without throwing, leaving json null and the
		// state CANCELLED.
		if (!start())
			return;
		InputStream in = null;
		try {
			in = context.openFileInput(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked after each read; returning here skips finish, so the state stays
				// CANCELLED and json stays null.
				if (isCancelled())
					return;
				out.write(buffer, 0, count);
			}
			JSONObject read = new JSONObject(out.toString("UTF-8"));
			// Both keys are required; a missing one throws JSONException, which is rethrown as
			// IOException with the state FAILED.
			timestamp = read.getLong("timestamp");
			json = read.getJSONObject("playlist");
			finish(PlaylistFileState.DONE);
		} catch (JSONException e) {
			finish(PlaylistFileState.FAILED);
			throw new IOException(e.toString());
		} catch (IOException e) {
			finish(PlaylistFileState.FAILED);
			throw e;
		} finally {
			// The stream is closed on every path, including cancel and failure.
			if (in != null)
				in.close();
		}
	}

	public void read(Context context, String filename) throws FileNotFoundException, IOException {
		load(context, filename);
	}

	/**
	 * The playlist that load read; null if none was read.
	 */
	public Playlist toPlaylist(Context context) {
		if (json == null)
			return null;
		try {
			// optString with a null fallback restores null for any field save left out, since
			// JSONObject.put drops a key whose value is null.
			Playlist read = new Playlist(json.optString("id", null), json.optString("title", null));
			read.description = json.optString("description", null);
			read.author = json.optString("author", null);
			read.link = json.optString("link", null);
			read.image = json.optString("image", null);
			read.creationDate = json.optString("creationDate", null);
			read.owner = json.optString("owner", null);
			// A file without currentIndex loads with nothing selected. Player state and extras are
			// not stored, so a loaded playlist is Stopped with empty extras.
			read.currentIndex = json.optInt("currentIndex", -1);
			// The three mode names are required and must match a constant. A missing key throws
			// JSONException and an unknown name throws IllegalArgumentException, and either makes
			// the result null.
			read.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			read.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// Each item needs a known type name, and duration defaults to 0.
				read.items.add(new AudioItem(TrackType.valueOf(item.getString("type")), item.optString("uri", null),
						item.optString("title", null), item.optString("description", null), item.optString("album", null),
						item.optString("artist", null), item.optString("date", null), item.optInt("duration")));
			}
			return read;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the playlist with the time now, replacing the file.
	 */
	public void save(Context context, String filename) throws IOException {
		if (!start())
			return;
		saving = true;
		OutputStream out = null;
		try {
			JSONObject written = new JSONObject();
			// Milliseconds since 1970, which load reads back into timestamp.
			written.put("timestamp", System.currentTimeMillis());
			written.put("playlist", toJson(playlist));
			// MODE_PRIVATE replaces any earlier file of that name, and only this app can read it.
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			out.write(written.toString().getBytes("UTF-8"));
			// If a cancel came in meanwhile, the write still completes but the state stays
			// CANCELLED.
			finish(PlaylistFileState.DONE);
		} catch (JSONException e) {
			finish(PlaylistFileState.FAILED);
			throw new IOException(e.toString());
		} catch (IOException e) {
			finish(PlaylistFileState.FAILED);
			throw e;
		} finally {
			if (out != null)
				out.close();
		}
	}

	public void write(Context context, String filename) throws IOException {
		save(context, filename);
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", playlist.id);
		json.put("title", playlist.title);
		json.put("description", playlist.description);
		json.put("author", playlist.author);
		json.put("link", playlist.link);
		json.put("image", playlist.image);
		json.put("creationDate", playlist.creationDate);
		json.put("owner", playlist.owner);
		json.put("currentIndex", playlist.currentIndex);
		json.put("playlistMode", playlist.playlistMode.name());
		json.put("repeatMode", playlist.repeatMode.name());
		json.put("expandMode", playlist.expandMode.name());
		JSONArray items = new JSONArray();
		for (AudioItem item : playlist.items) {
			JSONObject entry = new JSONObject();
			entry.put("type", item.type.name());
			entry.put("uri", item.uri);
			entry.put("title", item.title);
			entry.put("description", item.description);
			entry.put("album", item.album);
			entry.put("artist", item.artist);
			entry.put("date", item.date);
			entry.put("duration", item.duration);
			items.put(entry);
		}
		json.put("items", items);
		return json;
	}

	/**
	 * False when cancelled before it began.
	 */
	private synchronized boolean start() {
		// Once cancelled, the instance can't start any operation.
		if (state == PlaylistFileState.CANCELLED)
			return false;
		state = PlaylistFileState.RUNNING;
		return true;
	}

	/**
	 * A cancel that came in meanwhile is kept.
	 */
	private synchronized void finish(PlaylistFileState end) {
		if (state != PlaylistFileState.CANCELLED)
			state = end;
	}

	public boolean isCancelled() {
		return state == PlaylistFileState.CANCELLED;
	}

	public boolean isFailed() {
		return state == PlaylistFileState.FAILED;
	}

	public boolean isPending() {
		return state == PlaylistFileState.PENDING;
	}

	public boolean isRunning() {
		return state == PlaylistFileState.RUNNING;
	}

	/**
	 * Neither done nor failed: not begun, under way, or cancelled.
	 */
	public boolean isInProgress() {
		return state != PlaylistFileState.DONE && state != PlaylistFileState.FAILED;
	}

	public boolean isLoading() {
		return isRunning() && !saving;
	}

	public boolean isSaving() {
		return isRunning() && saving;
	}
}
