/*
 * Reacts to audio cache broadcasts by refreshing the owning episode screen's status label,
 * download bar and menu items. Every branch except LOADED first checks that the broadcast names
 * the track currently shown, by comparing against getCurrentUri, so news about other files is
 * dropped. LOADED instead matches the cache file name that the episode saves in onStop. DOWNLOADED
 * and ALREADY_IN_CACHE can also start playback through the episode's audio service when the intent
 * asks for autoplay.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast13664_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The activity that registers this receiver in onStart and unregisters it in onStop; every UI
     * and cache call goes through it.
     */
    final Podcast13664_Episode episode;

    public Podcast13664_Episode$AudioCacheServiceReceiver(Podcast13664_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
            // Only the cache file this screen writes in onStop counts, so a load of any other
            // file, or a missing name, changes nothing.
            if ((filename != null) && filename.equals("Podcast13664_cache.dat")) {
                // Update menu items
                episode.updateMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            // The length check matters because an empty FROM_URI would otherwise equal the "" that
            // getCurrentUri returns when no valid track is selected.
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                episode.updateMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A finished download and a file already in the cache end the same way: the bar is
            // hidden and the track becomes playable.
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Hide the download progress bar for the current track
                episode.hideDownloadProgress();
                // Update menu items
                episode.updateMenuItems();
                // Play the track if the autoplay flag is true
                if (intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false)) {
                    // Play the file
                    Intent playIntent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
                            episode.getApplicationContext(), AudioService.class);
                    // Update the status label
                    episode.setPlaybackStatus(CacheStatus.PLAYING);
                    // Mark the file as playing in the cache
                    Podcast13664_Episode.updateCacheStatus(episode, fromUri, CacheStatus.PLAYING);
                    // The label and the cache record are set to PLAYING before the service starts.
                    // updateCacheStatus also stores the position when the service is bound and
                    // reports a value other than -1. Player type 2 and the current index match
                    // what startPlayback sends, and AudioServiceReceiver only applies state
                    // broadcasts of player type 2.
                    playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                    episode.startAudioService(playIntent);
                } else {
                    // Indicate that the file can now be played
                    episode.setPlaybackStatus(CacheStatus.DOWNLOADED);
                    // Mark the file as downloaded in the cache
                    Podcast13664_Episode.updateCacheStatus(episode, fromUri, CacheStatus.DOWNLOADED);
                }
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Update the status label
                episode.setStatusMessage(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // Posted on the episode's handler to run 4.5 seconds after the deleted message
                    // is shown; the runnable is given this receiver, not the episode.
                    episode.handler.postDelayed(new Podcast13664_EpisodeClearStatusRunnable(this), 4500L);
                }
                Toast.makeText(episode,
                        context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                        .show();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Update the status label
                episode.setPlaybackStatus(CacheStatus.CANCELLED);
                // Update menu items
                episode.updateMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Update the status label
                String message = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    // A non-empty message is shown through the error_message format string; a null
                    // or empty one falls back to the generic ERROR label.
                    episode.setStatusMessage(context.getString(R.string.error_message, message));
                } else {
                    episode.setPlaybackStatus(CacheStatus.ERROR);
                }
                // Update menu items
                episode.updateMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Unlike the other branches, this action carries the track URI in the FILE extra
            // rather than FROM_URI.
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Update the status label
                String statusString = intent.getStringExtra("com.jalrovan.maha.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be the exact name of a CacheStatus constant, because
                    // Enum.valueOf matches names case-sensitively and throws
                    // IllegalArgumentException otherwise; a missing extra is skipped by the null
                    // check.
                    CacheStatus status = CacheStatus.valueOf(statusString);
                    episode.setPlaybackStatus(status);
                    // Update menu items
                    episode.updateMenuItems();
                }
            }
        }
    }
}
