/*
 * IntentService that writes the AUDIO_CACHE map into the private file named by FILENAME, replacing
 * its contents, using AudioCacheMap.writeTo so AudioCacheLoader can read it back. It then
 * broadcasts SAVED or ERROR, each carrying the filename.
 */
package com.jalrovan.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED, or ERROR
 * when it cannot.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
		AudioCacheMap cache = intent
				.getParcelableExtra("com.jalrovan.maha.extra.AUDIO_CACHE");
		// Starts as success and changes only when opening, writing or closing throws IOException.
		String result = "SAVED";
		try {
			DataOutputStream out = new DataOutputStream(openFileOutput(filename,
					Context.MODE_PRIVATE));
			try {
				cache.writeTo(out);
			} finally {
				// Closed in finally so the file handle is released even when writeTo fails.
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.jalrovan.maha.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.jalrovan.maha.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
