/*
 * Applies the playlist manager's broadcasts to the Radio115197 screen. A loaded or expanded
 * playlist is read from the manager's static current playlist and given repeat OFF and the
 * screen's playlist mode. It is then synced into the audio service and bound to the list, and a
 * loaded one is also saved again. A failed load starts an expansion, and the EXPANDED broadcast or
 * an ERROR_EXPANDING status later hides the refresh spinner.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115197$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio115197 radio;

	public Radio115197$PlaylistManagerReceiver(Radio115197 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The check runs before radio.playlist is replaced, so it compares the service with
			// the screen's old list. A service whose playlist is null still counts as playing
			// ours.
			boolean serviceIsPlayingOurPlaylist = true;
			if (radio.audioService == null || (radio.audioService.getPlaylist() != null
					&& !radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))) {
				serviceIsPlayingOurPlaylist = false;
			}
			RepeatMode mode = RepeatMode.OFF;
			PlaylistMode loop = radio.getPlaylistMode();
			// A null current playlist leaves the screen's list, the adapter and the UI untouched.
			Playlist list = Radio115197_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				radio.playlist = list;
				radio.playlist.setRepeatMode(mode);
				radio.playlist.setPlaylistMode(loop);
				// The service first gets the new list with its current track carried over, and
				// only then does the adapter switch to the same object.
				radio.syncServicePlaylist(radio.playlist);
				radio.bindListAdapter(radio.getListView());
				// Writes the loaded list back through the manager, which also makes it the
				// manager's current playlist again.
				radio.savePlaylist();
				if (serviceIsPlayingOurPlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}
				radio.refreshPlaybackUi();
				// refreshPlaybackUi does not stop the ticker, so a paused service needs this
				// explicit stop to keep the time text still.
				if (radio.audioService != null && radio.isPlayingThisPlaylist()
						&& radio.audioService.getPlayerState() == PlayerState.Paused) {
					radio.stopProgressTicker();
				}
			}
		} else if ("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist to load, the list is rebuilt from resources. The EXPANDED
			// broadcast then comes back to this receiver.
			radio.expandPlaylist();
		} else if ("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean serviceIsPlayingOurPlaylist = true;
			if (radio.audioService == null || (radio.audioService.getPlaylist() != null
					&& !radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))) {
				serviceIsPlayingOurPlaylist = false;
			}
			RepeatMode mode = RepeatMode.OFF;
			PlaylistMode loop = radio.getPlaylistMode();
			Playlist list = Radio115197_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				radio.playlist = list;
				radio.playlist.setRepeatMode(mode);
				radio.playlist.setPlaylistMode(loop);
				radio.syncServicePlaylist(radio.playlist);
				radio.bindListAdapter(radio.getListView());
				if (serviceIsPlayingOurPlaylist) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.setPlayerType(3);
				}
			}
			// The spinner is hidden even when the manager returns no playlist.
			radio.hideRefreshProgress();
		} else if ("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
				// ERROR_EXPANDING is acted on.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						radio.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
