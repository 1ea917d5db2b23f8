/*
 * Keeps the cache entries in a LinkedHashMap keyed by uri, in insertion order. Reads never create
 * entries: an unknown uri answers from CacheItem.empty(). Writes go through item(), which creates
 * the entry with the uri's last path segment as its title. Status changes go through changeStatus,
 * which notifies the listener only on a real change. writeTo/readFrom for the private file and
 * writeToParcel/CREATOR for intents carry the same six fields in the same order.
 */
package com.jalrovan.maha;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The cache map: one CacheItem per uri. A setter given a new uri creates its entry. It travels to
 * AudioCacheSaver and back from AudioCacheLoader as a parcel; the listener stays behind.
 */
public class AudioCacheMap implements AdapterListener, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-visible so readFrom and CREATOR fill it directly, bypassing item() and the listener;
	 * its insertion order is the order entries are written out.
	 */
	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	/**
	 * Written to neither the file nor the parcel, so a map rebuilt by readFrom or CREATOR starts
	 * with no listener.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
		super();
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			item.uri = uri;
			// Example: "a/b/ep1.mp3" gives the title "ep1.mp3"; a uri with no path segment gives
			// an empty title.
			String name = Uri.parse(uri).getLastPathSegment();
			item.title = name != null ? name : "";
			items.put(uri, item);
		}
		return item;
	}

	private void changeStatus(String uri, CacheItem item, CacheStatus status) {
		// Setting the same status again sends nothing, so a listener sees each transition once.
		if (item.status != status) {
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		// The placeholder is returned but not stored, so contains stays false afterwards.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.jalrovan.maha/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int percentage) {
		// Creates the entry when missing but sends no status notification.
		item(uri).progress = percentage;
	}

	@Override
	public void setProgressStatus(String uri, int percentage, CacheStatus status) {
		CacheItem item = item(uri);
		item.progress = percentage;
		// Progress is stored before the listener is told, so a listener that reads getProgress in
		// onStatusChanged sees the new value.
		changeStatus(uri, item, status);
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		changeStatus(uri, item(uri), status);
	}

	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		// False for an unknown uri, as read from the empty item.
		return getCacheItem(uri).downloaded;
	}

	@Override
	public int getProgress(String uri) {
		return getCacheItem(uri).progress;
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return getCacheItem(uri).status;
	}

	@Override
	public String getPath(String uri) {
		return getCacheItem(uri).path;
	}

	@Override
	public String getTitle(String uri) {
		return getCacheItem(uri).title;
	}

	/**
	 * A file in the cache folder named after the uri's last segment, prefixed with the uri's hash
	 * so that equal names from different places do not meet.
	 */
	@Override
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Example: uri "a/b/ep1.mp3" gives "<cache folder>/<hex of uri.hashCode()>_ep1.mp3", with
		// a negative hash printed as unsigned hex. The same uri always maps to the same path,
		// which AudioService.getCachedPath relies on to find a finished download.
		return new File(getCacheFolder(), Integer.toHexString(uri.hashCode()) + "_"
				+ (name != null ? name : "")).getPath();
	}

	/**
	 * Writes the entries to the cache file, read back by readFrom.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		// The count comes first so readFrom knows how many records follow. Each record is uri,
		// path, title, status name, downloaded, progress, and readFrom must read them in this same
		// order.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.uri);
			out.writeUTF(item.path);
			out.writeUTF(item.title);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			item.uri = in.readUTF();
			item.path = in.readUTF();
			item.title = in.readUTF();
			// valueOf throws IllegalArgumentException for a name that is no longer a constant;
			// AudioCacheLoader reports that as ERROR.
			item.status = CacheStatus.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			// A repeated uri replaces the earlier record's value but keeps the position of its
			// first insertion.
			map.items.put(item.uri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same field order as writeTo, and CREATOR reads them back in that order; the boolean
		// travels as 1 or 0.
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.path);
			dest.writeString(item.title);
			dest.writeString(item.status.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				item.uri = source.readString();
				item.path = source.readString();
				item.title = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				// Any non-zero int reads back as true.
				item.downloaded = source.readInt() != 0;
				item.progress = source.readInt();
				map.items.put(item.uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
