package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Adopts playlists published by Radio115196_PlaylistManager and keeps the service on them.
 */
public class Radio115196$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Radio115196 radio;

  public Radio115196$PlaylistManagerReceiver(Radio115196 radio)
  {
	this.radio = radio;
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    boolean bool5 = true;
    String str1 = paramIntent.getAction();
    if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
    {
      // Decided before the playlist is replaced. The new one is handed to the service when the
      // service has no playlist or its playlist contains the old one. No service means no
      // handover.
      if ((this.radio.audioService == null) || ((this.radio.audioService.getPlaylist() != null)
          && (!this.radio.audioService.getPlaylist().containsPlaylist(this.radio.playlist))))
        bool5 = false;
      RepeatMode localRepeatMode1 = RepeatMode.OFF;
      PlaylistMode localPlaylistMode3 = this.radio.getPlaylistMode();
      // The static slot that expandPlaylist and savePlaylist fill.
      Playlist localPlaylist2 = Radio115196_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist2 != null)
      {
        this.radio.playlist = localPlaylist2;
        this.radio.playlist.setRepeatMode(localRepeatMode1);
        this.radio.playlist.setPlaylistMode(localPlaylistMode3);
        this.radio.syncPlaylistWithService(this.radio.playlist);
        this.radio.refreshList(this.radio.getListView());
        // A loaded playlist is saved again here. The EXPANDED branch does not do this, since the
        // expansion request itself carries SAVE_AFTER_EXPANDING.
        this.radio.savePlaylist();
        if (bool5)
        {
          this.radio.audioService.setPlaylist(this.radio.playlist);
          this.radio.audioService.setPlayerType(3);
        }
        this.radio.updateNowPlaying();
        if ((this.radio.audioService != null) && (this.radio.isPlayingPlaylist())
            && (this.radio.audioService.getPlayerState() == PlayerState.Paused))
        {
          if (this.radio.progressTimer != null)
            this.radio.progressTimer.start();
        }
      }
    }
    else if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
    {
      // No usable saved playlist leads to a full expansion.
      this.radio.expandPlaylist();
    }
    else if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
    {
      if ((this.radio.audioService == null) || ((this.radio.audioService.getPlaylist() != null)
          && (!this.radio.audioService.getPlaylist().containsPlaylist(this.radio.playlist))))
        bool5 = false;
      RepeatMode localRepeatMode = RepeatMode.OFF;
      PlaylistMode localPlaylistMode5 = this.radio.getPlaylistMode();
      Playlist localPlaylist5 = Radio115196_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist5 != null)
      {
        this.radio.playlist = localPlaylist5;
        this.radio.playlist.setRepeatMode(localRepeatMode);
        this.radio.playlist.setPlaylistMode(localPlaylistMode5);
        this.radio.syncPlaylistWithService(this.radio.playlist);
        this.radio.refreshList(this.radio.getListView());
        if (bool5)
        {
          this.radio.audioService.setPlaylist(this.radio.playlist);
          this.radio.audioService.setPlayerType(3);
        }
      }
      // The spinner is hidden even when no playlist was published.
      this.radio.hideProgressIndicator();
    }
    else if (!"com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
    {
      if ("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.ERROR".equals(str1))
      {
        // STATUS must name a PlaylistStatus constant, and only ERROR_EXPANDING hides the spinner.
        // PLAYLIST_SAVED needs no handling.
        str1 = paramIntent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS");
        if (str1 != null)
        {
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str1);
          switch (localPlaylistStatus)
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
