/*
 * Turns playback-service broadcasts into updates of the Radio115196 screen. Each broadcast is
 * dropped unless the screen's playlist is the one the service holds, as tested by
 * isPlayingPlaylist. State changes reset or keep the seek bar and time text, switch the play and
 * pause buttons, start or stop the blinking progress timer, and then redraw the list rows.
 * Position changes move the seek bar and the time text. Now-playing text and error messages go to
 * the track title.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio115196$AudioServiceReceiver extends BroadcastReceiver
{
  /**
   * The screen whose package-visible fields (audioService, seekBar, progressTimer,
   * currentTimeView, statusText) this receiver reads and writes directly.
   */
  final Radio115196 radio;

  public Radio115196$AudioServiceReceiver(Radio115196 radio)
  {
	this.radio = radio;
  }

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Without this check, broadcasts from a service playing some other playlist would overwrite
    // this screen's display.
    if (!this.radio.isPlayingPlaylist())
      return;
    if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action))
    {
      String state = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
      intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
      // PlayerState.valueOf throws IllegalArgumentException for a name outside the enum and
      // NullPointerException when the STATE extra is missing.
      switch (PlayerState.valueOf(state))
      {
      case Preparing:
        // Preparing shows the service's now-playing text and the pause button, and rewinds the
        // displayed time to 0:00 before any position broadcast arrives.
        if (this.radio.audioService != null)
          this.radio.setTrackTitle(this.radio.audioService.getNowPlayingText());
        this.radio.updatePlayPauseButtons(true);
        if ((this.radio.progressTimer != null) && (this.radio.currentTimeView != null))
        {
          this.radio.progressTimer.stop();
          this.radio.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.radio.seekBar != null)
          this.radio.seekBar.setProgress(0);
        this.radio.setTimeText("0:00");
        break;
      case Stopped:
        // Stopped can arrive after onStop has cleared seekBar, so the bar is looked up again here
        // to be reset to zero.
        if (this.radio.seekBar == null)
          this.radio.seekBar = ((SeekBar)this.radio.findViewById(R.id.seekbar));
        if (this.radio.seekBar != null)
          this.radio.seekBar.setProgress(0);
        this.radio.setTimeText("0:00");
        this.radio.updatePlayPauseButtons(false);
        if ((this.radio.progressTimer != null) && (this.radio.currentTimeView != null))
        {
          this.radio.progressTimer.stop();
          this.radio.currentTimeView.setVisibility(View.VISIBLE);
        }
        // The title is cleared unless it already reads the no-track string, so that message
        // survives a stop.
        if ((this.radio.statusText != null) && (!(this.radio.statusText.equals(this.radio.getString(R.string.no_track)))))
          this.radio.setTrackTitle("");
        break;
      case Playing:
        // updateNowPlaying refreshes the time and, while the service plays, schedules
        // progressUpdater.
        this.radio.updateNowPlaying();
        this.radio.updatePlayPauseButtons(true);
        if ((this.radio.progressTimer != null) && (this.radio.currentTimeView != null))
        {
          this.radio.progressTimer.stop();
          this.radio.currentTimeView.setVisibility(View.VISIBLE);
        }
        break;
      case Paused:
        this.radio.updatePlayPauseButtons(false);
        // While paused, the progress timer blinks the time; the other handled states stop it.
        if (this.radio.progressTimer != null)
          this.radio.progressTimer.start();
        break;
      default:
        break;
      }
      // This runs after every state, handled or not, so the list rows are redrawn with the
      // service's new state.
      BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action))
    {
      if (this.radio.seekBar != null)
      {
        // SEEK_POSITION goes to TimeFormatter unchanged and defaults to 0 when the extra is
        // missing.
        int position = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
        this.radio.seekBar.setProgress(position);
        this.radio.setTimeText(TimeFormatter.formatTime(position));
      }
      else
      {
        int position = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
        this.radio.setTimeText(TimeFormatter.formatTime(position));
      }
    }
    else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    {
      String text = intent.getStringExtra("com.jalrovan.maha.extra.NOW_PLAYING_TEXT");
      // Non-empty text is shown, except when the service is stopped and the title isn't the
      // no-track string; then the title is blanked. For example, text "Song" arriving after
      // Stopped yields "". Empty or missing text shows the no-track string.
      if ((text != null) && (text.length() != 0))
      {
        if ((this.radio.audioService != null) && (this.radio.audioService.getPlayerState() == PlayerState.Stopped)
            && (this.radio.statusText != null) && (!(this.radio.statusText.equals(this.radio.getString(R.string.no_track)))))
          text = "";
      }
      else
      {
        text = this.radio.getString(R.string.no_track);
      }
      this.radio.setTrackTitle(text);
    }
    else if (!"com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action))
    {
      if ("com.jalrovan.maha.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
        // A missing error message leaves the current title in place.
        if (message != null)
          this.radio.setTrackTitle(message);
      }
    }
  }
}
