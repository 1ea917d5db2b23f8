package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

/**
 * Shows FileDownloader progress, cancel and error for the current track's URI.
 */
public class Podcast13666_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast13666_Episode episode;

    public Podcast13666_Episode$FileDownloaderReceiver(final Podcast13666_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String stringExtra = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(this.episode.getCurrentUri())) {
                final long longExtra = intent.getLongExtra("com.jalrovan.maha.extra.PROGRESS_BYTES", 0L);
                final long longExtra2 = intent.getLongExtra("com.jalrovan.maha.extra.TOTAL_BYTES", 0L);
                // The byte counts are longs, but ProgressBar takes ints, so both are converted to
                // kilobytes first. The bar hides (8) once progress reaches the total, and shows
                // (0) before that.
                if (longExtra2 > 0L) {
                    this.episode.setStatusMessage(TimeFormatter.formatProgress(context, longExtra, longExtra2, context.getString(R.string.downloading_x_of_y_bytesize)));
                    final int progressKb = TimeFormatter.toKilobytes(longExtra);
                    final int totalKb = TimeFormatter.toKilobytes(longExtra2);
                    if (this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                    }
                    if (this.episode.downloadProgress != null) {
                        this.episode.downloadProgress.setMax(totalKb);
                        this.episode.downloadProgress.setProgress(progressKb);
                        this.episode.downloadProgress.setVisibility((progressKb >= totalKb) ? 8 : 0);
                    }
                }
                else {
                    // A total of 0 means the size is unknown, so only the bytes received so far
                    // are shown and the bar is left unchanged.
                    this.episode.setStatusMessage(TimeFormatter.formatBytes(context, longExtra, context.getString(R.string.downloading_x_bytesize)));
                }
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String stringExtra2 = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(this.episode.getCurrentUri())) {
                this.episode.setStatusText(CacheStatus.CANCELLED);
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.FileDownloader.broadcast.ERROR".equals(action)) {
            final String stringExtra3 = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(this.episode.getCurrentUri())) {
                final String stringExtra4 = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    this.episode.setStatusMessage(context.getString(R.string.error_message, stringExtra4));
                }
                else {
                    this.episode.setStatusText(CacheStatus.ERROR);
                }
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateDownloadMenuItems();
            }
        }
    }
}
