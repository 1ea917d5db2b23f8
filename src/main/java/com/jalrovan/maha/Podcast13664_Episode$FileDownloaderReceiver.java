/*
 * Turns file downloader broadcasts into status text, a download progress bar and menu refreshes on
 * the episode screen. Each branch acts only when FROM_URI is non-empty and equals the displayed
 * track's URI. Progress updates the label and the bar, while cancellation and errors set a final
 * status and hide the bar.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13664_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    final Podcast13664_Episode episode;

    public Podcast13664_Episode$FileDownloaderReceiver(Podcast13664_Episode episode) {
        super();
        this.episode =  episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Both counts default to 0 when the extras are missing, and a total of 0 is
                // treated as an unknown size.
                long progress = intent.getLongExtra("com.jalrovan.maha.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.jalrovan.maha.extra.TOTAL_BYTES", 0L);
                // Update the status label
                if (total > 0) {
                    // showDownloadProgress gets both sizes as kilobytes, sets the bar maximum to
                    // the total and shows the bar only while progress is below it; for example,
                    // 400 of 1000 stays VISIBLE and 1000 of 1000 turns GONE.
                    episode.setStatusMessage(TimeFormatter.formatBytes(context, progress, total,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Update the download progress bar for the current track
                    Podcast13664_Episode.showDownloadProgress(episode, TimeFormatter.toKilobytes(progress),
                            TimeFormatter.toKilobytes(total));
                } else {
                    // With no known total, only the bytes received so far are shown, and the bar
                    // is left as it was.
                    episode.setStatusMessage(TimeFormatter.formatBytes(context, progress,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                // Update menu items
                episode.updateMenuItems();
            }
        } else if ("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            // This uses the same match as progress, so an empty URI never matches the "" that
            // getCurrentUri gives when no valid track is selected.
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Update the status label
                episode.setPlaybackStatus(CacheStatus.CANCELLED);
                // Hide the download progress bar for the current track
                episode.hideDownloadProgress();
                // Update menu items
                episode.updateMenuItems();
            }
        } else if ("com.jalrovan.maha.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)
                    && fromUri.equals(episode.getCurrentUri())) {
                // Update the status label
                String message = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                // A non-empty message is shown through the error_message format string; a null or
                // empty one falls back to the ERROR label.
                if ((message != null) && (message.length() > 0)) {
                    episode.setStatusMessage(context.getString(R.string.error_message, message));
                } else {
                    episode.setPlaybackStatus(CacheStatus.ERROR);
                }
                // Hide the download progress bar for the current track
                episode.hideDownloadProgress();
                // Update menu items
                episode.updateMenuItems();
            }
        }
    }
}
