/*
 * Applies playlists that the playlist manager service reports as loaded or expanded, and manages
 * the Refresh spinner around expansion. A load that finds nothing triggers expandPlaylist, and the
 * EXPANDED or ERROR_EXPANDING reply hides the spinner again. Both success paths read the manager's
 * static current playlist and make it the activity's playlist. They hand it to the audio service
 * only when the service had no playlist or was already playing this screen's one.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115194$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio115194 activity;

	/**
	 * Constructs a new instance.
	 *
	 * @param activity The enclosing activity.
	 */
	public Radio115194$PlaylistManagerReceiver(final Radio115194 activity)
	{
		this.activity = activity;
	}

	/**
	 * Responds to messages from the service.
	 *
	 * @param context {@ignore}
	 * @param intent {@ignore}
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_LOADED".
		        equals(action))
		{
			// This is decided before activity.playlist is replaced, because the check compares the
			// service's list with the old activity list; after the assignment it would compare
			// against the new list instead.
			boolean applyNewPlaylist = false;
			if ((activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				applyNewPlaylist = true;

			// Repeat is reset to OFF on each load, while the playlist mode keeps the value
			// getPlaylistMode returns.
			RepeatMode repeatMode = RepeatMode.OFF;

			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Radio115194_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Radio115194.applyPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				// Only the load path saves here; the expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();
				if (applyNewPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
				activity.refreshPlaybackUi();
				// Restarts the paused-state timer, which runs only while the service is paused on
				// this playlist.
				if ((activity.audioService != null) &&
					activity.isPlaybackActive() &&
					(activity.audioService.getPlayerState() == PlayerState.Paused))
				{
					if (activity.progressTimer != null)
						activity.progressTimer.start();
				}
			}
		}
		else if ("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			activity.expandPlaylist();
		}
		else if ("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean applyNewPlaylist = false;
			if ((activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
					 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
				applyNewPlaylist = true;

			RepeatMode repeatMode = RepeatMode.OFF;

			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist newPlaylist = Radio115194_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				Radio115194.applyPlaylist(activity, activity.playlist);
				activity.refreshList(activity.getListView());
				if (applyNewPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(3);
				}
			}
			// The spinner is hidden even when no playlist arrived, so a finished expansion never
			// leaves it showing.
			activity.hideRefreshSpinner();
		}
		else if ("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// NOP
		}
		else if ("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusName = intent.getStringExtra(
					"com.jalrovan.maha.PlaylistManager.extra.STATUS");
			// A missing status is ignored, and statuses other than ERROR_EXPANDING need no action
			// here.
			if (statusName != null)
			{
				PlaylistStatus status =
						PlaylistStatus.valueOf(statusName);
				switch(status)
				{
					case ERROR_EXPANDING:
						activity.hideRefreshSpinner();
						break;

					default:
						// NOP
						break;
				}
			}
		}
	}
}
