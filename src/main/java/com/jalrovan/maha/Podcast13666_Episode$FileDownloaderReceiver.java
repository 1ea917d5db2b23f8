/*
 * Shows the file downloader's progress, cancel and error broadcasts on the episode screen passed
 * to the constructor. Each one takes effect only when its FROM_URI extra equals the episode's
 * getCurrentUri(), so downloads of other tracks are ignored. Progress writes a byte-count status
 * message and drives the download progress bar. Cancel and error hide the bar, and every handled
 * action ends by refreshing the download menu items. The activity registers this receiver in
 * onStart and unregisters it in onStop.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast13666_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Activity whose status text, progress bar and menu items this receiver updates.
     */
    final Podcast13666_Episode episode;

    public Podcast13666_Episode$FileDownloaderReceiver(final Podcast13666_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            // An empty extra never matches, even when getCurrentUri() returns "" because no valid
            // track is shown.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                // Both counts default to 0 when an extra is missing, which sends the update to the
                // unknown-total branch below.
                final long progress = intent.getLongExtra("com.jalrovan.maha.extra.PROGRESS_BYTES", 0L);
                final long total = intent.getLongExtra("com.jalrovan.maha.extra.TOTAL_BYTES", 0L);
                // The byte counts are longs, but ProgressBar takes ints, so both are converted to
                // kilobytes first. The bar hides once progress reaches the total, and shows before
                // that.
                if (total > 0L) {
                    // formatBytes fills the downloading_x_of_y_bytesize pattern with the received
                    // and total counts.
                    this.episode.setStatusMessage(TimeFormatter.formatBytes(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    final int progressKb = TimeFormatter.toKilobytes(progress);
                    final int totalKb = TimeFormatter.toKilobytes(total);
                    if (this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                    }
                    if (this.episode.downloadProgress != null) {
                        this.episode.downloadProgress.setMax(totalKb);
                        this.episode.downloadProgress.setProgress(progressKb);
                        // Example: 4000 of 10000 kilobytes keeps the bar visible; once both
                        // convert to 10000 it hides.
                        this.episode.downloadProgress.setVisibility((progressKb >= totalKb) ? View.GONE : View.VISIBLE);
                    }
                }
                else {
                    // Without a positive total, only the received bytes are reported and the bar
                    // is left as it was.
                    this.episode.setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                // Cancel and error both hide the bar and refresh the menu, so the Download item
                // can be offered again.
                this.episode.setStatusText(CacheStatus.CANCELLED);
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }
                this.episode.updateDownloadMenuItems();
            }
        }
        else if ("com.jalrovan.maha.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentUri())) {
                final String message = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
                // Downloader error text is wrapped in error_message; absent or empty text shows
                // the plain ERROR label instead.
                if (message != null && message.length() > 0) {
                    this.episode.setStatusMessage(context.getString(R.string.error_message, message));
                }
                else {
                    this.episode.setStatusText(CacheStatus.ERROR);
                }
                // Looked up lazily as in the other branches, so a layout without the bar skips
                // hiding.
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }
                this.episode.updateDownloadMenuItems();
            }
        }
    }
}
