/*
 * Turns audio cache broadcasts into updates on the episode screen passed to the constructor. The
 * action string picks one branch. Every branch except LOADED acts only when the broadcast's URI
 * extra (FROM_URI, or FILE for STATUS_CHANGE) equals the displayed track's URI, so events for
 * other episodes are ignored. The branches set the status line, hide the shared download progress
 * bar, refresh the download, cancel and delete menu items, store playback status in the cache
 * service, or start AudioService when a finished download asked for autoplay. They read and write
 * the episode's package-level fields directly, and any of those may be null when a broadcast
 * arrives.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast13667_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views, fields and helpers every branch uses; set once in the constructor.
     */
    final Podcast13667_Episode episode;

    public Podcast13667_Episode$AudioCacheServiceReceiver(Podcast13667_Episode episode) {
        super();
        this.episode = episode;

    }

    // Returns the named cache status, or null if the name is unknown
    private static CacheStatus parseCacheStatus(String statusString) {
        try {
            // valueOf needs the exact constant name and throws NullPointerException on null, but
            // the one caller checks for null before calling.
            return CacheStatus.valueOf(statusString);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action;
        String filename;

        action = intent.getAction();
        // LOADED is matched by cache file name, not by track URI: only a load of the file onStop
        // saves to refreshes the menu, because cached state decides which download entries show.
        if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action)) {
            filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
            if (filename != null && filename.equals("Podcast13667_cache.dat")) {
                episode.refreshMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            filename = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            // getCurrentUri returns an empty string while no track is shown, so the length check
            // keeps an empty extra from matching in that state.
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {
                episode.refreshMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A finished download and a file already in the cache end the same way: the file is
            // now local, so the bar hides and the menu is rebuilt.
            filename = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {
                // Hide any progress bar rendered by receiver for FileDownloader actions
                if (episode.downloadProgress == null) {
                    // Looked up lazily and kept in the field that FileDownloaderReceiver also
                    // uses.
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.refreshMenuItems();
                // AUTOPLAY defaults to false, so a broadcast without it takes the plain downloaded
                // path.
                if (intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false)) {
                    Intent playIntent;
                    int position;

                    playIntent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.showStatus(CacheStatus.PLAYING);
                    // filename is already known to be non-null here; the real gates are a bound
                    // cache service and a loaded playlist.
                    if (filename != null && episode.cacheService != null && episode.playlist != null) {
                        if (episode.audioService != null) {
                            position = episode.audioService.getPosition();
                        } else {
                            position = -1;
                        }
                        // Position -1 stands for no bound audio service; then only the status is
                        // stored. Example: a service at position 42000 leads to
                        // setProgressStatus(uri, 42000, PLAYING).
                        if (position != -1) {
                            episode.cacheService.setProgressStatus(filename, position, CacheStatus.PLAYING);
                        } else {
                            episode.cacheService.setStatus(filename, CacheStatus.PLAYING);
                        }
                    }
                    // The service plays the displayed index as player type 2, the same type play
                    // uses and AudioServiceReceiver checks.
                    playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                    // startAudioService also binds the service if it is not bound yet, or resyncs
                    // the player UI if it is.
                    episode.startAudioService(playIntent);
                } else {
                    int position;

                    // Without autoplay the same status bookkeeping runs with DOWNLOADED in place
                    // of PLAYING.
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    if (filename != null && episode.cacheService != null && episode.playlist != null) {
                        if (episode.audioService != null) {
                            position = episode.audioService.getPosition();
                        } else {
                            position = -1;
                        }
                        if (position != -1) {
                            episode.cacheService.setProgressStatus(filename, position, CacheStatus.DOWNLOADED);
                        } else {
                            episode.cacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action)) {
            filename = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {
                episode.showStatusText(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // The deleted notice shows at once, and a runnable built from this receiver is
                    // posted to run 4500 ms later.
                    episode.handler.postDelayed(new Podcast13667_EpisodeClearStatusRunnable(this), 4500);
                }
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {

                episode.showStatus(CacheStatus.CANCELLED);

                episode.refreshMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {
                String errorMessage;

                // A non-empty message is shown through the error_message format string; a missing
                // or empty one falls back to the ERROR label.
                errorMessage = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.showStatusText(context.getString(R.string.error_message, errorMessage));
                } else {

                    episode.showStatus(CacheStatus.ERROR);
                }

                episode.refreshMenuItems();
            }
        } else if ("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            filename = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
            if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUri())) {
                String statusString;

                statusString = intent.getStringExtra("com.jalrovan.maha.extra.STATUS");
                if (statusString != null) {
                    CacheStatus cacheStatus;

                    cacheStatus = parseCacheStatus(statusString);
                    // An unknown status name returns without touching the status line or the menu.
                    if (cacheStatus == null) {
                        return;
                    }
                    episode.showStatus(cacheStatus);
                   
                    episode.refreshMenuItems();
                }
            }
        }
    }
}
