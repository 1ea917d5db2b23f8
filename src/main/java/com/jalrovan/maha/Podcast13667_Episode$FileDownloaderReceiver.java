/*
 * Shows file download progress for the displayed episode. PROGRESS broadcasts write the status
 * text and drive a progress bar scaled to kilobytes; CANCELLED and ERROR set the status and hide
 * the bar; each of these branches then refreshes the episode's download menu items. Broadcasts
 * whose FROM_URI extra is not the displayed track's URI change nothing.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast13667_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Activity whose status line, progress bar and menu items are updated; set once in the
     * constructor.
     */
    final Podcast13667_Episode episode;

    public Podcast13667_Episode$FileDownloaderReceiver(Podcast13667_Episode episode) {
        super();
        this.episode = episode;

    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        final String action;
        String fromUri;

        action = intent.getAction();
        if ("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
            fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            // getCurrentUri returns an empty string with no track shown, so the length check keeps
            // an empty extra from matching.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                long downloaded;
                long total;

                downloaded = intent.getLongExtra("com.jalrovan.maha.extra.PROGRESS_BYTES", 0);
                // Both extras default to 0; a total of 0 or less is treated as an unknown size.
                total = intent.getLongExtra("com.jalrovan.maha.extra.TOTAL_BYTES", 0);

                // With a known total the text shows downloaded of total and the bar is sized;
                // otherwise only the byte count is shown and the bar is left as it was.
                if (total > 0) {
                    episode.showStatusText(TimeFormatter.formatBytes(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    int progressUnits;
                    int totalUnits;

                    // Both values go through the same toKilobytes call, so the bar's max and
                    // progress stay in one unit.
                    progressUnits = TimeFormatter.toKilobytes(downloaded);
                    totalUnits = TimeFormatter.toKilobytes(total);
                    if (episode.downloadProgress == null) {
                        // Looked up once and kept in the activity field that
                        // AudioCacheServiceReceiver also uses.
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(totalUnits);
                        episode.downloadProgress.setProgress(progressUnits);
                        // The bar stays visible only while progress is below max; once the two are
                        // equal the download counts as complete and the bar hides.
                        if (progressUnits < totalUnits) {
                            episode.downloadProgress.setVisibility(View.VISIBLE);
                        } else {
                            // Hide download progress bar when complete
                            episode.downloadProgress.setVisibility(View.GONE);
                        }
                    }
                } else {
                    episode.showStatusText(TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                }
                // Re-evaluates the download, cancel and delete entries against the cache status on
                // every progress update.
                episode.refreshMenuItems();
            }
        } else if ("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {

                // CANCELLED is shown before the bar hides, and the menu is rebuilt last.
                episode.showStatus(CacheStatus.CANCELLED);
                // Hide any progress bar rendered by receiver for FileDownloader actions
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.refreshMenuItems();
            }
        } else if ("com.jalrovan.maha.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                // A non-empty message goes through the error_message format string; otherwise the
                // generic ERROR label is shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.showStatusText(context.getString(R.string.error_message, errorMessage));
                } else {

                    episode.showStatus(CacheStatus.ERROR);
                }
                // Hide any progress bar rendered by receiver for FileDownloader actions
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.refreshMenuItems();
            }
        }
    }

}
