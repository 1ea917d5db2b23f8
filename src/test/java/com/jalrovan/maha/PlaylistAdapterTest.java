/*
 * Checks the row views of PlaylistAdapter and its PodcastListAdapter subclass over a playlist
 * built from one podcast's resource arrays. The status helper builds a fresh row for a position,
 * asserts its title matches the item's title and returns the status text, so every call checks the
 * title too. The test then changes cache state, current index and player state on the shared
 * playlist, and expects each row's status to follow without the adapter being rebuilt.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A podcast list's rows, built from Podcast13663's track lists (the feed comes from
 * stubs/server.py): each shows its title and its playing or cache state.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String status(PlaylistAdapter adapter, int position) {
		// A null convertView forces a new row, so nothing carries over from an earlier call.
		View row = adapter.getView(position, null, new FrameLayout(app));
		assertEquals(((AudioItem) adapter.getItem(position)).getTitle(),
				((TextView) row.findViewById(R.id.row_title)).getText().toString());
		return ((TextView) row.findViewById(R.id.row_status)).getText().toString();
	}

	@Test
	public void rowsShowPlayingAndCacheState() {
		Playlist playlist = new PlaylistExpander(app)
				.setId("Podcast13663/podcast_playlist_492297_495624_13663")
				.setTracks(app, R.array.Podcast13663_track_files,
						R.array.Podcast13663_track_titles, R.array.Podcast13663_track_descriptions,
						R.array.Podcast13663_track_types)
				.build();
		PodcastListAdapter adapter = new PodcastListAdapter(app, playlist, null,
				R.layout.podcast_list_row_podcast13663);
		assertEquals(playlist.size(), adapter.getCount());
		// With no cache listener attached yet, the status is empty rather than the none status.
		assertEquals("", status(adapter, 2));

		AudioCacheMap cache = new AudioCacheMap();
		cache.setStatus(playlist.getItem(2).getUri(), CacheStatus.DOWNLOADED);
		// Attaching the cache map is what makes rows report cache state. Item 2 is marked
		// downloaded, while item 3, never touched, reads as none.
		adapter.setAdapterListener(cache);
		// Row 1 becomes current, so its status shows the player state instead of any cache state.
		playlist.setCurrentIndex(1);
		playlist.setPlayerState(PlayerState.Playing);
		assertEquals(app.getString(R.string.cache_status_playing), status(adapter, 1));
		assertEquals(app.getString(R.string.cache_status_downloaded), status(adapter, 2));
		assertEquals(app.getString(R.string.cache_status_none), status(adapter, 3));

		playlist.setPlayerState(PlayerState.Paused);
		assertEquals(app.getString(R.string.cache_status_paused), status(adapter, 1));
		// The radio rows know no cache.
		assertEquals("", status(new PlaylistAdapter(app, playlist,
				R.layout.audio_list_row_radio115194), 2));
	}
}
