/*
 * Binds the audio cache service through its LocalBinder, calls it directly, and runs whatever it
 * starts. Setup records every cache and downloader broadcast in received. Each test then takes the
 * intent the service started off the shadow application's queue and runs that FileDownloader,
 * AudioCacheSaver or AudioCacheLoader on the test thread with onHandleIntent. Broadcasts sent
 * during that work wait on the main looper, so last idles the looper before it scans. The helpers
 * consume started intents in order, so each expected start must be taken before the next one is
 * checked.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService bound as the screens bind it; the services it starts run from the intents it
 * sends; broadcasts are read as the screens' receivers read them. Needs the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Both addresses are fetched over HTTP by the downloader code; the HTML one answers with a
	 * page, which the cache must turn into an error naming text/html.
	 */
	static final String AUDIO = "http://localhost:8765/audio/podcast13663_ep1.wav";
	static final String HTML = "http://localhost:8765/audio/podcast13663_ep1.html";
	/**
	 * Prefixes joined with a suffix to form broadcast actions and extra keys; the filter and every
	 * lookup must build the same strings or a broadcast is never matched.
	 */
	static final String CACHE = "com.jalrovan.maha.AudioCache.broadcast.";
	static final String EXTRA = "com.jalrovan.maha.extra.";

	Application app;
	AudioCacheService cache;
	/**
	 * Every broadcast in arrival order; last scans it whole, so a later intent for the same action
	 * wins. Only load clears it.
	 */
	final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void bindCache() {
		app = RuntimeEnvironment.getApplication();
		// Set before the service is created, so any storage check made on create or on download
		// sees a mounted volume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE",
				"ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR" })
			filter.addAction(CACHE + name);
		filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED");
		// The category lets the filter also match broadcasts that carry CATEGORY_DEFAULT; an
		// intent with no categories matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		Intent start = new Intent("com.jalrovan.maha.AudioCache.action.START", null, app,
				AudioCacheService.class);
		ServiceController<AudioCacheService> controller = Robolectric
				.buildService(AudioCacheService.class, start).create();
		// onBind returns a LocalBinder whose getService gives the live instance, so tests call its
		// methods on the main thread rather than through intents.
		cache = (AudioCacheService) ((LocalBinder) controller.get().onBind(start)).getService();
	}

	/** The intent the cache service last started, which must be for the given service. */
	Intent started(Class<? extends Service> service) {
		// getNextStartedService removes the intent from the shadow queue, so each call takes the
		// next start in order.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The last broadcast received for the action, after delivering those pending. */
	Intent last(String action) {
		// Idling delivers broadcasts posted to the main looper, so received is current before the
		// scan; null comes back when none arrived.
		shadowOf(Looper.getMainLooper()).idle();
		Intent found = null;
		for (Intent intent : received)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	/** Waits for a broadcast from work running on another thread. */
	Intent await(String action) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds; each pass goes through last, which
		// idles the looper so broadcasts posted from the worker thread get delivered.
		for (int i = 0; i < 1000 && last(action) == null; i++)
			Thread.sleep(10);
		return last(action);
	}

	/**
	 * Starts a non-forced download, runs the downloader intent the cache issued on this thread and
	 * returns the destination path from that intent; autoplay comes back in the AUTOPLAY extra.
	 */
	String download(String uri, boolean autoplay) {
		assertTrue(cache.download(uri, false, autoplay));
		Intent request = started(FileDownloader.class);
		Robolectric.buildService(FileDownloader.class, request).create().get()
				.onHandleIntent(request);
		// The downloader's broadcasts reach the cache service and the receiver only once the main
		// looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		return request.getStringExtra(EXTRA + "TO_PATH");
	}

	@Test
	public void downloadsIntoTheCacheThenFindsItThere() {
		String path = download(AUDIO, true);
		assertEquals(AUDIO, last(CACHE + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		Intent status = last(CACHE + "STATUS_CHANGE");
		assertEquals(AUDIO, status.getStringExtra(EXTRA + "FILE"));
		assertEquals("DOWNLOADED", status.getStringExtra(EXTRA + "STATUS"));
		Intent done = last(CACHE + "DOWNLOADED");
		assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		Intent progress = last("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS");
		// The final PROGRESS broadcast has total and progress both equal to the file length, so a
		// completed download reports all of its bytes.
		assertEquals(new File(path).length(), progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals(new File(path).length(), progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertTrue(new File(path).length() > 0);
		assertTrue(cache.isCached(AUDIO));
		assertTrue(new File(cache.getPath(AUDIO)).exists());

		// A second non-forced request for a cached URI is answered at once with ALREADY_IN_CACHE
		// and starts no downloader, as the null check below proves.
		assertTrue(cache.download(AUDIO, false, false));
		Intent again = last(CACHE + "ALREADY_IN_CACHE");
		assertEquals(path, again.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(again.getBooleanExtra(EXTRA + "AUTOPLAY", true));
		assertNull(shadowOf(app).getNextStartedService());

		// A forced download asks the downloader to replace the file.
		assertTrue(cache.download(AUDIO, true, false));
		assertTrue(started(FileDownloader.class).getBooleanExtra(EXTRA + "OVERWRITE", false));
	}

	@Test
	public void cancelsARunningDownload() throws InterruptedException {
		assertTrue(cache.download(AUDIO, false, false));
		Intent request = started(FileDownloader.class);
		ServiceController<FileDownloader> downloader = Robolectric
				.buildService(FileDownloader.class, request).create();
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		// The worker is held at its first check for a cancel, mid-download.
		synchronized (downloader.get().cancelled) {
			// startCommand hands the request to the downloader's worker thread; while this thread
			// holds the cancelled monitor the worker waits at its check after announcing
			// DOWNLOADING.
			downloader.startCommand(0, 1);
			assertNotNull(await(CACHE + "DOWNLOADING"));
			// The cancel is taken off the queue and delivered as start id 2 while the lock is
			// still held, so it reaches the downloader before the worker can pass its check.
			cache.cancelDownload(AUDIO);
			downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
		}
		// Once the lock is released the worker stops, and neither the destination nor its .part
		// file may remain.
		assertNotNull(await("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(AUDIO));
		assertEquals("CANCELLED", last(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(cache.isCached(AUDIO));
	}

	@Test
	public void htmlAnswerIsAnErrorWithItsMessage() {
		String path = download(HTML, false);
		Intent error = last(CACHE + "ERROR");
		assertEquals(HTML, error.getStringExtra(EXTRA + "FROM_URI"));
		String message = error.getStringExtra(EXTRA + "ERROR_MESSAGE");
		assertTrue(message, message.contains("text/html"));
		assertEquals(CacheStatus.ERROR, cache.getStatus(HTML));
		assertFalse(cache.isCached(HTML));
		assertFalse(new File(path).exists());
		assertNull(last(CACHE + "DOWNLOADED"));
	}

	@Test
	public void deletesTheCachedFile() throws InterruptedException {
		String path = download(AUDIO, false);
		assertTrue(cache.deleteCachedFile(AUDIO));
		assertEquals(AUDIO, await(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(AUDIO));
		assertEquals(CacheStatus.READY, cache.getStatus(AUDIO));
		assertEquals("READY", last(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void savesTheMapAndLoadsItBack() {
		// The first queued file has nothing loaded before it to save, so only AudioCacheLoader is
		// started, which load runs.
		cache.queueCacheOperation("Test_cache.dat");
		load();
		cache.setPath(AUDIO, "/x/a.mp3");
		cache.setDownloaded(AUDIO, true);
		cache.setProgressStatus(AUDIO, 1234, CacheStatus.DOWNLOADED);

		// Switching files saves the loaded one first.
		cache.queueCacheOperation("Other_cache.dat");
		// The saver intent is taken before the loader intent, the order the service starts them in
		// when it switches files.
		save();
		assertEquals("Other_cache.dat", load().getStringExtra(EXTRA + "FILENAME"));
		// The other file knows nothing of AUDIO, showing the loaded map was replaced rather than
		// merged.
		assertFalse(cache.contains(AUDIO));

		cache.queueCacheOperation("Test_cache.dat");
		save();
		assertEquals("Test_cache.dat", load().getStringExtra(EXTRA + "FILENAME"));
		// Back on the first file, the cached flag, path, progress 1234 and DOWNLOADED status all
		// come back from disk.
		assertTrue(cache.isCached(AUDIO));
		assertEquals("/x/a.mp3", cache.getPath(AUDIO));
		assertEquals(1234, cache.getProgress(AUDIO));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(AUDIO));
	}

	void save() {
		// The map goes through a parcel, as it would between processes.
		Intent request = started(AudioCacheSaver.class);
		Parcel parcel = Parcel.obtain();
		request.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// The copy's extras are unparcelled lazily and need this loader to rebuild AudioCacheMap;
		// without it the saver could not read the map.
		copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
		Robolectric.buildService(AudioCacheSaver.class, copy).create().get().onHandleIntent(copy);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent load() {
		// Cleared first so the LOADED returned belongs to this load and not an earlier one.
		received.clear();
		Intent request = started(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, request).create().get()
				.onHandleIntent(request);
		return last(CACHE + "LOADED");
	}
}
