/*
 * Mirrors AudioService broadcasts onto the episode screen. STATE_CHANGED drives the play and pause
 * buttons, the progress ticker and the status line; POSITION_CHANGED moves the seek bar and stores
 * progress in the cache service; TRACK_CHANGED loads the new index; ERROR shows the error status.
 * A state change counts only when it comes from player type 2 and the player's current item is the
 * displayed one; any other state change resets the progress display and shows the play button.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Handles playback state, position and track broadcasts from AudioService
public class Podcast13667_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose fields are read and updated; set once in the constructor.
     */
    final Podcast13667_Episode episode;

    public Podcast13667_Episode$AudioServiceReceiver(Podcast13667_Episode episode) {
        super();
        this.episode = episode;
    }

    // Returns the named player state, or null if the name is missing or unknown
    private static PlayerState parsePlayerState(String state) {
        if (state == null) {
            return null;
        }
        try {
            // valueOf matches the exact enum constant name, case included.
            return PlayerState.valueOf(state);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action;

        action = intent.getAction();
        if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
            final String state;
            final int playerType;
            final AudioItem item;

            state = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
            // Defaults to 0 when absent, which never equals 2, so such broadcasts take the reset
            // branch.
            playerType = intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 0);
            // Null when absent; that also leads to the reset branch.
            item = intent.getParcelableExtra("com.jalrovan.maha.extra.CURRENT_ITEM");
            // Only handle changes for this player and the displayed track
            if (playerType == 2 
                && episode.playlist != null 
                && item != null 
                && episode.playlist.getCurrentIndex() == episode.currentTrack
                && item.isSameItem(episode.playlist.getCurrentItem())
            ) {
                final PlayerState newState;

                newState = parsePlayerState(state);
                if (newState == null) {
                    // An unreadable state returns early and leaves buttons, ticker and status as
                    // they were.
                    return;
                }
                // Update play/pause button
                episode.updateButtons(newState == PlayerState.Playing);
                // Sync progress bar and buttons/menu items
                // with player state
                if (newState == PlayerState.Playing) {
                    // syncPlayerUI reloads max, position and times from the service before the
                    // ticker runs; statusOr prefers any stored cache status, such as DOWNLOADED,
                    // over PLAYING.
                    episode.syncPlayerUI();
                    episode.startTicker();
                    episode.showStatus(
                        episode.statusOr(
                            episode.getCurrentUri(), 
                            CacheStatus.PLAYING
                        )
                    );
                }
                else if (newState == PlayerState.Paused) {
                    // Stopping the ticker freezes the displayed time at the paused position.
                    episode.stopTicker();
                    episode.showStatus(CacheStatus.PAUSED);
                }
                else if (newState == PlayerState.Stopped) {
                    // The seek bar and current time go back to zero and the ticker starts;
                    // showStatus renders STOPPED as empty text.
                    episode.resetProgress();
                    episode.startTicker();
                    episode.showStatus(
                        episode.statusOr(
                            episode.getCurrentUri(), 
                            CacheStatus.STOPPED
                        )
                    );
                }
                // Show buffering status for uncached remote tracks
                else if (newState == PlayerState.Preparing) {
                    episode.startTicker();
                    if (episode.playlist != null) {
                        final AudioItem audioItem;

                        // Reads the displayed index; the guard above made it equal to the
                        // playlist's current index.
                        audioItem = episode.playlist.getItem(episode.currentTrack);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (episode.cacheService == null
                                || !episode.cacheService.isCached(audioItem.getUri())
                            ) {
                                // The buffering text shows for remote items the cache does not
                                // hold, or for any remote item when no cache service is bound.
                                episode.showStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }

                if (newState == PlayerState.Playing) {
                    // updateMenuVisibility toggles the go-to-current item and invalidates the menu
                    // only when its visibility changes.
                    episode.updateMenuVisibility();
                }
            }
            else {
                // No match - clear progress bar
                episode.resetProgress();
                // Shows the play button and points the button container at the play listener.
                episode.updateButtons(false);
                episode.stopTicker();
            }
        }
        else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
            final String file;
            
            file = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
            // isCurrentTrack rejects a null or empty file and any URI other than the displayed
            // one.
            if (episode.isCurrentTrack(file)) {
                final int position;
                
                // A missing extra gives 0, which rewinds both the seek bar and the stored
                // progress.
                position = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
                // getSeekBar fills the seekBar field lazily, so the next line reads the field
                // directly.
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormatter.formatTime(position));
                }
                if (episode.cacheService != null) {
                    // Progress is stored even when the layout has no seek bar, so loadTrack can
                    // restore it later through updateProgress.
                    episode.cacheService.setProgress(file, position);
                }
            }
        }
        else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update
        }
        else if ("com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action)) {
            final int newTrack;
            
            // -1 when absent; loadTrack returns early when the playlist is null or has no item at
            // that index.
            newTrack = intent.getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", -1);
            if (newTrack != episode.currentTrack) {
                // Update everything for new track
                episode.loadTrack(newTrack);
            }
        }
        else if ("com.jalrovan.maha.broadcast.ERROR".equals(action)) {
            // The error status shows only while an audio service is bound.
            if (episode.audioService != null) {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
