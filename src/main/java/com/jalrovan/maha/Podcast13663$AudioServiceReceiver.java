/*
 * Passes AudioService playback broadcasts to the Podcast13663 screen, but only while that screen's
 * Playlist is the one the service holds. A state change redraws the list rows. A position change
 * moves the seek bar and the elapsed-time text. An error replaces the track title with the
 * message. Other registered actions, such as TRACK_CHANGED, pass through with no effect.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast13663$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast13663 activity;

	public Podcast13663$AudioServiceReceiver(Podcast13663 context) {
		super();
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {				
		BaseAdapter adapter = null;			
		String action = intent.getAction();
		boolean shouldProcess = false;
		
		// Only broadcasts about this Activity's Playlist are handled.
		if(activity.isPlaylistPlaying()) shouldProcess = true;
		
		// isPlaylistPlaying compares Playlist identity, so broadcasts about another screen's
		// Playlist leave this list untouched.
		if(shouldProcess) {
			if("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
				int playerType = intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
				adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}							
			}
			else if("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed.
				int position;
				
				// While seekBar is null the whole position update is skipped, including the time
				// text.
				if(activity.seekBar != null) {
					position = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					// The time view is looked up once and cached in the Activity field.
					if(activity.timeCurrentView == null) {
						activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);										
					}
					if(activity.timeCurrentView != null) {
						// Update currently playing time.
						activity.timeCurrentView.setText(TimeFormatter.formatTime(position));									
					}
				}
			}
			else if("com.jalrovan.maha.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");

				if(text != null) {
					activity.setTrackTitle(text);											
				}
			}
		}										
	}
}
