/*
 * Applies the playlist manager service's results to the Podcast13663 Activity. After a load or an
 * expand, it takes the Playlist from the manager's static slot and sets repeat off. It keeps the
 * Activity's shuffle mode, gives the Playlist to a bound AudioService, and refreshes the list and
 * the menu. Only the load path writes the Playlist back through savePlaylist. A failed load falls
 * back to expanding from resources. The expand path and the expand error both hide the refresh
 * progress indicator.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13663$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast13663 activity;
	
	public Podcast13663$PlaylistManagerReceiver(Podcast13663 context) {
		super();
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean shouldAutoPlay = false;
		
		if("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is decided before activity.playlist is replaced. The service is handed the new
			// Playlist only if it holds none, or holds the same Playlist the Activity was showing.
			if(activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) shouldAutoPlay = true;
			
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode = activity.getShuffleMode();
			
			// A null result leaves the Activity's Playlist, list and menu as they were.
			final Playlist newPlaylist = Podcast13663_PlaylistManager.getCurrentPlaylist();
			
			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// If the service is still running, we give it the new Playlist.
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// savePlaylist also puts this Playlist back into the manager's static slot before
				// asking the service to save it.
				activity.savePlaylist();
				
				// shouldAutoPlay can only be true if audioService was non-null at the check above.
				if(shouldAutoPlay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(2);
				}

				activity.invalidateOptionsMenu();
			}				
		}
		else if("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so it is expanded from the resources.
			activity.expandPlaylist();
		}
		else if("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// This is the same test as in the load path, again made before the Activity's Playlist
			// is swapped.
			if(activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) shouldAutoPlay = true;
			
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode = activity.getShuffleMode();
			
			final Playlist newPlaylist = Podcast13663_PlaylistManager.getCurrentPlaylist();
			
			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// If the service is still running, we give it the new Playlist.
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				
				if(shouldAutoPlay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(2);
				}

				activity.invalidateOptionsMenu();
			}				
			// This runs even when no Playlist came back, so the spinner started by expandPlaylist
			// always stops here.
			activity.hideRefreshProgress();																			
		}
		else if("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.ERROR".equals(action)) {
			String text = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS");	
			
			if(text != null) {
				// valueOf throws IllegalArgumentException if the text is not the name of a
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(text);
				
				// Only ERROR_EXPANDING has an effect; every other status is ignored.
				switch(status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}								
		}			
	}		
	
}
