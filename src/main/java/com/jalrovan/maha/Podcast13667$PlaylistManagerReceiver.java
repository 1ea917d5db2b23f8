/*
 * Reacts to the playlist manager service's broadcasts for this screen. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given repeat OFF and the screen's
 * shuffle mode, handed to the audio service and shown in the list, and then the options menu is
 * rebuilt. A loaded playlist is also saved back to file. A failed load triggers an expansion
 * instead, and an expansion that finishes or fails hides the refresh spinner.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// PlaylistManagerReceiver Class

public class Podcast13667$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast13667 podcast;

	public Podcast13667$PlaylistManagerReceiver(Podcast13667 activity)
	{
		this.podcast = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
		{
	     // Decided before the new playlist is assigned. The service is re-pointed only if it had
	     // no playlist or was already on this screen's previous one, so playback started from
	     // another screen is left alone.
	     boolean startPlayback = false;
	       
	     if (podcast.audioService != null)
	     {
	     	if (podcast.audioService.getPlaylist() == null
	     			|| podcast.audioService.getPlaylist().isSamePlaylist(
	     			podcast.playlist) == true)
	     		startPlayback = true;
	     }
			
			// Repeat is always reset to OFF here. Shuffle is read before podcast.playlist is
			// replaced, so the old playlist's mode carries over to the new one.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = podcast.getShuffleMode();
			
			Playlist newPlaylist = Podcast13667_PlaylistManager
					.getCurrentPlaylist();
				
			if (newPlaylist != null)
			{
   			podcast.playlist = newPlaylist;
				
				// Apply the repeat and shuffle modes to the loaded playlist
				
   			podcast.playlist.setRepeatMode(repeatMode);
  				podcast.playlist.setPlaylistMode(shuffleMode);
				
				// Transfer the loaded playlist to the audio service

  				podcast.transferPlaylistToService(podcast.playlist);
  				podcast.updateListAdapter(podcast.getListView());
  				podcast.savePlaylistToFile();
  					
  				// audioService cannot be null here, because startPlayback becomes true only inside
  				// the non-null check above.
  				if (startPlayback == true)
  	  			{
         		podcast.audioService.setPlaylist(podcast.playlist);
         		podcast.audioService.setPlayerType(2);
  	  			}

  	  			// Rebuilds the options menu so that the goto, share and refresh items reflect the
  	  			// new playlist.
  	  			podcast.invalidateOptionsMenu();
  			}
		}
		else if ("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
		{
			// Attempt To Expand And Load The Playlist Automatically
			
			podcast.expandPlaylist();
		}
		else if ("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
		{
			// Follows the same order as the loaded case, but the playlist is not saved here,
			// because expandPlaylist already asks the manager to save after expanding.
			boolean startPlayback = false;

			if (podcast.audioService != null)
			{
				if (podcast.audioService.getPlaylist() == null
						|| podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist) == true)
					startPlayback = true;
			}

   		RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = podcast.getShuffleMode();
			
			Playlist newPlaylist = Podcast13667_PlaylistManager
				.getCurrentPlaylist();
				
			if (newPlaylist != null)
			{
   			podcast.playlist = newPlaylist;

				// Apply the repeat and shuffle modes to the expanded playlist
				
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setPlaylistMode(shuffleMode);
				
				// Transfer the expanded playlist to the audio service
					
				podcast.transferPlaylistToService(podcast.playlist);
  				podcast.updateListAdapter(podcast.getListView());
  					
      			if (startPlayback == true)
      			{
      				podcast.audioService.setPlaylist(podcast.playlist);
      				podcast.audioService.setPlayerType(2);
      			}
					    
				podcast.invalidateOptionsMenu();
			}
			
			// Runs even when no playlist came back, so the spinner does not stay up after an
			// expansion broadcast.
			podcast.hideRefreshProgress();
		}
		else if ("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS");
			
			if (status != null)
			{
      		// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
      		// constant name.
      		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
      		
      		switch (playlistStatus)
      		{
      			// Only an expansion failure needs handling here: it stops the spinner that
      			// expandPlaylist started.
      			case ERROR_EXPANDING:
   				podcast.hideRefreshProgress();
   				break;
      			default:
      				break;
      		}
			}
		}
	}
}
