/*
 * Relays audio service broadcasts to the list screen, but only while the service is playing that
 * screen's own playlist, as judged by isPlayingPlaylist. At any other time every broadcast is
 * dropped. A state change redraws the list, a position change moves the seek bar and time text,
 * and an error replaces the track title text.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast13666$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast13666 activity;

	public Podcast13666$AudioServiceReceiver(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Podcast13666 activity = this.activity;
		// This is checked on each broadcast because the service's playlist can change between
		// broadcasts.
		boolean managingPlaylist = activity.isPlayingPlaylist();
		if (managingPlaylist) {
			if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
				int playerTypeId =
					intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
				int position = 0;
				// Without a seek bar the whole position update is skipped, including the
				// elapsed-time text. onStop clears seekBar, so updates that arrive after it are
				// ignored.
				if (activity.seekBar != null) {
					position =
						intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalrovan.maha.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
