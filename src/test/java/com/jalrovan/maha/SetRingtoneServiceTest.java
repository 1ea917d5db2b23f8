/*
 * Runs SetRingtoneService on an asset track for each ringtone kind, then on a remote track that
 * has no download, recording each broadcast it sends. A ContentProvider registered under
 * MediaStore's authority keeps every inserted row. This lets the test find the row behind each
 * default URI that RingtoneManager returns, and check its flag, title and file. setAs calls
 * onHandleIntent directly and then idles the looper, so the result broadcast reaches the receiver
 * before the asserts.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started with the extras the list screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Stands in for the device's MediaStore: keeps the rows added to it.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id in the returned URI is the row's one-based position, so getType and the test
			// subtract one to index rows.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Answers with the MIME type stored in the row; an id outside the list throws.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final List<String> results = new ArrayList<String>();

	void setAs(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER", AudioServiceTest.FOLDER);
		intent.putExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE", type);
		app.startService(intent);
		// startService only queues the intent; the service is then run by hand with the queued
		// intent and its extras.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsTheDefaultOfEachKind() {
		MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
		// Adding DEFAULT keeps the filter matching broadcasts that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the suffix after the last dot, so results holds RINGTONE_SET or ERROR, one
				// per setAs.
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);

		AudioItem asset = new AudioItem(TrackType.ASSET, "intro.wav", "Welcome", null, null, null, null, 0);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		// The arrays run in parallel: setting types[i] must mark flags[i] in the inserted row, and
		// results.get(i) is that call's broadcast.
		for (int i = 0; i < types.length; i++) {
			setAs(asset, types[i]);
			assertEquals("RINGTONE_SET", results.get(i));
			// The default is stored as a URI into the provider, and its id locates the row.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			ContentValues row = store.rows.get((int) ContentUris.parseId(uri) - 1);
			assertTrue(row.getAsBoolean(flags[i]));
			assertEquals("Welcome", row.getAsString(MediaStore.MediaColumns.TITLE));
			// File.length is 0 for a missing file, so this also checks that the file named in DATA
			// exists.
			assertEquals(2044, new File(row.getAsString(MediaStore.MediaColumns.DATA)).length());
		}

		// A remote track that was never downloaded has no file to copy.
		setAs(new AudioItem(TrackType.REMOTE, AudioServiceTest.URL + "one.wav", "one", null, null, null, null, 0),
				RingtoneManager.TYPE_RINGTONE);
		assertEquals("ERROR", results.get(3));
		// Still three rows, so the failed track inserted nothing.
		assertEquals(3, store.rows.size());
	}
}
