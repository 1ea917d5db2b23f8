/*
 * Runs each podcast list screen, one per parameter, through AppHost, which launches it and gives
 * access to the app and its AudioService and AudioCacheService. Every helper that acts on the
 * screen calls host.settle before the asserts read state. Helpers find rows by kind, read row text
 * by rebuilding row views from the adapter, and fill a row's context menu by calling
 * onCreateContextMenu directly. Broadcasts are recognised by their screen-qualified action name.
 * Tests act through buttons, the options menu and row menus, then check the player, the cache,
 * started intents, toasts and broadcasts.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The three podcast list screens, each started from the launcher with the stand-in server behind
 * it: their list, rows, playback, downloads and menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each name is both the label in the test name and the prefix of that screen's classes and
		// broadcast actions.
		return Arrays.asList(new Object[][] {{"Podcast13663"}, {"Podcast13666"}, {"Podcast13667"}});
	}

	private final String screen;
	private AppHost host;
	/**
	 * Kept so tests can pause, restart, recreate or destroy the activity. launch replaces it with
	 * a new one.
	 */
	private ActivityController<Activity> controller;
	private Activity activity;
	private ListView list;

	public PodcastListTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void launch() throws Exception {
		// A new host on every launch, including when a test calls launch again partway through.
		host = new AppHost();
		controller = host.launch(screen);
		activity = controller.get();
		list = (ListView) activity.findViewById(android.R.id.list);
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private AudioItem item(int row) {
		return (AudioItem) list.getAdapter().getItem(row);
	}

	/** The first row of a file on the server, not the one the player is on. */
	private int remoteRow() {
		// Starts at 1 to skip the row the player starts on. Live streams are skipped because they
		// have no file to download.
		for (int row = 1; row < list.getAdapter().getCount(); row++) {
			if (item(row).isDownloadable() && !item(row).getTrackType().isLiveStream()) {
				return row;
			}
		}
		throw new AssertionError("no remote row");
	}

	/** The row of the file bundled in the app's assets. */
	private int assetRow() {
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			if (item(row).isAsset()) {
				return row;
			}
		}
		throw new AssertionError("no asset row");
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			titles.append(rowText(row, R.id.row_title)).append('|');
		}
		return titles.toString();
	}

	private String rowText(int row, int id) {
		// A null convertView builds a fresh row, so the text reflects the current state.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row's context menu item with the given title, or null when the menu offers none. */
	private MenuItem rowMenuItem(int row, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		View view = list.getAdapter().getView(row, null, list);
		// The menu info uses the row for both position and id, with the freshly built row view as
		// the target.
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(view, row, row));
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their visible title. A null result means this row's menu does
			// not offer that action.
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void chooseFromRow(int row, int title) {
		MenuItem item = rowMenuItem(row, title);
		assertNotNull("row " + row + " offers " + activity.getString(title), item);
		activity.onContextItemSelected(item);
		host.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void chooseFromMenu(int id) {
		// clickMenuItem returns false when the options menu has no item with that id, which fails
		// the test.
		assertTrue(shadowOf(activity).clickMenuItem(id));
		host.settle();
	}

	private boolean broadcastSent(String name) {
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (("com.jalrovan.maha." + screen + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private Playlist handedOver() throws Exception {
		// This is the manager's static current playlist, compared against the player's playlist
		// after a row is opened.
		return (Playlist) Class.forName("com.jalrovan.maha." + screen + "_PlaylistManager")
				.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	@Test
	public void listExpandsFromTheFeedIsLoadedAfterARestartAndRefreshes() throws Exception {
		// On this first launch the list comes from expansion of the feed.
		assertTrue(broadcastSent("PLAYLIST_EXPANDED"));
		String titles = titles();
		// Prefixing a bar lets the three titles match as whole, consecutive rows anywhere in the
		// list.
		assertTrue(titles, ("|" + titles).contains("|Episode 1|Episode 2|Episode 3|"));

		// Back to the screen after another one: the list saved on leaving is loaded.
		controller.pause().stop();
		host.settle();
		// Cleared so the LOADED check below sees only what the restart sent.
		shadowOf(host.app).clearBroadcastIntents();
		controller.restart().resume();
		host.settle();
		assertTrue(broadcastSent("PLAYLIST_LOADED"));
		assertEquals(titles, titles());

		controller.pause().stop().destroy();
		shadowOf(host.app).clearBroadcastIntents();
		// A full relaunch with a new host must load the file saved on stop and must not expand
		// again.
		launch();
		assertTrue(broadcastSent("PLAYLIST_LOADED"));
		assertFalse(broadcastSent("PLAYLIST_EXPANDED"));
		assertEquals(titles, titles());

		// Refresh forces a new expansion, which must give the same titles.
		chooseFromMenu(R.id.refresh);
		assertTrue(broadcastSent("PLAYLIST_EXPANDED"));
		assertEquals(titles, titles());
	}

	@Test
	public void rowTapAndGotoCurrentTrackOpenTheEpisodeScreen() throws Exception {
		shadowOf(list).performItemClick(2);
		host.settle();
		Intent episode = shadowOf(host.app).getNextStartedActivity();
		assertEquals("com.jalrovan.maha." + screen + "_Episode", episode.getComponent().getClassName());
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
		// The player's playlist and the one handed over to the episode screen must be the same
		// instance.
		assertSame(player().getPlaylist(), handedOver());

		chooseFromMenu(R.id.goto_current_track);
		episode = shadowOf(host.app).getNextStartedActivity();
		// goto_current_track opens the episode screen at the player's current index.
		assertEquals(player().getPlaylist().getCurrentIndex(), episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void playbackFollowsTheButtonsAndTheRowMenu() {
		// The list starts its first track once the player is bound and the list is there.
		assertTrue(player().isPlaying());
		assertEquals(0, player().getPlaylist().getCurrentIndex());
		assertEquals(activity.getString(R.string.cache_status_playing), rowText(0, R.id.row_status));
		// Three seconds pass on the clock. The time label updates once a second, so it reads 0:02
		// or 0:03 depending on where the tick falls.
		host.pass(Duration.ofSeconds(3));
		// The time shown once a second, so as it was at most a second ago.
		String shown = ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
		assertTrue(shown, shown.equals("0:02") || shown.equals("0:03"));

		click(R.id.pause);
		assertTrue(player().isPaused());
		click(R.id.play);
		assertTrue(player().isPlaying());
		click(R.id.next);
		assertEquals(1, player().getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, player().getPlaylist().getCurrentIndex());
		click(R.id.stop);
		assertTrue(player().isStopped());

		// From here the row menu drives playback of a track other than the first.
		int row = remoteRow();
		chooseFromRow(row, R.string.audio_context_menu_stream);
		assertTrue(player().isPlaying());
		assertSame(item(row), player().getCurrentItem());
		host.pass(Duration.ofSeconds(2));
		chooseFromRow(row, R.string.audio_context_menu_rewind);
		// After two seconds of play, rewind must bring the position back under 1000 ms.
		assertTrue(player().getPosition() < 1000);
		chooseFromRow(row, R.string.audio_context_menu_pause);
		assertTrue(player().isPaused());
		chooseFromRow(row, R.string.audio_context_menu_stop);
		assertTrue(player().isStopped());
		click(R.id.play);
		assertTrue(player().isPlaying());
		// The options-menu stop must stop playback just as the button does.
		chooseFromMenu(R.id.stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void rowsDownloadDeleteAndDownloadToPlay() {
		int row = remoteRow();
		String uri = item(row).getUri();
		chooseFromRow(row, R.string.audio_context_menu_download);
		// Download must mark the URI cached and leave a real file at the cache path.
		assertTrue(cache().isCached(uri));
		assertTrue(new File(cache().getPath(uri)).exists());
		assertEquals(activity.getString(R.string.cache_status_downloaded), rowText(row, R.id.row_status));

		chooseFromRow(row, R.string.audio_context_menu_delete);
		assertFalse(cache().isCached(uri));
		assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		// Download and play must both cache the file and start that very item.
		chooseFromRow(row, R.string.audio_context_menu_download_and_play);
		assertTrue(cache().isCached(uri));
		assertTrue(player().isPlaying());
		assertSame(item(row), player().getCurrentItem());
	}

	@Test
	public void aRunningDownloadCancelsAndAFailedOneShowsItsError() throws Exception {
		int row = remoteRow();
		String uri = item(row).getUri();
		// Cancel download is offered only while the status is downloading.
		assertNull(rowMenuItem(row, R.string.audio_context_menu_cancel_download));
		// As while FileDownloader is at it.
		cache().setStatus(uri, CacheStatus.DOWNLOADING);
		MenuItem item = rowMenuItem(row, R.string.audio_context_menu_cancel_download);
		activity.onContextItemSelected(item);
		// The cancel goes to FileDownloader as a service start carrying the source URI, and is
		// checked before settle runs it.
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertEquals("com.jalrovan.maha.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(uri, cancel.getStringExtra("com.jalrovan.maha.extra.FROM_URI"));
		host.settle();
		// Reset to NONE so the download below starts from a clean state.
		cache().setStatus(uri, CacheStatus.NONE);

		// The cache folder cannot be made: a file stands in its place.
		File folder = new File(cache().getCacheFolder());
		// Creating the parent first keeps createNewFile from failing on a missing directory. A
		// file already in place from earlier also counts.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile() || folder.isFile());
		chooseFromRow(row, R.string.audio_context_menu_download);
		assertFalse(cache().isCached(uri));
		// The error toast must name the target file, taken from the last part of the cache path.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(new File(cache().getPath(uri)).getName()));
		assertEquals(activity.getString(R.string.cache_status_error), rowText(row, R.id.row_status));
	}

	@Test
	public void repeatShuffleShareAndPreferences() {
		Playlist playlist = player().getPlaylist();
		// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each read from the
		// same playlist object.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, playlist.getRepeatMode());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.OFF, playlist.getRepeatMode());
		chooseFromMenu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());

		// Turning shuffle on also shows a toast.
		click(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		chooseFromMenu(R.id.shuffle_mode_off);
		assertEquals(PlaylistMode.SEQUENTIAL, playlist.getPlaylistMode());
		chooseFromMenu(R.id.shuffle_mode_on);
		assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());

		int row = remoteRow();
		chooseFromRow(row, R.string.audio_context_menu_share);
		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must carry both the row's title and its URI.
		assertTrue(text, text.contains(item(row).getTitle()) && text.contains(item(row).getUri()));

		chooseFromMenu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoOfAnAssetOutlivesARotationBeforeTheListIsBack() {
		int row = assetRow();
		String title = item(row).getTitle();
		// The row menu's track info item (group 6), as the radio screens offer it; the fetch is
		// still under way when the phone is turned.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, row, 0, R.string.audio_context_menu_track_info));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// recreate builds a new activity instance, so the reference is taken again.
		controller.recreate();
		activity = controller.get();
		// What Activity.restoreManagedDialogs does with the "getting track info" dialog, which
		// Robolectric leaves out: the new screen asks again before its list is loaded.
		activity.showDialog(3);
		host.settle();
		// The dialog must show the asset's title even though the list was not back yet when it was
		// asked for.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}
}
