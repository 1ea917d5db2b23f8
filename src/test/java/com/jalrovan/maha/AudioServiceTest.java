/*
 * Drives AudioService and its SoundboardService subclass through real intents, with every source's
 * duration registered in ShadowMediaPlayer. setUp records the player broadcasts and builds a
 * four-item playlist: one asset followed by three remote tracks, each lasting 3000 ms. bind
 * creates the service with the START intent, takes the instance from its LocalBinder and hands it
 * the playlist. send then posts an action through startService, pulls it back off the shadow queue
 * and delivers it with a rising start id before idling the main looper. The tests check the
 * recorded broadcasts, the playlist state and the shadow player.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound with the START intent, handed a playlist,
 * started with the actions its getters name; its broadcasts read as the screens' receivers read
 * them. The shadow MediaPlayer answers for the sources as a decoder would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Asset folder holding intro.wav; openFd reads it from the packaged assets, so this path must
	 * exist there.
	 */
	static final String FOLDER = "Podcast13663/podcast_playlist_492297_495624_13663";
	static final String URL = "http://localhost:8765/audio/";
	/**
	 * Milliseconds of every registered source; afterLastTrack advances the clock past it so the
	 * last track finishes.
	 */
	static final int DURATION = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Unregistered in tearDown so it stops recording once the test ends.
	 */
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	ServiceController<? extends AudioService> controller;
	AudioService service;
	Playlist playlist;
	/**
	 * Pre-incremented at each delivery, so the first intent gets start id 1 and each later one a
	 * higher id.
	 */
	int startId;

	@Before
	public void setUp() throws IOException {
		IntentFilter filter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
		filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
		filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
		filter.addAction("com.jalrovan.maha.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(receiver, filter);

		playlist = new Playlist(FOLDER, "Podcast 13663");
		// Item 0 is the asset and items 1 to 3 are remote, so indexes map as 0 intro, 1 one, 2
		// two, 3 three.
		playlist.items.add(new AudioItem(TrackType.ASSET, "intro.wav", "Welcome", null, null, null, null, 0));
		for (String name : new String[] { "one", "two", "three" }) {
			playlist.items.add(new AudioItem(TrackType.REMOTE, URL + name + ".wav", name, null, null, null, null, 0));
			// The shadow player prepares only sources it has info for; each URL gets 3000 ms and
			// no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name + ".wav"), new MediaInfo(DURATION, 0));
		}
		// A descriptor reads as its offset into the package, which the asset keeps.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/intro.wav");
		// Registered under the same asset@offset key the transform yields, so the service's
		// descriptor for intro.wav finds this info.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()), new MediaInfo(DURATION, 0));
		asset.close();
	}

	@After
	public void tearDown() {
		app.unregisterReceiver(receiver);
	}

	/** Binds as the screens do and hands over the playlist as Podcast13663.playTrack does. */
	void bind(Class<? extends AudioService> serviceClass) {
		Intent intent = new Intent("com.jalrovan.maha.audio.action.START", null, app, serviceClass);
		// The intent extra and setPlayerType use the same 2, and STATE_CHANGED is later expected
		// to carry it back.
		intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
		controller = Robolectric.buildService(serviceClass, intent).create();
		service = (AudioService) ((LocalBinder) controller.get().onBind(intent)).getService();
		service.setPlaylist(playlist);
		service.setPlayerType(2);
		service.setAutoResume(true);
	}

	/** Sends the intent with startService and runs what the system would start. */
	void send(String action, Integer trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex != null) {
			intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", trackIndex.intValue());
		}
		app.startService(intent);
		// startService only queues the intent; taking it back and calling startCommand runs
		// onStartCommand now, as the system would deliver it.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The STATE extra of each STATE_CHANGED in arrival order, so a test can compare the whole
	 * sequence, such as Preparing then Playing.
	 */
	List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.jalrovan.maha.extra.STATE"));
			}
		}
		return states;
	}

	Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (("com.jalrovan.maha.broadcast." + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	boolean playerStarted() {
		// Reads the service's live player field, which is null after a stop, so it must be called
		// only while a player exists.
		return shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void playsItemFromEachSource() throws IOException {
		bind(AudioService.class);
		// A cached download plays from its file rather than from the network.
		File cached = new File(new AudioCacheMap().createPath(URL + "two.wav"));
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(DURATION, 0));

		for (int index = 0; index < 3; index++) {
			// Cleared each pass so TRACK_CHANGED, the now-playing text and the two states belong
			// to this track only.
			broadcasts.clear();
			send(service.getPlayAction(), index);
			assertEquals(Integer.valueOf(index), Integer.valueOf(last("TRACK_CHANGED").getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1)));
			assertEquals(playlist.getItem(index).getTitle(), last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.jalrovan.maha.extra.NOW_PLAYING_TEXT"));
			assertEquals(List.of("Preparing", "Playing"), states());
			Intent playing = last("STATE_CHANGED");
			assertEquals(2, playing.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0));
			AudioItem item = playing.getParcelableExtra("com.jalrovan.maha.extra.CURRENT_ITEM");
			assertEquals(playlist.getItem(index).getUri(), item.getUri());
			assertTrue(playerStarted());
			assertEquals(index, playlist.getCurrentIndex());
			assertEquals(PlayerState.Playing, playlist.getPlayerState());
			// Index 0 is the asset, neither streamed nor cached; index 1 streams from its URL;
			// index 2 plays the file made above.
			assertEquals(index == 1, service.isStreaming());
			assertEquals(index == 2, service.isPlayingFromCache());
		}
		assertNotNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void pauseResumeSeekStop() {
		bind(AudioService.class);
		send(service.getPlayAction(), 1);
		send(service.getPauseAction(), null);
		assertEquals("Paused", last("STATE_CHANGED").getStringExtra("com.jalrovan.maha.extra.STATE"));
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());

		// Play on the paused track goes on with the same player.
		AudioPlayer player = service.player;
		broadcasts.clear();
		send(service.getPlayAction(), 1);
		assertEquals(List.of("Playing"), states());
		// The same AudioPlayer instance and a lone Playing state with no Preparing show that
		// resuming kept the prepared player.
		assertTrue(player == service.player && playerStarted());

		// Called directly rather than by intent; its POSITION_CHANGED broadcast arrives only once
		// idle runs.
		service.seekTo(1500);
		idle();
		assertEquals(1500, last("POSITION_CHANGED").getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0));
		assertEquals(URL + "one.wav", last("POSITION_CHANGED").getStringExtra("com.jalrovan.maha.extra.FILE"));
		assertEquals(1500, service.getPosition());

		send(service.getStopAction(), null);
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra("com.jalrovan.maha.extra.STATE"));
		// Stopping releases the player, leaving the field null, reports position -1 and drops the
		// foreground notification.
		assertNull(service.player);
		assertEquals(-1, service.getPosition());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void nextAndPrevious() {
		bind(AudioService.class);
		send(service.getPlayAction(), 1);
		send(service.getSkipAction(), null);
		assertEquals(2, last("TRACK_CHANGED").getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1));
		assertTrue(service.isPlaying() && playerStarted());
		// From track 2, two rewinds land on 0, so each rewind here steps back one track instead of
		// restarting the current one.
		send(service.getRewindAction(), null);
		send(service.getRewindAction(), null);
		assertEquals(0, last("TRACK_CHANGED").getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1));
		assertEquals("Welcome", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	/** Plays the last track to its end under the given modes; returns the track playing then, or -1. */
	int afterLastTrack(RepeatMode repeatMode, PlaylistMode playlistMode) {
		// The previous service is destroyed so its player is released before a fresh one is bound;
		// clearing broadcasts keeps last to this run.
		if (controller != null) {
			controller.destroy();
		}
		broadcasts.clear();
		bind(AudioService.class);
		service.setRepeatMode(repeatMode);
		playlist.setPlaylistMode(playlistMode);
		send(service.getPlayAction(), 3);
		// Advancing the main looper clock past the 3000 ms duration lets the shadow player finish
		// track 3, the last one, and fire completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
		return service.isPlaying() ? service.getTrackIndex() : -1;
	}

	@Test
	public void endOfTrackFollowsModes() {
		// Repeat off on a sequential list ends playback and yields -1; repeat one replays track 3;
		// repeat all wraps to track 0.
		assertEquals(-1, afterLastTrack(RepeatMode.OFF, PlaylistMode.SEQUENTIAL));
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra("com.jalrovan.maha.extra.STATE"));
		assertEquals(3, afterLastTrack(RepeatMode.ONE_TRACK, PlaylistMode.SEQUENTIAL));
		assertEquals(0, afterLastTrack(RepeatMode.ALL_TRACKS, PlaylistMode.SEQUENTIAL));
		// Shuffle draws the next track at random and plays on past the last one.
		assertTrue(afterLastTrack(RepeatMode.OFF, PlaylistMode.SHUFFLE) >= 0);
		assertTrue(playerStarted());
	}

	@Test
	public void unplayableItemSendsError() {
		bind(AudioService.class);
		// The decoder refuses the source when it is opened ...
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "one.wav"), new IOException("unsupported"));
		send(service.getPlayAction(), 1);
		// The message names the failing item by its title.
		assertEquals("Unable to play one", last("ERROR").getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE"));
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra("com.jalrovan.maha.extra.STATE"));

		// ... or fails while playing it.
		send(service.getPlayAction(), 2);
		broadcasts.clear();
		// The error listener gets what 1 and extra -1004 mid-playback; the service must answer
		// with ERROR, a single Stopped and a released player.
		shadowOf(service.player).invokeErrorListener(1, -1004);
		idle();
		assertEquals("Unable to play two", last("ERROR").getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE"));
		assertEquals(List.of("Stopped"), states());
		assertNull(service.player);
	}

	@Test
	public void soundboardActionsDriveThePlayer() {
		bind(SoundboardService.class);
		send("com.jalrovan.maha.soundboard.action.PLAY", 1);
		assertTrue(service.isPlaying() && playerStarted());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		service.seekTo(1000);
		idle();
		// A second PLAY of the same track after the seek to 1000 restarts it at 0 rather than
		// resuming.
		send("com.jalrovan.maha.soundboard.action.PLAY", 1);
		assertEquals(0, service.getPosition());

		send("com.jalrovan.maha.soundboard.action.PAUSE", null);
		assertTrue(service.isPaused());
		// PAUSE toggles: the first pauses, the second resumes playback.
		send("com.jalrovan.maha.soundboard.action.PAUSE", null);
		assertTrue(service.isPlaying() && playerStarted());
		send("com.jalrovan.maha.soundboard.action.PAUSE_IF_PLAYING", null);
		// Twice PAUSE_IF_PLAYING leaves the player paused, the second doing nothing;
		// PLAY_IF_PAUSED then resumes.
		send("com.jalrovan.maha.soundboard.action.PAUSE_IF_PLAYING", null);
		assertTrue(service.isPaused());
		send("com.jalrovan.maha.soundboard.action.PLAY_IF_PAUSED", null);
		assertTrue(service.isPlaying() && playerStarted());

		send(service.getSkipAction(), null);
		assertEquals(2, service.getTrackIndex());
		send(service.getRewindAction(), null);
		assertEquals(1, service.getTrackIndex());
		assertEquals("com.jalrovan.maha.soundboard.action.SKIP", service.getSkipAction());

		// Built by hand because send only adds TRACK_INDEX; the URL extra names an address to play
		// in place of a playlist index.
		Intent url = new Intent("com.jalrovan.maha.soundboard.action.URL", null, app, SoundboardService.class);
		url.putExtra("com.jalrovan.maha.extra.URL", URL + "three.wav");
		app.startService(url);
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
		idle();
		assertEquals(URL + "three.wav", service.getCurrentUri());
		assertTrue(playerStarted());

		send("com.jalrovan.maha.soundboard.action.STOP", null);
		assertTrue(service.isStopped());
		assertNull(service.player);
	}
}
