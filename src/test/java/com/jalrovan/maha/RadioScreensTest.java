/*
 * Drives each of the four radio screens and checks the station list, the playback controls, the
 * track info dialogs, sharing, and the shuffle and repeat modes. Every test loops over SCREENS and
 * calls open, which builds fresh AudioService and AudioCacheService instances and registers their
 * binders so the activity's bindService reaches them. run is the only place started services
 * execute: IntentService subclasses have onHandleIntent called by reflection, and AudioService
 * commands are recorded in requests before onStartCommand. audio, controller, screen, requests and
 * handled are shared state that each open resets, so assertions read them only after the open or
 * click that fills them.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The four radio screens, each started as from the launcher, with AudioService and
 * AudioCacheService bound as on a device and the started services run in turn. The station lists
 * come from stubs/server.py, which the test run starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
	private static final String ACTION = "com.jalrovan.maha.audio.action.";

	@SuppressWarnings("unchecked")
	private static final Class<? extends SherlockListActivity>[] SCREENS = new Class[] {
		Radio115194.class, Radio115196.class, Radio115197.class, Radio115198.class };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The instance made by the current open; the screen binds to its binder, so tests read its
	 * playlist and play state directly.
	 */
	private AudioService audio;
	private ActivityController<? extends SherlockListActivity> controller;
	private SherlockListActivity screen;
	/** The AudioService requests the screen made, in order. */
	private final List<Intent> requests = new ArrayList<Intent>();
	/** The playlist manager's actions run since the screen was opened. */
	private final List<String> handled = new ArrayList<String>();

	@Test
	public void stationListIsExpandedThenLoadedAndRefreshed() throws Exception {
		for (Class<? extends SherlockListActivity> type : SCREENS) {
			open(type);
			// handled holds action suffixes, so this passes only if an IntentService handled an
			// action ending in EXPAND while the screen opened.
			assertTrue(type.getSimpleName(), handled.contains("EXPAND"));
			Playlist playlist = playlist();
			assertEquals(playlist.size(), screen.getListAdapter().getCount());
			assertTrue(playlist.getItem(0).getTrackType().isLiveStream());
			// Once the cache has loaded its file, Radio115197 syncs the rows with it.
			if (type == Radio115197.class)
				assertNotNull(((Radio115197) screen).loadTask);
			assertEquals(playlist.getItem(0).getTitle(), ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());

			// Saved on stop; the next start loads it back without expanding.
			close();
			open(type);
			assertFalse(type.getSimpleName(), handled.contains("EXPAND"));
			assertEquals(playlist.size(), screen.getListAdapter().getCount());

			// The wrapper adapts the Robolectric item to the ActionBarSherlock menu item type the
			// screen's handler takes; run then executes whatever the refresh started.
			screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.refresh)));
			run();
			assertTrue(type.getSimpleName(), handled.contains("EXPAND"));
		}
	}

	@Test
	public void idlePlayerPlaysTheFirstStationAndATappedOne() throws Exception {
		for (Class<? extends SherlockListActivity> type : SCREENS) {
			open(type);
			// Opened on an idle player, the screen starts its first station.
			assertEquals(type.getSimpleName(), ACTION + "PLAY", requests.get(0).getAction());
			// -1 is only the fallback for a missing extra, so this checks that the first request
			// really names track 0.
			assertEquals(0, requests.get(0).getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1));

			ListView list = screen.getListView();
			// populateItems creates the row views, so performItemClick has a child at position 1
			// to click.
			shadowOf(list).populateItems();
			shadowOf(list).performItemClick(1);
			run();
			Intent play = requests.get(requests.size() - 1);
			assertEquals(ACTION + "PLAY", play.getAction());
			assertEquals(1, play.getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1));
			AudioItem station = playlist().getItem(1);
			// run registered media info for every playlist URI before calling onStartCommand, so
			// ShadowMediaPlayer can prepare the tapped station and the service reports playing.
			assertEquals(station.getUri(), audio.getCurrentItem().getUri());
			assertTrue(audio.isPlaying());
			assertEquals(station.getTitle(), text(R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

			// Moving the main looper clock on by 3.5 s lets the screen's timer update the elapsed
			// time; the pattern accepts 0:01 to 0:09, so the exact tick timing doesn't matter.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
			assertTrue(type.getSimpleName(), text(R.id.time_current).matches("0:0[1-9]"));
		}
	}

	@Test
	public void controlsDriveThePlayerAndPausedIsShown() throws Exception {
		for (Class<? extends SherlockListActivity> type : SCREENS) {
			String name = type.getSimpleName();
			open(type);
			View time = screen.findViewById(R.id.time_current);

			// click performs the click and then run, so the AudioService command it caused is
			// already in requests when last reads it.
			click(R.id.pause);
			assertEquals(ACTION + "PAUSE", last());
			assertTrue(audio.isPaused());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			// The time blinks while paused; Radio115197 holds it still instead.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(name, type == Radio115197.class ? View.VISIBLE : View.INVISIBLE, time.getVisibility());

			click(R.id.play);
			assertEquals(ACTION + "PLAY", last());
			assertTrue(audio.isPlaying());
			assertEquals(View.VISIBLE, time.getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

			click(R.id.next);
			assertEquals(ACTION + "NEXT", last());
			assertEquals(1, audio.getPlaylist().getCurrentIndex());
			assertEquals(playlist().getItem(1).getTitle(), text(R.id.track_title));
			click(R.id.prev);
			assertEquals(ACTION + "PREVIOUS", last());
			assertEquals(0, audio.getPlaylist().getCurrentIndex());

			click(R.id.stop);
			assertEquals(ACTION + "STOP", last());
			assertTrue(audio.isStopped());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals("", text(R.id.track_title));

			// Not playing this list, next and previous only move the selection.
			audio.setPlaylist(null);
			int count = requests.size();
			click(R.id.next);
			// With no playlist in the service, next moves only the screen's own list from 0 to 1,
			// and requests keeps the size it had before the click.
			assertEquals(1, playlist().getCurrentIndex());
			assertEquals(count, requests.size());
		}
	}

	@Test
	public void trackInfoShowsTheStationStatusOrOnlyItsTitle() throws Exception {
		for (Class<? extends SherlockListActivity> type : SCREENS) {
			String name = type.getSimpleName();
			open(type);
			// The item id carries the row position, and group 6 is the track info entry these
			// tests use.
			contextItem(6, 0);
			Dialog dialog = awaitTrackInfo();
			TextView shoutcast = (TextView) dialog.findViewById(R.id.shoutcast_text);
			assertEquals(name, View.VISIBLE, shoutcast.getVisibility());
			String status = shoutcast.getText().toString();
			// Only a fixed prefix and the bitrate line are checked, so the rest of the status text
			// may vary.
			assertTrue(name + ": " + status, status.startsWith("Stream is o"));
			assertTrue(name + ": " + status, status.contains("Bitrate: 128 kbit/s"));
			dialog.dismiss();
			// removeDialog discards the managed dialog, so the next show builds it again for the
			// new station instead of reusing this one.
			screen.removeDialog(2);

			// A station whose server can't be reached has no status to show.
			playlist().getTracks().add(new AudioItem(TrackType.LIVE_STREAM, "http://localhost:9/live",
					"Gone", null, null, null, null, 0));
			contextItem(6, playlist().size() - 1);
			dialog = awaitTrackInfo();
			assertEquals(name, View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		}
	}

	@Test
	public void jingleInfoSurvivesRotationWhileFetched() throws Exception {
		for (Class<? extends SherlockListActivity> type : SCREENS) {
			open(type);
			// Selected without run, so the fetch is still under way when the activity is recreated
			// below.
			RoboMenuItem item = new RoboMenuItem(playlist().size() - 1);
			item.setGroupId(6);
			screen.onContextItemSelected(item);
			// Rotated while the fetch runs, the new screen has no station list yet when the
			// platform prepares the restored progress dialog again (Robolectric keeps no managed
			// dialogs, so the test shows it).
			controller.recreate();
			// recreate replaces the activity, so screen must be read from the controller again
			// before it is used.
			screen = controller.get();
			screen.showDialog(3);
			// The test passes only if the recreated screen survives the restored dialog and the
			// fetch still ends in a shown track info dialog.
			run();
			awaitTrackInfo().dismiss();
		}
	}

	@Test
	public void shareRepeatAndShuffle() throws Exception {
		PlaylistMode stored = PlaylistMode.SEQUENTIAL;
		for (Class<? extends SherlockListActivity> type : SCREENS) {
			String name = type.getSimpleName();
			open(type);
			// The list is built in the mode that the screen before stored; none for the first.
			assertEquals(name, stored, playlist().getPlaylistMode());
			contextItem(4, 1);
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			AudioItem station = playlist().getItem(1);
			assertEquals("Listening to " + station.getTitle() + " " + station.getUri(), share.getStringExtra(Intent.EXTRA_TEXT));

			// Each tap on the shuffle indicator flips between SHUFFLE and SEQUENTIAL, so the
			// expected value depends on stored, and the second tap restores it.
			click(R.id.indicator_shuffle_box);
			assertEquals(name, stored == PlaylistMode.SHUFFLE ? PlaylistMode.SEQUENTIAL : PlaylistMode.SHUFFLE,
					playlist().getPlaylistMode());
			click(R.id.indicator_shuffle_box);
			assertEquals(name, stored, playlist().getPlaylistMode());
			screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.shuffle_mode_on)));
			assertEquals(name, PlaylistMode.SHUFFLE, playlist().getPlaylistMode());
			stored = PlaylistMode.SHUFFLE;

			// Each tap moves the repeat mode one step: ONE_TRACK, then ALL_TRACKS, then OFF.
			click(R.id.indicator_repeat_box);
			assertEquals(name, RepeatMode.ONE_TRACK, playlist().getRepeatMode());
			click(R.id.indicator_repeat_box);
			assertEquals(name, RepeatMode.ALL_TRACKS, playlist().getRepeatMode());
			click(R.id.indicator_repeat_box);
			assertEquals(name, RepeatMode.OFF, playlist().getRepeatMode());
			screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.repeat_mode_all)));
			// Checked on the service's playlist, which shows that the menu's repeat choice reaches
			// AudioService.
			assertEquals(name, RepeatMode.ALL_TRACKS, audio.getPlaylist().getRepeatMode());
		}
	}

	/**
	 * Starts the screen as the launcher does, with fresh services behind it, and runs what it starts
	 * until its station list is shown.
	 */
	private void open(Class<? extends SherlockListActivity> type) throws Exception {
		// Closing first stops the previous screen, so it saves its list before the new services
		// are built.
		close();
		audio = Robolectric.buildService(AudioService.class).create().get();
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Robolectric returns this registered binder to bindService, so the screen talks to this
		// audio instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
		// The cache binding is matched on the whole intent, so the screen must bind with exactly
		// this action and component.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.jalrovan.maha.AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		requests.clear();
		handled.clear();
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		run();
		assertNotNull(type.getSimpleName(), playlist());
	}

	/** Leaves the screen opened before, as the back key does. */
	private void close() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
			run();
		}
	}

	/**
	 * Runs the started services as the system would: the playlist manager's and the cache's
	 * requests on their workers, AudioService's on its own. The live streams answer as a device's
	 * player would.
	 */
	private void run() throws Exception {
		Intent intent;
		// Idles the main looper so posted work runs, then takes the next started service; each
		// handled intent may post or start more, so the loop ends only when the queue is empty.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				break;
			String component = intent.getComponent().getClassName();
			Class<?> service = Class.forName(component);
			if (IntentService.class.isAssignableFrom(service)) {
				// Keeps the part after the last dot; String.valueOf turns a null action into
				// "null" instead of throwing.
				handled.add(String.valueOf(intent.getAction()).replaceAll(".*\\.", ""));
				// onHandleIntent is protected, so it is reached by reflection, and each intent
				// gets a freshly created service.
				Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				method.setAccessible(true);
				method.invoke(Robolectric.buildService(service.asSubclass(IntentService.class)).create().get(), intent);
			} else if (component.equals(AudioService.class.getName()) && !(ACTION + "START").equals(intent.getAction())) {
				requests.add(intent);
				if (audio.getPlaylist() != null) {
					// Gives each track URI a duration of 600000 ms and no preparation delay before
					// the command, so the shadow player can prepare whichever one is chosen.
					for (AudioItem item : audio.getPlaylist().getTracks())
						ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getUri()),
								new ShadowMediaPlayer.MediaInfo(600000, 0));
				}
				audio.onStartCommand(intent, 0, 1);
			}
		} while (true);
	}

	private Playlist playlist() throws Exception {
		// getDeclaredField finds only fields declared on the concrete screen class, and get
		// without setAccessible needs the field not to be private.
		return (Playlist) screen.getClass().getDeclaredField("playlist").get(screen);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	private String last() {
		return requests.get(requests.size() - 1).getAction();
	}

	private void contextItem(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		run();
	}

	/** Waits for the info fetch, which runs off the main thread, to show the track info dialog. */
	private Dialog awaitTrackInfo() throws Exception {
		// Up to 200 tries 50 ms apart, about ten seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Requiring the shoutcast_text view skips any other dialog that is showing, such as
			// the progress dialog shown during the fetch.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.shoutcast_text) != null)
				return dialog;
			Thread.sleep(50);
		}
		fail("no track info dialog");
		return null;
	}
}
