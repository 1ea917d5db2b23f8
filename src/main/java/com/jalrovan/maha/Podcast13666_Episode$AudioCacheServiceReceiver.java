package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Applies AudioCacheService broadcasts to the episode screen. Apart from LOADED, only broadcasts
 * for the current track's URI are acted on.
 */
public class Podcast13666_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast13666_Episode episode;

    public Podcast13666_Episode$AudioCacheServiceReceiver(final Podcast13666_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
            // Only a reload of this podcast's cache file refreshes the menu.
            if (stringExtra != null && stringExtra.equals("Podcast13666_cache.dat")) {
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String stringExtra2 = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(this.episode.getCurrentUri())) {
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String stringExtra3 = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(this.episode.getCurrentUri())) {
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    // 8 is View.GONE; the progress bar hides once the file is available.
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateDownloadMenuItems();
                // With AUTOPLAY, the cache records PLAYING and playback starts; otherwise it
                // records DOWNLOADED. The position is -1 only when no audio service is bound, and
                // then only the status is written, keeping the stored progress.
                if (intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false)) {
                    final Intent intent2 = new Intent("com.jalrovan.maha.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    this.episode.setStatusText(CacheStatus.PLAYING);
                    if (this.episode.audioCache != null && this.episode.playlist != null) {
                        int position = -1;
                        if (this.episode.audioService != null) {
                            position = this.episode.audioService.getPosition();
                        }
                        if (position != -1) {
                            this.episode.audioCache.setProgressStatus(stringExtra3, position, CacheStatus.PLAYING);
                        }
                        else {
                            this.episode.audioCache.setStatus(stringExtra3, CacheStatus.PLAYING);
                        }
                    }
                    intent2.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", this.episode.currentTrack);
                    intent2.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                    this.episode.startAndBind(intent2);
                }
                else {
                    this.episode.setStatusText(CacheStatus.DOWNLOADED);
                    if (this.episode.audioCache != null && this.episode.playlist != null) {
                        int position2 = -1;
                        if (this.episode.audioService != null) {
                            position2 = this.episode.audioService.getPosition();
                        }
                        if (position2 != -1) {
                            this.episode.audioCache.setProgressStatus(stringExtra3, position2, CacheStatus.DOWNLOADED);
                        }
                        else {
                            this.episode.audioCache.setStatus(stringExtra3, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action)) {
            final String stringExtra4 = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra4 != null && stringExtra4.length() > 0 && stringExtra4.equals(this.episode.getCurrentUri())) {
                this.episode.setStatusMessage(context.getString(R.string.status_deleted));
                if (this.episode.handler != null) {
                    // The delayed reset runs 4500 ms after the deleted message is shown.
                    this.episode.handler.postDelayed(new EpisodeDeletedStatusReset(this), 4500L);
                }
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), 1).show();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String stringExtra5 = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra5 != null && stringExtra5.length() > 0 && stringExtra5.equals(this.episode.getCurrentUri())) {
                this.episode.setStatusText(CacheStatus.CANCELLED);
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action)) {
            final String stringExtra6 = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra6 != null && stringExtra6.length() > 0 && stringExtra6.equals(this.episode.getCurrentUri())) {
                final String stringExtra7 = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                // A non-empty error text from the service takes priority over the generic ERROR
                // label.
                if (stringExtra7 != null && stringExtra7.length() > 0) {
                    this.episode.setStatusMessage(context.getString(R.string.error_message, stringExtra7));
                }
                else {
                    this.episode.setStatusText(CacheStatus.ERROR);
                }
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            final String stringExtra8 = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
            if (stringExtra8 != null && stringExtra8.length() > 0 && stringExtra8.equals(this.episode.getCurrentUri())) {
                final String stringExtra9 = intent.getStringExtra("com.jalrovan.maha.extra.STATUS");
                if (stringExtra9 != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
                    // constant.
                    final CacheStatus valueOf = CacheStatus.valueOf(stringExtra9);
                    this.episode.setStatusText(valueOf);
                    this.episode.updateDownloadMenuItems();
                }
            }
        }
    }
}
