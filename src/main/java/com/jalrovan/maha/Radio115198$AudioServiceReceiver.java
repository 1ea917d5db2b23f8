/*
 * Turns the audio service's broadcasts into updates on the Radio115198 screen passed to the
 * constructor, which registers it in onStart and unregisters it in onStop. A broadcast changes
 * nothing unless the service holds the same playlist as the screen. State changes switch the play
 * and pause buttons, the time text and the progress timer, then redraw the list. The position,
 * now-playing text and error actions write the seek bar, the time text or the track title.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio115198$AudioServiceReceiver
    extends BroadcastReceiver {

    final Radio115198 activity;

    public Radio115198$AudioServiceReceiver(Radio115198 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist is false while the service or the screen's playlist is null, so
        // early broadcasts are dropped.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
                intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
                // The extra must name a PlayerState constant exactly; Enum.valueOf throws on null
                // or on any other string.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    // The title comes from the service, and the bar and time go back to the start
                    // for the new track.
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        Radio115198.stopProgressTimer(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio115198.resetProgress(activity);
                        activity.updatePlayPauseButtons(false);
                        Radio115198.stopProgressTimer(activity);
                        // Example: stopping while the title reads Song A clears it to an empty
                        // string, while the no_track text stays.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio115198.showsSeekBar();
                        Radio115198.showsCurrentTime();
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        Radio115198.stopProgressTimer(activity);
                        break;
                    }
                    // Paused is the only state here that starts the progress timer; the other
                    // listed states stop it.
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        Radio115198.startProgressTimer(activity);
                        break;
                    }
                    default:
                        break;
                }
                // Runs for every state, even unlisted ones, so the rows rebind.
                BaseAdapter audioListAdapter = (BaseAdapter)activity.getListAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
                // The position falls back to 0 when absent; without a seek bar only the time text
                // moves.
                if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(Radio115198.formatTime(seekPosition));
                } else {
                    Radio115198.showsCurrentTime();
                    int seekPosition = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(Radio115198.formatTime(seekPosition));
                }
            } else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio115198.showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.jalrovan.maha.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows no_track; a stopped service with another title showing
                // gets an empty title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if (!"com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalrovan.maha.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
