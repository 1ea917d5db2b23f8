/*
 * Updates the activity's playback controls from the audio service's broadcasts, which the activity
 * registers in onStart and unregisters in onStop. Only while the service is playing the activity's
 * own playlist, onReceive sends state changes to the play/pause buttons, seek bar, time text and
 * progress timer. It sends position changes to the seek bar and time text, and title and error
 * extras to the track title. Each state change ends by refreshing the list adapter so the rows
 * show the new state.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio115194$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio115194 activity;

	public Radio115194$AudioServiceReceiver(final Radio115194 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// isPlaybackActive is true only when the service's playlist is the same playlist as the
		// activity's, so broadcasts about another playlist change nothing here.
		if (activity.isPlaybackActive())
		{
			if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra(
						"com.jalrovan.maha.extra.STATE");

				PlayerState newState = PlayerState.valueOf(stateName);
				switch (newState)
				{
					case Preparing:
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						// The progress timer runs only in the Paused case below; the other handled
						// states stop it and force the time text visible so the display stays
						// steady.
						if ((activity.progressTimer != null) && (activity.timeText != null))
						{
							activity.progressTimer.stop();
							activity.timeText.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setTimeText("0:00");
						break;

					case Stopped:
						// onStop clears seekBar, so the view is looked up again before it is reset
						// to 0.
						if (activity.seekBar == null)
							activity.seekBar =
							        (SeekBar) activity.findViewById(R.id.seekbar);
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setTimeText("0:00");
						activity.updatePlayButtons(false);
						if ((activity.progressTimer != null) && (activity.timeText != null))
						{
							activity.progressTimer.stop();
							activity.timeText.setVisibility(View.VISIBLE);
						}
						// The title is cleared to an empty string unless it already shows the
						// no-track text.
						if ((activity.statusText != null) &&
							!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						activity.refreshPlaybackUi();
						activity.updatePlayButtons(true);
						if ((activity.progressTimer != null) && (activity.timeText != null))
						{
							activity.progressTimer.stop();
							activity.timeText.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused starts the timer instead of stopping it, and the buttons go back
						// to showing Play.
						activity.updatePlayButtons(false);
						if (activity.progressTimer != null)
							activity.progressTimer.start();
						break;

					default:
						break;
				}

				// Refresh the list so the playback indicator matches the
				// current state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when absent, and the time text is updated
				// whether or not the seek bar exists.
				if (activity.seekBar != null)
				{
					int progress = intent.getIntExtra(
							"com.jalrovan.maha.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(progress);

					StringBuilder buf = new StringBuilder();
					String displayTime = TimeFormatter.formatTime(progress);
					buf.append(displayTime);

					activity.setTimeText(buf.toString());
				}
				else
				{
					int progress = intent.getIntExtra(
							"com.jalrovan.maha.extra.SEEK_POSITION", 0);
					StringBuilder buf = new StringBuilder();
					String displayTime = TimeFormatter.formatTime(progress);
					buf.append(displayTime);

					activity.setTimeText(buf.toString());
				}
			}
			else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra(
						"com.jalrovan.maha.extra.NOW_PLAYING_TEXT");
				// A non-empty title is still blanked while the service is stopped, unless the
				// status already holds the no-track text; a missing or empty title shows the
				// no-track text.
				if ((title != null) && (title.length() != 0))
				{
					if ((activity.audioService != null) &&
					    (activity.audioService.getPlayerState() == PlayerState.Stopped) &&
					    (activity.statusText != null) &&
						!activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						title = "";
					}
				}
				else
					title = activity.getString(R.string.no_track);

				activity.setTrackTitle(title);
			}
			else if (!"com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action) &&
			         "com.jalrovan.maha.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra(
						"com.jalrovan.maha.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title unchanged.
				if (error != null)
				{
					activity.setTrackTitle(error);
				}
			}
		}
	}
}
