/*
 * Opens each of the four episode screens in turn and checks what it shows and sends as its play
 * button, seek bar and options menu are used. open creates fresh AudioService and
 * AudioCacheService instances and registers their binders, so the screen's bindService calls reach
 * them. The screen's startService calls only queue intents, which started picks up and runAudio or
 * runDownloader execute. AsyncTasks run inline and the main looper is idled by hand, so broadcasts
 * and view updates land where each test chooses.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The four episode screens, each opened as its list opens it (the playlist handed over through
 * its manager's setCurrentPlaylist, the track in TRACK_INDEX) and driven through its own buttons,
 * menus and receivers. AudioService and AudioCacheService answer the screens' bindService; what
 * the screens start is run as the system would run it; FileDownloader fetches from the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreensTest {
	static final String URL = "http://localhost:8765/audio/";
	/**
	 * Every test loops over these classes, naming the screen by its simple name in failure
	 * messages.
	 */
	static final Class<?>[] SCREENS = { Podcast13663_Episode.class, Podcast13664_Episode.class,
			Podcast13666_Episode.class, Podcast13667_Episode.class };

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<AudioService> audio;
	ServiceController<AudioCacheService> cache;
	Playlist playlist;
	int startId;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run on the calling thread, so work a screen hands to one is done before the
		// next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		playlist = new Playlist("Podcast13667/podcast_playlist_492297_495624_13667", "Podcast");
		for (int n = 1; n <= 3; n++) {
			String uri = URL + "podcast13667_ep" + n + ".wav";
			// Item n is titled Episode n with description About n and length n + 2; its player
			// duration is (n + 2) * 1000 ms, so episode 2 runs 4000 ms.
			playlist.items.add(new AudioItem(TrackType.REMOTE, uri, "Episode " + n, "About " + n, null, null,
					"2024-01-0" + n, n + 2));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo((n + 2) * 1000, 0));
		}
	}

	/** The managers' playlists are static: none is left for the next test. */
	@After
	public void tearDown() {
		Podcast13663_PlaylistManager.setCurrentPlaylist(null);
		Podcast13664_PlaylistManager.setCurrentPlaylist(null);
		Podcast13666_PlaylistManager.setCurrentPlaylist(null);
		Podcast13667_PlaylistManager.setCurrentPlaylist(null);
	}

	/** The service answers bindService with this action, as the system would. */
	void bindable(Service service, String action) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// bindService with an equal intent then connects to this instance's binder; the action is
		// part of the match, so each action the screens bind with needs its own entry.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/**
	 * With fresh services, hands the playlist over and starts the screen as its list does.
	 */
	@SuppressWarnings("unchecked")
	ActivityController<Activity> open(Class<?> screen, int track) {
		// New instances on every open, so no player or cache state carries over from the previous
		// screen.
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		bindable(audio.get(), "com.jalrovan.maha.audio.action.START");
		bindable(audio.get(), "com.jalrovan.maha.audio.action.PLAY");
		bindable(cache.get(), "com.jalrovan.maha.AudioCache.action.START");
		// All four managers get the same playlist because each screen reads only its own manager.
		Podcast13663_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast13664_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast13666_PlaylistManager.setCurrentPlaylist(playlist);
		Podcast13667_PlaylistManager.setCurrentPlaylist(playlist);
		// setup takes the activity through create, start and resume and makes it visible.
		ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen,
				new Intent(app, screen).putExtra("TRACK_INDEX", track).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.setup();
		idle();
		return controller;
	}

	/** The options menu as it opens now. */
	static Menu menu(Activity activity) {
		// Filled fresh on each call and passed through onPrepareOptionsMenu, so item visibility
		// reflects the screen's state at that moment.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void select(Activity activity, int id) {
		// Goes through onMenuItemSelected for the options panel, as the framework does, reaching
		// the screen's onOptionsItemSelected.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(id));
		idle();
	}

	/** The next intent the screens sent to that service; others and the bindings are passed over. */
	Intent started(Class<?> serviceClass) {
		Intent intent;
		// Drains the queue, dropping intents for other services and START bindings; a dropped
		// intent is gone, so calls must follow the order the screen starts things.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(serviceClass.getName())
					&& !String.valueOf(intent.getAction()).endsWith(".action.START")) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the intent the screen sent to AudioService; returns its action. */
	String runAudio() {
		Intent intent = started(AudioService.class);
		// Runs the next queued AudioService start, so each call must follow the click that caused
		// it.
		audio.withIntent(intent).startCommand(0, ++startId);
		idle();
		return intent.getAction();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Null for a hidden view, so comparing against a string also checks the view is shown.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void close(ActivityController<Activity> controller) {
		controller.pause().stop().destroy();
	}

	@Test
	public void showsEpisode() {
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = open(screen, 1);
			Activity activity = controller.get();
			// Track 1 is the second of three: title Episode 2, position 2 of 3, description About
			// 2.
			assertEquals(screen.getSimpleName(), "Episode 2", text(activity, R.id.title_text));
			assertEquals("2 of 3", text(activity, R.id.track_text));
			assertEquals("Jan 2, 2024", text(activity, R.id.date_text));
			assertEquals("About 2", text(activity, R.id.description_text));
			assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
			close(controller);
		}
	}

	@Test
	public void playsPausesSeeksRewindsAndStops() {
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = open(screen, 1);
			Activity activity = controller.get();
			activity.findViewById(R.id.play).performClick();
			assertEquals("com.jalrovan.maha.audio.action.PLAY", runAudio());
			assertEquals(screen.getSimpleName(), 1, playlist.getCurrentIndex());
			assertTrue(screen.getSimpleName(), visible(activity, R.id.pause));
			assertFalse(visible(activity, R.id.play));
			// Episode 2's 4000 ms formats as 0:04; one second of looper time moves the current
			// time to 0:01.
			assertEquals("0:04", text(activity, R.id.time_total));
			assertEquals(CacheStatus.PLAYING.getLabel(app), text(activity, R.id.status_text));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertEquals("0:01", text(activity, R.id.time_current));

			activity.findViewById(R.id.pause).performClick();
			assertEquals("com.jalrovan.maha.audio.action.PAUSE", runAudio());
			assertTrue(visible(activity, R.id.play));
			assertEquals(CacheStatus.PAUSED.getLabel(app), text(activity, R.id.status_text));

			SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
			// setProgress alone does not seek; the listener's onStopTrackingTouch, as at the end
			// of a drag, makes the screen seek the service to 2500 ms.
			seekBar.setProgress(2500);
			shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
			idle();
			assertEquals(2500, audio.get().getPosition());
			assertEquals("0:02", text(activity, R.id.time_current));

			// No runAudio follows, so the rewind item must seek the bound service directly rather
			// than by intent.
			select(activity, R.id.rewind);
			assertEquals(0, audio.get().getPosition());
			assertEquals("0:00", text(activity, R.id.time_current));

			select(activity, R.id.stop);
			assertEquals("com.jalrovan.maha.audio.action.STOP", runAudio());
			assertFalse(audio.get().isActive());
			close(controller);
		}
	}

	/** Runs the download the screen asked AudioCacheService for, as the system runs FileDownloader. */
	void runDownloader() {
		Intent intent = started(FileDownloader.class);
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void downloadsWithProgressAndDeletes() {
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = open(screen, 2);
			Activity activity = controller.get();
			assertTrue(screen.getSimpleName(), menu(activity).findItem(R.id.download).isVisible());
			select(activity, R.id.download);
			runDownloader();
			ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress);
			// Runs main-looper tasks one at a time until the bar shows, so a part-way progress
			// value can be read before the remaining broadcasts; 20 caps the tries.
			for (int i = 0; i < 20 && bar.getVisibility() != View.VISIBLE; i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
			assertTrue(text(activity, R.id.status_text).matches("Downloading: .+ of .+"));
			// Idling delivers the rest, ending with DOWNLOADED, which hides the bar and swaps
			// download for delete in the menu.
			idle();
			assertFalse(visible(activity, R.id.download_progress));
			assertEquals(CacheStatus.DOWNLOADED.getLabel(app), text(activity, R.id.status_text));
			assertTrue(menu(activity).findItem(R.id.delete).isVisible());
			assertFalse(menu(activity).findItem(R.id.download).isVisible());

			select(activity, R.id.delete);
			idle();
			assertEquals(app.getString(R.string.status_deleted), text(activity, R.id.status_text));
			assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
			// After 4500 ms the deleted status is gone and the line reads empty.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
			assertEquals("", text(activity, R.id.status_text));
			assertFalse(menu(activity).findItem(R.id.delete).isVisible());
			assertTrue(menu(activity).findItem(R.id.download).isVisible());
			close(controller);
		}
	}

	@Test
	public void cancelsDownload() {
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = open(screen, 0);
			Activity activity = controller.get();
			String uri = playlist.getItem(0).getUri();
			select(activity, R.id.download);
			Intent download = started(FileDownloader.class);
			// FileDownloader reports that it has begun, as it does before its first byte.
			app.sendBroadcast(new Intent("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADING")
					.putExtra("com.jalrovan.maha.extra.FROM_URI", uri)
					.putExtra("com.jalrovan.maha.extra.TO_PATH", download.getStringExtra("com.jalrovan.maha.extra.TO_PATH")));
			idle();
			assertTrue(screen.getSimpleName(), menu(activity).findItem(R.id.cancel_download).isVisible());
			select(activity, R.id.cancel_download);
			// Cancelling sends FileDownloader a CANCEL intent carrying the URI; no downloader runs
			// here, so the test broadcasts CANCELLED itself.
			Intent cancel = started(FileDownloader.class);
			assertEquals("com.jalrovan.maha.FileDownloader.action.CANCEL", cancel.getAction());
			assertEquals(uri, cancel.getStringExtra("com.jalrovan.maha.extra.FROM_URI"));
			app.sendBroadcast(new Intent("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED")
					.putExtra("com.jalrovan.maha.extra.FROM_URI", uri));
			idle();
			assertEquals(CacheStatus.CANCELLED.getLabel(app), text(activity, R.id.status_text));
			assertFalse(visible(activity, R.id.download_progress));
			close(controller);
		}
	}

	@Test
	public void failedDownloadShowsItsError() {
		// Item 0 is replaced by an address the server answers with 404, which the status line must
		// show as the HTTP status.
		playlist.items.set(0, new AudioItem(TrackType.REMOTE, URL + "missing.wav", "Missing", null, null, null,
				null, 0));
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = open(screen, 0);
			Activity activity = controller.get();
			select(activity, R.id.download);
			runDownloader();
			idle();
			assertEquals(screen.getSimpleName(), "Error: HTTP 404 Not Found", text(activity, R.id.status_text));
			assertFalse(visible(activity, R.id.download_progress));
			close(controller);
		}
	}

	@Test
	public void newIntentGotoAndPreferences() {
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = open(screen, 1);
			Activity activity = controller.get();
			activity.findViewById(R.id.play).performClick();
			runAudio();
			// The screen moves to track 3 while track 2 keeps playing, which makes the goto item
			// visible; selecting it returns the view to the playing track.
			controller.newIntent(new Intent(app, screen).putExtra("TRACK_INDEX", 2));
			idle();
			assertEquals(screen.getSimpleName(), "Episode 3", text(activity, R.id.title_text));
			assertTrue(menu(activity).findItem(R.id.goto_current_track).isVisible());
			select(activity, R.id.goto_current_track);
			assertEquals("Episode 2", text(activity, R.id.title_text));
			select(activity, R.id.preferences);
			// The shadow records the started activity instead of launching it.
			assertEquals(PodcastPreferences.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			close(controller);
		}
	}

	@Test
	public void opensWithoutTrack() {
		for (Class<?> screen : SCREENS) {
			// No track named: TRACK_INDEX reads -1, as when the extra is missing.
			ActivityController<Activity> controller = open(screen, -1);
			Activity activity = controller.get();
			Menu menu = menu(activity);
			// Without a track, neither download nor delete is offered.
			assertFalse(screen.getSimpleName(), menu.findItem(R.id.download).isVisible());
			assertFalse(menu.findItem(R.id.delete).isVisible());
			close(controller);
		}
	}

	@Test
	public void playsLocalFileBeforeCacheServiceConnects() {
		playlist.items.set(1, new AudioItem(TrackType.FILE, "/sdcard/Podcasts/episode2.wav", "Episode 2", null, null,
				null, null, 4));
		// bindService fails for the cache START action, so the cache service never connects; a
		// FILE item must still start playback.
		shadowOf(app).declareActionUnbindable("com.jalrovan.maha.AudioCache.action.START");
		for (Class<?> screen : SCREENS) {
			ActivityController<Activity> controller = open(screen, 1);
			controller.get().findViewById(R.id.play).performClick();
			// started passes over the pending bindings and returns the PLAY intent.
			assertEquals(screen.getSimpleName(), "com.jalrovan.maha.audio.action.PLAY",
					started(AudioService.class).getAction());
			close(controller);
		}
	}

	/** Sends the service STOP as its notification does, with no screen in the way. */
	void stopAudio() {
		audio.withIntent(new Intent("com.jalrovan.maha.audio.action.STOP", null, app, AudioService.class))
				.startCommand(0, ++startId);
	}

	/** Whether anything is left to run on the main looper once what falls due has run. */
	boolean ticking() {
		// Runs everything due within ten seconds; a ticker that keeps reposting itself leaves a
		// task scheduled, and getNextScheduledTaskTime is zero only when none is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		return !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void tickerStopsWhenNothingPlaysHere() {
		for (Class<?> screen : SCREENS) {
			// Another track of the playlist stops while this one is shown.
			ActivityController<Activity> controller = open(screen, 1);
			Activity activity = controller.get();
			activity.findViewById(R.id.play).performClick();
			runAudio();
			// The screen now shows track 3 while track 2 plays, so the stop concerns a track it is
			// not showing.
			controller.newIntent(new Intent(app, screen).putExtra("TRACK_INDEX", 2));
			idle();
			stopAudio();
			assertFalse(screen.getSimpleName(), ticking());
			close(controller);

			// The screen is left while its track plays, then the service stops.
			controller = open(screen, 1);
			controller.get().findViewById(R.id.play).performClick();
			runAudio();
			// Closing first means the stop arrives after the screen is destroyed; its ticker must
			// stop in this case too.
			close(controller);
			stopAudio();
			assertFalse(screen.getSimpleName(), ticking());
		}
	}
}
