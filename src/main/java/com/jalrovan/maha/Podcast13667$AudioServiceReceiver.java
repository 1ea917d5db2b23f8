/*
 * Keeps the Podcast13667 screen in step with the audio service's broadcasts, but only while the
 * service holds this screen's playlist (isPlaylistPlaying). Broadcasts for any other playlist are
 * dropped. State changes redraw the list. Position changes move the seek bar and the elapsed-time
 * label. Errors replace the track title text.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

// AudioServiceReceiver Class

public class Podcast13667$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast13667 podcast;

	public Podcast13667$AudioServiceReceiver(Podcast13667 activity)
	{
		this.podcast = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// Checked once per broadcast, before the action is looked at, so every action is filtered
		// the same way, including errors.
		if (podcast.isPlaylistPlaying() == true)
		{
   		if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action) == true)
      {
        // Refresh the list adapter so it reflects the player state
        
      	intent.getStringExtra("com.jalrovan.maha.extra.STATE");
        intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);

     	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();

     	if (adapter != null)
     		adapter.notifyDataSetChanged();
      }
      else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action))
      {
      	// onStop sets seekBar to null, so positions are shown only while a bar is assigned. The
      	// time label is looked up lazily and cached in the activity field.
      	if (podcast.seekBar != null)
      	{
      		int progress = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
      		podcast.seekBar.setProgress(progress);

      		if (podcast.timeCurrentView == null)
      			podcast.timeCurrentView = (TextView)podcast.findViewById(R.id.time_current);

      		if (podcast.timeCurrentView != null)
      			podcast.timeCurrentView.setText(TimeFormatter.formatTime(progress));
      	}
      }
      else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action) == true)
   		{
   		}
      else if ("com.jalrovan.maha.broadcast.ERROR".equals(action) == true)
      {
      	String error = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");

      	// setTrackTitle also stores the text in statusText, so the error message survives a
      	// rotation through onSaveInstanceState.
      	if (error != null)
      		podcast.setTrackTitle(error);
      }
		}
	}
}
