/*
 * Keeps the episode screen's play and pause buttons, progress timer, seek bar and status text in
 * step with broadcasts from the audio service. A state change is applied only when it comes from
 * player type 2, its item is the playlist's current item, and that index is the track on screen.
 * Any other state change resets the screen to zero progress, the play button and a stopped timer.
 * Position broadcasts go to the seek bar and into the cache so the position can be restored later,
 * and a track change loads the new index. The per-state steps are the same ones loadTrack runs
 * when a track is loaded.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13666_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Activity whose methods and fields each branch calls; the receiver holds nothing else.
     */
    final Podcast13666_Episode episode;
    
    public Podcast13666_Episode$AudioServiceReceiver(final Podcast13666_Episode episode) {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
            final int playerType = intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
            final AudioItem audioItem = intent.getParcelableExtra("com.jalrovan.maha.extra.CURRENT_ITEM");
            // Example: if the service moves on to track 4 while track 3 is shown, the index check
            // fails and the else branch resets this screen.
            if (playerType == 2 && this.episode.playlist != null && audioItem != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrack && audioItem.isSameItem(this.episode.playlist.getCurrentItem())) {
                final PlayerState playerState = PlayerState.valueOf(state);
                this.episode.updatePlayPauseButtons(PlayerState.Playing == playerState);
                if (playerState == PlayerState.Playing) {
                    this.episode.updateProgressDisplay();
                    this.episode.startProgressTimer();
                    // getStatusOrDefault keeps a more specific cache status such as DOWNLOADED,
                    // and uses PLAYING only when the cache reports NONE or is not bound.
                    this.episode.setStatusText(this.episode.getStatusOrDefault(this.episode.getCurrentUri(), CacheStatus.PLAYING));
                }
                else if (playerState == PlayerState.Paused) {
                    this.episode.pauseProgressTimer();
                    this.episode.setStatusText(CacheStatus.PAUSED);
                }
                else if (playerState == PlayerState.Stopped) {
                    // Stopped zeroes the display but still starts the timer; only Paused stops it.
                    this.episode.resetProgress();
                    this.episode.startProgressTimer();
                    this.episode.setStatusText(this.episode.getStatusOrDefault(this.episode.getCurrentUri(), CacheStatus.STOPPED));
                }
                else if (playerState == PlayerState.Preparing) {
                    this.episode.startProgressTimer();
                    if (this.episode.playlist != null) {
                        final AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
                        // Buffering is shown only for a remote item the cache does not hold; with
                        // no cache bound, every remote item counts as not cached.
                        if (item != null && item.isRemote() && (this.episode.audioCache == null || !this.episode.audioCache.isCached(item.getUri()))) {
                            this.episode.setStatusMessage(this.episode.getString(R.string.buffering));
                        }
                    }
                }
                // The goto item is re-evaluated only once playback is running.
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    this.episode.updateGotoMenuItem();
                }
            }
            else {
                this.episode.resetProgress();
                this.episode.updatePlayPauseButtons(false);
                this.episode.pauseProgressTimer();
            }
        }
        else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
            final String file = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
            // isCurrentFile rejects null and empty names, so a broadcast without a FILE extra is
            // ignored.
            if (this.episode.isCurrentFile(file)) {
                final int position = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
                if (this.episode.getSeekBar() != null) {
                    // getSeekBar() has just looked up and stored the field, so seekBar is set
                    // here.
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                if (this.episode.audioCache != null) {
                    // Stored per file so that syncProgressFromCache and updateProgressDisplay can
                    // restore this position later.
                    this.episode.audioCache.setProgress(file, position);
                }
            }
        }
        else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
        else if ("com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action)) {
            final int trackIndex = intent.getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1);
            // A missing extra gives -1. Only an index different from the shown one reloads the
            // screen, so repeated broadcasts for the shown track do nothing.
            if (trackIndex != this.episode.currentTrack) {
                this.episode.loadTrack(trackIndex);
            }
        }
        else if ("com.jalrovan.maha.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
            this.episode.setStatusText(CacheStatus.ERROR);
        }
    }
}
