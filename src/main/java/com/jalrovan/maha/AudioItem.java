/*
 * Immutable description of one track: its TrackType, its uri, display fields and a duration. The
 * type decides how AudioService opens the track and whether the cache may download it. Identity
 * rests on the uri alone, through the null-safe isSameItem. The item parcels its fields in
 * declaration order, with the type as its enum name, so it can travel in broadcasts.
 */
package com.jalrovan.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The URI is the asset name (relative to the playlist folder), the file
 * path, or the http URL, and is the key under which the cache keeps the track.
 */
public class AudioItem implements Parcelable {
	final TrackType type;
	final String uri;
	final String title;
	final String description;
	final String album;
	final String artist;
	final String date;
	/** In seconds; 0 when unknown. */
	final int duration;

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the reads follow writeToParcel's order:
			// type name, uri, title, description, album, artist, date, duration.
			return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readInt());
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	AudioItem(TrackType type, String uri, String title, String description, String album, String artist, String date, int duration) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.date = date;
		this.duration = duration;
	}

	/**
	 * A non-null item that matches no track.
	 */
	static AudioItem empty() {
		// The null uri makes isSameItem false against every item, this one included; the empty
		// title gives screens something to display.
		return new AudioItem(TrackType.REMOTE, null, "", null, null, null, null, 0);
	}

	public TrackType getTrackType() {
		return type;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	/**
	 * The date as the source gives it (an RSS pubDate, or a year); may be null.
	 */
	public String getDate() {
		return date;
	}

	public int getDuration() {
		return duration;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isLocalFile() {
		return type == TrackType.FILE;
	}

	/**
	 * Reached over the network: a remote file or a live stream.
	 */
	public boolean isRemote() {
		// Live streams count as remote for AudioService's streaming flag, but isDownloadable
		// leaves them out.
		return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
	}

	/**
	 * A remote file, which the cache can download.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/**
	 * Only played as it streams (a live stream): never downloaded, not offered by an episode screen.
	 */
	public boolean isStreamOnly() {
		return type.isLiveStream();
	}

	/**
	 * Null-safe: two items are the same track when both have the same URI.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// Example: two items with uri "a.mp3" match even with different titles; two empty() items
		// never match, because their uri is null.
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
	}

	public boolean isSameItem(AudioItem other) {
		return isSameItem(this, other);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// The type is written by name, so it must not be null here.
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(date);
		out.writeInt(duration);
	}
}
