/*
 * Holds a screen's tracks together with the selection and the modes that decide which track plays
 * next. PlaylistExpander and PlaylistFile fill the package-private fields directly, and
 * PlaylistAdapter reads the current index and player state to mark rows. moveToNext and
 * moveToPrevious move the selection by the repeat and shuffle rules. setCurrentIndex sets it
 * without any range check.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the track selected and the modes it plays in. The id is the
 * screen's asset folder ("Podcast13663/podcast_playlist_..."), so it survives expanding and saving
 * and identifies the playlist wherever it is handed.
 */
public class Playlist {
	String id;
	String title;
	String description;
	String author;
	String link;
	String image;
	String creationDate;
	/**
	 * Never null from construction; PlaylistExpander.setExtras ignores a null replacement, and
	 * PlaylistFile does not save it.
	 */
	Bundle extras = new Bundle();
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means nothing is selected; an out-of-range value is accepted too, and getCurrentItem then
	 * returns null.
	 */
	int currentIndex = -1;
	PlayerState playerState = PlayerState.Stopped;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	ExpandMode expandMode = ExpandMode.MANUAL;
	/** Class name of the screen that built it. */
	String owner;

	/**
	 * Everything else keeps its default: no tracks, nothing selected, Stopped, SEQUENTIAL, repeat
	 * OFF and MANUAL expansion.
	 */
	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * True when the track arrays exist and one of their types is a feed or station list that the
	 * PlaylistManager must expand.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		try {
			Resources resources = context.getResources();
			String[] types = resources.getStringArray(typesArrayId);
			// Arrays of unequal length can't be paired and count as not expandable. A missing
			// array throws NotFoundException, which is caught below and also gives false.
			if (resources.getStringArray(filesArrayId).length != types.length)
				return false;
			for (String type : types) {
				if (TrackType.parse(type).isExpandable())
					return true;
			}
		} catch (Resources.NotFoundException e) {
		}
		return false;
	}

	/**
	 * An empty playlist. The screens call it (under several names) before comparing playlists;
	 * it changes nothing.
	 */
	public static Playlist getEmptyPlaylist() {
		return new Playlist(null, null);
	}

	public static void prepareComparison() {
		getEmptyPlaylist();
	}

	public static void prepare() {
		getEmptyPlaylist();
	}

	public static void checkState() {
		getEmptyPlaylist();
	}

	public static void reset() {
		getEmptyPlaylist();
	}

	public static void invalidate() {
		getEmptyPlaylist();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getLink() {
		return link;
	}

	public String getImage() {
		return image;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public Bundle getExtras() {
		return extras;
	}

	public List<AudioItem> getTracks() {
		return items;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The URI of the item at index, the key the cache keeps it under; null when out of range.
	 */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.isSameItem rather than identity and returns the first match.
			if (AudioItem.isSameItem(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri fails the loop condition at once and gives -1.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).getUri()))
				return i;
		}
		return -1;
	}

	public boolean containsUri(String uri) {
		return indexOfUri(uri) != -1;
	}

	/**
	 * -1 when no track is selected.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Selects the previous track; from the first, the last when repeating all tracks.
	 */
	public void moveToPrevious() {
		if (items.isEmpty())
			return;
		// With 3 tracks, from index 0 (or -1) it goes to 2 under ALL_TRACKS and otherwise selects
		// 0.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			currentIndex = 0;
	}

	/**
	 * Selects the next track: a random one in SHUFFLE, else the following one. At the end of an
	 * automatic advance, ONE_TRACK stays on the track; past the last, ALL_TRACKS starts over and
	 * OFF leaves no track selected, while a manual advance stays on the last.
	 */
	public void moveToNext(AdvanceMode mode) {
		if (items.isEmpty())
			return;
		// Repeating one track keeps an automatic advance on the same index. With nothing selected
		// (-1), it falls through and picks a track.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
			return;
		// SHUFFLE draws from a new Random each call, may pick the current index again and never
		// ends the list. Otherwise, with 3 tracks at index 2 and repeat OFF, an automatic advance
		// gives -1 while a manual one stays at 2.
		if (playlistMode == PlaylistMode.SHUFFLE)
			currentIndex = new Random().nextInt(items.size());
		else if (currentIndex < items.size() - 1)
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else if (mode == AdvanceMode.AUTOMATIC)
			currentIndex = -1;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		// A null argument is ignored here and in the mode setters, so these fields are never null.
		if (state != null)
			playerState = state;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		if (mode != null)
			playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (mode != null)
			repeatMode = mode;
	}

	/**
	 * The same playlist (same id), whichever object holds it. Null-safe.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another null id, so two empty playlists are never the
		// same.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * This very object.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * The playlist with this id (as the player service reports it).
	 */
	public boolean matches(String playlistId) {
		return id != null && id.equals(playlistId);
	}

	/**
	 * Another object holding the same playlist.
	 */
	public boolean differsFrom(Playlist other) {
		// True only for a distinct object with the same non-null id.
		return isSamePlaylist(other) && !matches(other);
	}
}
