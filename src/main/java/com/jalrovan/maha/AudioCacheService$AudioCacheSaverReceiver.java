/*
 * Handles the outcome of a background cache save for the owning AudioCacheService. A reply counts
 * only when its filename equals service.savingFile. It then announces the outcome, clears saving
 * and savingFile, and starts any load waiting in queuedFile. This completes queueCacheOperation,
 * which stores the target in queuedFile and saves the current cache first.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.jalrovan.maha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent
					.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {

				this.service.broadcastSaved(filename);
				// Clearing savingFile lets saveCache accept this same name again, because
				// saveCache skips a filename equal to savingFile.
				this.service.saving = false;
				this.service.savingFile = "";
				// The queued load goes ahead whether the save succeeded, was cancelled or failed,
				// so a failed save never stalls a switch. loadCache already clears queuedFile when
				// it matches, and the line after it clears the value in every case.
				if (service.queuedFile != null
						&& service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			}
		} else if ("com.jalrovan.maha.AudioCacheSaver.broadcast.CANCELLED"
				.equals(action)) {
			String filename = intent
					.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {

				// Cancelled and failed saves follow the same steps as SAVED and differ only in
				// what they broadcast.
				this.service.broadcastCancelled(filename);
				this.service.saving = false;
				this.service.savingFile = "";
				if (service.queuedFile != null
						&& service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			}
		} else if ("com.jalrovan.maha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent
					.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			if (filename != null && filename.equals(this.service.savingFile)) {

				this.service.broadcastUnknownError();
				this.service.saving = false;
				this.service.savingFile = "";
				if (service.queuedFile != null
						&& service.queuedFile.length() > 0) {
					service.loadCache(service.queuedFile);
					service.queuedFile = "";
				}
			}
		}
	}
}
