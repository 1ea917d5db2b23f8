/*
 * Keeps the episode screen in step with the audio service's broadcasts. Player state changes drive
 * the Play/Pause buttons and the progress timer, position updates move the seek bar and save the
 * position in the cache, and track changes load the new track. State is applied only when it comes
 * from player type 2 and names the track that both the playlist and this screen treat as current.
 * In every other case the controls are reset to the stopped look.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13664_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast13664_Episode episode;

    public Podcast13664_Episode$AudioServiceReceiver(Podcast13664_Episode episode) {
        super();
		this.episode = episode;
    }
    /**
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
            // Defaults to 0 when the extra is missing, which sends the broadcast to the reset
            // branch.
            int playerType = intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.jalrovan.maha.extra.CURRENT_ITEM");
        
            // Every condition must hold: the player is this screen's type, the reported item is
            // the playlist's current item, and the displayed track is that current index.
            if ((playerType == 2) && (episode.playlist != null)
                    && (currentItem != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack)
                    && (currentItem.isSameItem(episode.playlist.getCurrentItem()))) {
                // Update the UI for the currently-loaded track only
                Podcast13664_Episode.showPlayerState(episode, PlayerState.valueOf(stateString));
                // Enable and disable goto track item
                if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
                    episode.updateGotoItem();
                }
            } else {
                // Reset the time labels
                episode.resetProgress();
                // Show the Play button
                episode.updatePlayPauseButtons(false);
                // Another track or player is active, so this screen shows position zero, the Play
                // button and a stopped timer.
                episode.pauseProgressTimer();
            }
        } else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
            // Positions for other files are ignored, so the seek bar never shows another track's
            // progress.
            if (episode.isCurrentTrack(file)) {
                // Update SeekBar and current time text view
                int currentPosition = intent.getIntExtra(
                        "com.jalrovan.maha.extra.SEEK_POSITION", 0);
                // getSeekBar looks the view up when it is not cached yet; if no seek bar exists,
                // the position is still saved.
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(currentPosition);
                    episode.setCurrentTime(TimeFormatter.formatTime(currentPosition));
                }
                // Save the current progress to the cache
                if (episode.audioCache != null)
                    episode.audioCache.setProgress(file, currentPosition);
            }
        } else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Ignore
        } else if ("com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1);
            // Skipping an equal index avoids reloading the track already shown; a missing extra
            // yields -1.
            if (trackIndex != episode.currentTrack) {
                episode.loadTrack(trackIndex);
            }
        } else if ("com.jalrovan.maha.broadcast.ERROR".equals(action)) {
            // The error status is shown only while the screen holds a service reference, which
            // onStop clears.
            if (episode.audioService != null) {
                episode.setPlaybackStatus(CacheStatus.ERROR);
            }
        }
    }
}
