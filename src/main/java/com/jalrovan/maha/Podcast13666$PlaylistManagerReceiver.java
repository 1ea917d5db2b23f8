package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LOADED and EXPANDED install the manager's current playlist with repeat mode OFF. NOT_LOADED
 * falls back to expansion.
 */
public class Podcast13666$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast13666 activity;

	public Podcast13666$PlaylistManagerReceiver(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean managingPlaylist = false;
		
		String action = intent.getAction();
		if ("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Determine if the audio service is on our playlist.
			managingPlaylist = activity.audioService != null &&
					 (activity.audioService.getPlaylist() == null ||
					  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// managingPlaylist is computed above, before activity.playlist is replaced, so it
			// compares against the old playlist. A service without a playlist counts as on ours.
			Playlist playlist = null;

			RepeatMode repeatMode = RepeatMode.OFF;

			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			// If there is a playlist to retrieve, create the ListView
			// adapter with the retrieved playlist.
			playlist = Podcast13666_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncPlaylistWithService(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				// Only the loaded path saves again here. The expand request already carries
				// SAVE_AFTER_EXPANDING.
				activity.savePlaylist();

				// If the audio service is on our playlist,
				// hand it the new playlist.
				if (managingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(2);
				}

				activity.invalidateOptionsMenu();
			}
		} else if ("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Determine if the audio service is on our playlist.
			managingPlaylist = activity.audioService != null &&
					 (activity.audioService.getPlaylist() == null ||
					  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			Playlist playlist = null;

			RepeatMode repeatMode = RepeatMode.OFF;

			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			// If there is a playlist to retrieve, create the ListView
			// adapter with the retrieved playlist.
			playlist = Podcast13666_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncPlaylistWithService(activity.playlist);
				activity.updateListAdapter(activity.getListView());

				// If the audio service was on our playlist,
				// hand it the new playlist.
				if (managingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(2);
				}

				activity.invalidateOptionsMenu();
			}
			
			// Stop the expander progress indicator in the header bar.
			activity.hideRefreshProgress();
		} else if ("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status =
				intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status name that is not in
				// PlaylistStatus.
				PlaylistStatus state = PlaylistStatus.valueOf(status);
				switch (state) {
					case ERROR_EXPANDING:
						// Stop the expander progress indicator in the header bar.
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
