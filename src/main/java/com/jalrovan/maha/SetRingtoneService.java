/*
 * Each request is handled on the IntentService worker, one at a time. The type extra picks both
 * the target folder and the MediaStore flags, and a ringtone is the default. Any IOException or
 * RuntimeException along the way, including a null item or a failed insert, turns the result into
 * ERROR. The broadcast with CATEGORY_DEFAULT goes out in every case.
 */
package com.jalrovan.maha;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track's file (a
 * bundled asset, a device file or the cache's download) is copied to the shared folder of that
 * kind, added to the MediaStore and set in RingtoneManager. RINGTONE_SET or ERROR follows.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER");
		// Any type value other than notification or alarm uses the ringtones folder, though then
		// no IS_ flag is true unless it equals TYPE_RINGTONE.
		int type = intent.getIntExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String result = "com.jalrovan.maha.SetRingtoneService.RINGTONE_SET";
		try {
			String directory = Environment.DIRECTORY_RINGTONES;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked; a missing folder surfaces as an IOException
			// when the copy opens the file.
			dir.mkdirs();
			// The file is named by the URI's last path segment, e.g. a URI ending in
			// /shows/ep12.mp3 gives ep12.mp3. An existing file of that name is overwritten.
			File file = new File(dir, Uri.parse(item.getUri()).getLastPathSegment());
			copy(open(item, folder), file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// The MIME type is guessed from the file name's extension and may be null for an
			// unknown one.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The content URI is chosen from the file's path. A null result becomes an
			// IOException, so it reports ERROR like the other failures.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
			if (uri == null) {
				throw new IOException("Not added to the MediaStore: " + file);
			}
			// The default changes only after both the copy and the insert succeeded; any earlier
			// failure leaves the old default in place.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException e) {
			result = "com.jalrovan.maha.SetRingtoneService.ERROR";
		} catch (RuntimeException e) {
			result = "com.jalrovan.maha.SetRingtoneService.ERROR";
		}
		// Receivers tell success from failure by the action alone; the intent carries no extras.
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * An asset lies in the playlist folder; a remote file must have been downloaded to the cache.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// The asset path is the folder and the URI joined by a slash, e.g. folder shows and URI
		// a.mp3 give shows/a.mp3.
		if (item.isAsset()) {
			return getAssets().open(folder + "/" + item.getUri());
		}
		// A downloadable item reads the cache's copy; any other item uses its URI as a file path.
		// A null path becomes a FileNotFoundException naming the URI.
		String path = item.isDownloadable() ? AudioService.getCachedPath(item.getUri()) : item.getUri();
		if (path == null) {
			throw new FileNotFoundException(item.getUri());
		}
		return new FileInputStream(path);
	}

	/**
	 * Copies in 8 KB chunks until read returns no more bytes. Both streams are closed even if a
	 * read or write fails, so this method owns the input stream it is given.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
