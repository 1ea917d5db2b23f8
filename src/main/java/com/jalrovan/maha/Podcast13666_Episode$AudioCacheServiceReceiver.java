/*
 * Mirrors the audio cache service's broadcasts on the episode screen passed to the constructor.
 * Every action except LOADED takes effect only when its URI extra equals the episode's
 * getCurrentUri(), so events for other tracks change nothing; LOADED is matched on the cache file
 * name instead. Matching events set the status text, hide the download progress bar and refresh
 * the download menu items through the activity's package-visible fields and methods. DOWNLOADED or
 * ALREADY_IN_CACHE with the AUTOPLAY extra set also records PLAYING in the cache and starts and
 * binds the audio service on the current track. The activity registers this receiver in onStart
 * and unregisters it in onStop.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast13666_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views, fields and services every branch reads and writes; the receiver keeps
     * no state of its own.
     */
    final Podcast13666_Episode episode;

    public Podcast13666_Episode$AudioCacheServiceReceiver(final Podcast13666_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The file name compared is the one the activity passes to saveCache in onStop, so
        // reloading that cache refreshes the menu items from its contents.
        if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
            if (filename != null && filename.equals("Podcast13666_cache.dat")) {
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            // getCurrentUri() returns "" when no valid track is shown, and the length check keeps
            // an empty extra from matching it.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                // The bar is looked up once and kept in the activity's field; if the layout lacks
                // it the field stays null and hiding is skipped.
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    // The progress bar hides once the file is available.
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }
                this.episode.updateDownloadMenuItems();
                // The extra defaults to false, so a download without it is only marked DOWNLOADED
                // and nothing plays.
                if (intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false)) {
                    final Intent playIntent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    this.episode.setStatusText(CacheStatus.PLAYING);
                    if (this.episode.audioCache != null && this.episode.playlist != null) {
                        // position stays -1 when no audio service is bound, and a reported -1 is
                        // handled the same way: only the status is written, and the stored
                        // position is left as it was.
                        int position = -1;
                        if (this.episode.audioService != null) {
                            position = this.episode.audioService.getPosition();
                        }
                        if (position != -1) {
                            this.episode.audioCache.setProgressStatus(fromUri, position, CacheStatus.PLAYING);
                        }
                        else {
                            this.episode.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
                        }
                    }
                    // Player type 2 is the type AudioServiceReceiver requires, so the state
                    // broadcasts from this playback are applied to this screen.
                    playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", this.episode.currentTrack);
                    playIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                    this.episode.startAndBind(playIntent);
                }
                else {
                    this.episode.setStatusText(CacheStatus.DOWNLOADED);
                    if (this.episode.audioCache != null && this.episode.playlist != null) {
                        int position = -1;
                        if (this.episode.audioService != null) {
                            position = this.episode.audioService.getPosition();
                        }
                        if (position != -1) {
                            this.episode.audioCache.setProgressStatus(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            this.episode.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                this.episode.setStatusMessage(context.getString(R.string.status_deleted));
                if (this.episode.handler != null) {
                    // The deleted message stays up for 4500 ms before EpisodeDeletedStatusReset
                    // runs on the activity's handler; without a handler nothing is scheduled.
                    this.episode.handler.postDelayed(new EpisodeDeletedStatusReset(this), 4500L);
                }
                Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                this.episode.setStatusText(CacheStatus.CANCELLED);
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                final String message = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                // Service error text is wrapped in the error_message string; absent or empty text
                // falls back to the plain ERROR label.
                if (message != null && message.length() > 0) {
                    this.episode.setStatusMessage(context.getString(R.string.error_message, message));
                }
                else {
                    this.episode.setStatusText(CacheStatus.ERROR);
                }
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action names the track in the FILE extra, not FROM_URI.
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                final String statusString = intent.getStringExtra("com.jalrovan.maha.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be the exact name of a CacheStatus constant;
                    // Enum.valueOf throws IllegalArgumentException for any other text.
                    final CacheStatus status = CacheStatus.valueOf(statusString);
                    this.episode.setStatusText(status);
                    this.episode.updateDownloadMenuItems();
                }
            }
        }
    }
}
