/*
 * IntentService that restores the cache map on its worker thread. It opens the private file named
 * by FILENAME, parses it with AudioCacheMap.readFrom, and replies with a broadcast. A missing file
 * counts as success with an empty map, while read or format errors give ERROR with no map. The
 * filename goes back in every reply so a receiver can match it to its request.
 */
package com.jalrovan.maha;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE; a file not written yet loads as an empty map. ERROR when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
		AudioCacheMap cache = null;
		try {
			DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				// readFrom throws IllegalArgumentException when a stored status name is not a
				// CacheStatus constant, which is why that exception is caught with IOException
				// below.
				cache = AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// A file never saved loads as an empty map and still reports LOADED.
			cache = new AudioCacheMap();
		} catch (IOException | IllegalArgumentException e) {
			cache = null;
		}
		// The action suffix follows only from whether cache is null, so any caught read failure
		// becomes ERROR.
		Intent reply = new Intent("com.jalrovan.maha.AudioCacheLoader.broadcast."
				+ (cache != null ? "LOADED" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.jalrovan.maha.extra.FILENAME", filename);
		// The map is attached only on success; an ERROR reply carries the filename alone.
		if (cache != null)
			reply.putExtra("com.jalrovan.maha.extra.AUDIO_CACHE", cache);
		sendBroadcast(reply);
	}
}
