/*
 * Applies results from the playlist manager service to the Radio115196 screen. A loaded or
 * expanded playlist is read from Radio115196_PlaylistManager's static current playlist. It gets
 * repeat mode OFF and the screen's playlist mode, is synced with the playback service and is shown
 * in the list. A failed load starts an expansion instead. handOver decides whether the service
 * also receives the new list: it stays true only when the service is bound and holds no playlist
 * or the same one. Expansion results and ERROR_EXPANDING hide the refresh progress indicator.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio115196$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Radio115196 radio;

  public Radio115196$PlaylistManagerReceiver(Radio115196 radio)
  {
	this.radio = radio;
  }

  public void onReceive(Context context, Intent intent)
  {
    boolean handOver = true;
    String action = intent.getAction();
    if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // This compares against the screen's previous playlist, before it is replaced below, so a
      // service playing a different list keeps that list.
      if ((this.radio.audioService == null) || ((this.radio.audioService.getPlaylist() != null)
          && (!this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))))
        handOver = false;
      // Repeat is reset to OFF on each load rather than read from preferences.
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = this.radio.getPlaylistMode();
      Playlist playlist = Radio115196_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.radio.playlist = playlist;
        this.radio.playlist.setRepeatMode(repeatMode);
        this.radio.playlist.setPlaylistMode(playlistMode);
        this.radio.syncPlaylistWithService(this.radio.playlist);
        this.radio.refreshList(this.radio.getListView());
        // Only the LOADED path writes the playlist file again here; expansions are requested with
        // SAVE_AFTER_EXPANDING.
        this.radio.savePlaylist();
        if (handOver)
        {
          // handOver is true only if audioService was non-null at the check above.
          this.radio.audioService.setPlaylist(this.radio.playlist);
          this.radio.audioService.setPlayerType(3);
        }
        this.radio.updateNowPlaying();
        // If the service is paused on this playlist, the blinking timer is restarted, as a Paused
        // state broadcast would do.
        if ((this.radio.audioService != null) && (this.radio.isPlayingPlaylist())
            && (this.radio.audioService.getPlayerState() == PlayerState.Paused))
        {
          if (this.radio.progressTimer != null)
            this.radio.progressTimer.start();
        }
      }
    }
    else if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // No saved playlist could be loaded, so the list is rebuilt from resources;
      // PLAYLIST_EXPANDED arrives later.
      this.radio.expandPlaylist();
    }
    else if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if ((this.radio.audioService == null) || ((this.radio.audioService.getPlaylist() != null)
          && (!this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))))
        handOver = false;
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = this.radio.getPlaylistMode();
      Playlist playlist = Radio115196_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.radio.playlist = playlist;
        this.radio.playlist.setRepeatMode(repeatMode);
        this.radio.playlist.setPlaylistMode(playlistMode);
        this.radio.syncPlaylistWithService(this.radio.playlist);
        this.radio.refreshList(this.radio.getListView());
        if (handOver)
        {
          this.radio.audioService.setPlaylist(this.radio.playlist);
          this.radio.audioService.setPlayerType(3);
        }
      }
      // This runs even when the manager has no current playlist, so the indicator started by
      // expandPlaylist is removed.
      this.radio.hideProgressIndicator();
    }
    else if (!"com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    {
      if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws for a status name outside PlaylistStatus; only ERROR_EXPANDING changes
          // the screen.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING:
            this.radio.hideProgressIndicator();
            break;
          default:
            break;
          }
        }
      }
    }
  }
}
