/*
 * Applies the playlist manager's broadcasts to the Radio115198 screen passed to the constructor.
 * After a load or an expansion it takes the manager's static current playlist, gives it the
 * default repeat mode and the screen's playlist mode, syncs it with the audio service and binds it
 * to the list. A failed load starts an expansion, and an expansion error hides the refresh
 * spinner.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115198$PlaylistManagerReceiver
    extends BroadcastReceiver {

    final Radio115198 activity;

    public Radio115198$PlaylistManagerReceiver(Radio115198 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the screen's playlist is replaced, so it compares the service's
            // playlist with the old one; a service without a playlist counts as the same. When
            // true, the service is non-null.
            boolean sameAsCurrentPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = Radio115198.getDefaultRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // expandPlaylist and savePlaylist set this static slot; a null result leaves the
            // screen as it was.
            Playlist playlist = Radio115198_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // Carries the service's current track index and player state into the new playlist
                // before the list redraws.
                Radio115198.syncPlaylist(activity, activity.playlist);
                activity.updateListView(activity.getListView());
                // Only the load path saves here; expandPlaylist already asks the manager to save
                // after expanding.
                activity.savePlaylist();
                if (sameAsCurrentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(3);
                }
                Radio115198.showsSeekBar();
                Radio115198.showsCurrentTime();
                activity.updatePlaybackUi();
                // A paused player of this playlist restarts the progress timer, as a Paused
                // broadcast would.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    Radio115198.startProgressTimer(activity);
                }
                Radio115198.showsCacheStatus();
            }
        } else if ("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean sameAsCurrentPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = Radio115198.getDefaultRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Radio115198_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio115198.syncPlaylist(activity, activity.playlist);
                activity.updateListView(activity.getListView());
                if (sameAsCurrentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(3);
                }
                Radio115198.showsCacheStatus();
            }
            // The spinner stops whether or not a playlist arrived.
            activity.hideRefreshProgress();
        } else if (!"com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // The status must name a PlaylistStatus constant exactly, or valueOf throws.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                switch (playlistStatus) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

}
