/*
 * Drives each per-screen PlaylistManager IntentService through its EXPAND, SAVE, LOAD and CANCEL
 * actions and reads back what it broadcast. A manager class is found by name from the screen, and
 * its current playlist is a static method pair reached through reflection. Requests run
 * synchronously through a reflective onHandleIntent call, which first clears the recorded
 * broadcasts so each check sees only that request's output. Because the current playlist is static
 * and shared across instances, each test seeds or clears it before the request that depends on it.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Each PlaylistManager run with the intents its screen sends; one manager of each code variant.
 * FEED and STATION_LIST entries are fetched from stubs/server.py, which the test run starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are the same for every screen, unlike the screen-qualified action and broadcast
	 * names.
	 */
	private static final String EXTRA = "com.jalrovan.maha.PlaylistManager.extra.";

	/** Screen, its playlist folder, and the number of items its track arrays expand to. */
	private static final Object[][] VARIANTS = {
		{ "Podcast13663", "Podcast13663/podcast_playlist_492297_495624_13663", 5 },
		{ "Podcast13666", "Podcast13666/podcast_playlist_492297_495624_13666", 5 },
		{ "Radio115194", "Radio115194/radio_playlist_492297_495624_115194", 3 },
		{ "Radio115196", "Radio115196/radio_playlist_492297_495624_115196", 4 },
		{ "Radio115198", "Radio115198/radio_playlist_492297_495624_115198", 4 },
	};

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void expandedPlaylistIsSavedAndLoadedBack() throws Exception {
		for (Object[] v : VARIANTS) {
			String screen = (String) v[0];
			IntentService manager = manager(screen);
			// EXPAND works on the playlist already set as current, so a seed carrying only the
			// folder id goes in first.
			setCurrent(screen, seed((String) v[1]));
			// The arrays share the screen's name. SAVE_AFTER_EXPANDING is set, which is why both
			// EXPANDED and SAVED broadcasts are expected.
			handle(manager, expand(screen, screen));
			Intent expanded = broadcast(screen, "PLAYLIST_EXPANDED");
			assertEquals(v[1], expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertNotNull(screen, broadcast(screen, "PLAYLIST_SAVED"));
			Playlist playlist = current(screen);
			assertEquals(screen, v[2], playlist.size());
			// Counts entries taken from the server: downloadable or live items whose titles start
			// with Radio on radio screens and Episode on podcast screens. At least two are
			// required.
			int fetched = 0;
			for (AudioItem item : playlist.getTracks()) {
				// No expandable entry may survive expansion.
				assertTrue(!item.getTrackType().isExpandable());
				if ((item.isDownloadable() || item.getTrackType().isLiveStream()) && item.getTitle().startsWith(screen.startsWith("Radio") ? "Radio" : "Episode"))
					fetched++;
			}
			assertTrue(screen, fetched >= 2);

			// The screen saves on stop; a later LOAD gives the same items and selection back.
			playlist.setCurrentIndex(2);
			handle(manager, request(screen, "SAVE").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
			assertNotNull(broadcast(screen, "PLAYLIST_SAVED"));
			// Clearing the static current playlist proves the loaded one comes from the file and
			// not from memory.
			setCurrent(screen, null);
			// A fresh manager instance with a one-day limit. The file was just written, so it
			// counts as fresh.
			handle(manager(screen), load(screen, DateUtils.DAY_IN_MILLIS));
			assertNotNull(screen, broadcast(screen, "PLAYLIST_LOADED"));
			Playlist loaded = current(screen);
			assertEquals(playlist.getId(), loaded.getId());
			assertEquals(2, loaded.getCurrentIndex());
			for (int i = 0; i < playlist.size(); i++) {
				assertEquals(playlist.getItem(i).getUri(), loaded.getItem(i).getUri());
				assertEquals(playlist.getItem(i).getTitle(), loaded.getItem(i).getTitle());
				assertEquals(playlist.getItem(i).getTrackType(), loaded.getItem(i).getTrackType());
			}
		}
	}

	@Test
	public void absentOrStaleFileIsNotLoaded() throws Exception {
		for (Object[] v : VARIANTS) {
			String screen = (String) v[0];
			// Deleting first makes NOT_FOUND hold even when another test has already saved this
			// file.
			app.deleteFile(screen + "_playlist.json");
			handle(manager(screen), load(screen, DateUtils.DAY_IN_MILLIS));
			assertEquals(screen, "NOT_FOUND", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

			setCurrent(screen, seed((String) v[1]));
			handle(manager(screen), request(screen, "SAVE").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
			// Sleeping 20 ms makes the file older than the 10 ms limit below, so it is reported
			// STALE instead of being loaded.
			Thread.sleep(20);
			handle(manager(screen), load(screen, 10L));
			assertEquals(screen, "STALE", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void feedThatCannotBeHadIsAnExpandError() throws Exception {
		// The titles stand where the feed URL should be, so the FEED entry can't be fetched.
		Playlist seed = seed("Podcast13663/podcast_playlist_492297_495624_13663");
		setCurrent("Podcast13663", seed);
		handle(manager("Podcast13663"), expand("Podcast13663", "Podcast13663").putExtra(EXTRA + "FILES_RES_ID", array("Podcast13663", "titles")));
		assertEquals("ERROR_EXPANDING", broadcast("Podcast13663", "ERROR").getStringExtra(EXTRA + "STATUS"));
		// A failed expansion must send no EXPANDED broadcast and leave the very same seeded
		// instance as current.
		assertNull(broadcast("Podcast13663", "PLAYLIST_EXPANDED"));
		assertSame(seed, current("Podcast13663"));
	}

	@Test
	public void cancelStopsTheQueuedRequests() throws Exception {
		for (Object[] v : VARIANTS) {
			String screen = (String) v[0];
			IntentService manager = manager(screen);
			setCurrent(screen, seed((String) v[1]));
			// CANCEL goes through onStartCommand rather than handle, so it acts on requests that
			// come later on this instance.
			manager.onStartCommand(request(screen, "CANCEL"), 0, 1);
			handle(manager, expand(screen, screen));
			// Exactly one ERROR: the cancelled expand reports once and sends no EXPANDED.
			assertEquals(screen, 1, broadcasts(screen, "ERROR").size());
			assertEquals(screen, "CANCELLED_EXPANDING", broadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
			assertNull(broadcast(screen, "PLAYLIST_EXPANDED"));
			// The cancel still holds for a following LOAD on the same instance, which reports
			// CANCELLED_LOADING instead.
			handle(manager, load(screen, 0L));
			assertEquals(screen, "CANCELLED_LOADING", broadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));

			// The expander of an earlier request in the same instance is not reported again.
			manager = manager(screen);
			// This expand finishes before the cancel arrives. Since handle clears broadcasts, the
			// single ERROR counted below comes from the second expand alone.
			handle(manager, expand(screen, screen));
			manager.onStartCommand(request(screen, "CANCEL"), 0, 2);
			handle(manager, expand(screen, screen));
			assertEquals(screen, 1, broadcasts(screen, "ERROR").size());
			assertEquals(screen, "CANCELLED_EXPANDING", broadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	/** The playlist a screen hands over before EXPAND. */
	private Playlist seed(String folder) {
		// Sequential play with repeat off and manual expand mode. No tracks are set, so EXPAND
		// fills it from the arrays.
		return new PlaylistExpander(app).setId(folder).setExpandMode(ExpandMode.MANUAL)
			.setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).build();
	}

	private Intent request(String screen, String action) throws Exception {
		// The intent names that screen's manager class explicitly, along with the screen-qualified
		// action.
		return new Intent("com.jalrovan.maha." + screen + ".PlaylistManager.action." + action, null, app, managerClass(screen));
	}

	private Intent load(String screen, long maxAge) throws Exception {
		return request(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand(String screen, String arrays) throws Exception {
		// Each resource id is looked up by the arrays' name, so one screen can be expanded from
		// another's arrays or with one kind swapped.
		return request(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(arrays, "files"))
			.putExtra(EXTRA + "TITLES_RES_ID", array(arrays, "titles"))
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays, "descriptions"))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays, "types"))
			.putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private int array(String screen, String kind) {
		Resources resources = app.getResources();
		// getIdentifier returns 0 when no array has that name, and that 0 is what the manager
		// would then receive.
		return resources.getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	private Class<? extends IntentService> managerClass(String screen) throws Exception {
		// asSubclass throws ClassCastException if the named class is not an IntentService.
		return Class.forName("com.jalrovan.maha." + screen + "_PlaylistManager").asSubclass(IntentService.class);
	}

	private IntentService manager(String screen) throws Exception {
		// create() runs onCreate only, so no request is handled until handle or onStartCommand is
		// called.
		return Robolectric.buildService(managerClass(screen)).create().get();
	}

	/** Runs the request as the service's worker thread would, after clearing older broadcasts. */
	private void handle(IntentService manager, Intent intent) throws Exception {
		shadowOf(app).clearBroadcastIntents();
		// onHandleIntent is protected, so it is reached by reflection. Calling it on this thread
		// means the request is done before handle returns.
		Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		method.setAccessible(true);
		method.invoke(manager, intent);
	}

	private void setCurrent(String screen, Playlist playlist) throws Exception {
		// The method is static, hence the null receiver. It is looked up on the subclass, where it
		// is declared.
		Method method = managerClass(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		method.setAccessible(true);
		method.invoke(null, playlist);
	}

	private Playlist current(String screen) throws Exception {
		Method method = managerClass(screen).getDeclaredMethod("getCurrentPlaylist");
		method.setAccessible(true);
		return (Playlist) method.invoke(null);
	}

	private List<Intent> broadcasts(String screen, String name) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Only the full screen-qualified action matches, so broadcasts from other screens are
			// ignored.
			if (("com.jalrovan.maha." + screen + ".PlaylistManager.broadcast." + name).equals(intent.getAction()))
				found.add(intent);
		}
		return found;
	}

	private Intent broadcast(String screen, String name) {
		List<Intent> found = broadcasts(screen, name);
		// The latest match wins. It is null when nothing was sent, which the tests use to assert
		// absence.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}
}
