package com.jalrovan.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the playback service, refreshes the UI and aligns the service's playlist with
 * this screen's.
 */
final class Radio115198PlaybackConnection implements ServiceConnection {
	final Radio115198 radio;
	
	Radio115198PlaybackConnection(Radio115198 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {

		PlaylistAdapter adapter;
        Playlist aPlaylist;

        radio.audioService =
            (AudioService) ((LocalBinder) service).getService();
        radio.serviceBound = true;
        // The first list update after connecting may start track 0 on an idle player.
        radio.pendingSync = true;
        Radio115198.showsCurrentTime();
        radio.updatePlaybackUi();
		
        // A paused player on this playlist gets its paused state restored on screen.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() &&
                radio.audioService.getPlayerState() == PlayerState.Paused) {
            Radio115198.startProgressTimer(radio);
        }
		
        if ((radio.playlist != null) && (radio.audioService != null)) {
            aPlaylist = radio.audioService.getPlaylist();
			
            // A missing or empty service playlist is filled from this screen, with mode 3 and this
            // screen's key.
            if ((aPlaylist == null) || (aPlaylist.size() == 0)) {
                // The playlist has not been configured in the service yet
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.setPlayerType(3);
                radio.audioService.setKey(Radio115198.getPlaylistKey());
            } else if (radio.playlist.differsFrom(aPlaylist)) {
                // When the service holds another copy of this playlist, the service's copy wins:
                // it replaces the local one and the adapter is pointed at it.
                radio.playlist = aPlaylist;
                radio.audioService.setPlayerType(3);
                radio.audioService.setKey(Radio115198.getPlaylistKey());
                Radio115198.getPlaylistKey();
				
                adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(aPlaylist);
                }
            }
            Radio115198.getPlaylistKey();
			
            // The pending initial sync runs only after the playlists agree, and only when a local
            // playlist exists.
            if (radio.pendingSync) {
                Radio115198.performInitialSync(radio);
                Radio115198.finishInitialSync(radio);
            }
        }
    }

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
        // Only the bound flag is cleared; the service reference is left in place.
        radio.serviceBound = false;
    }
}
