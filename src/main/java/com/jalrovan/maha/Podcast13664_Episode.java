package com.jalrovan.maha;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Screen for one track of the podcast playlist. Both services are bound and the three receivers
 * registered in onStart, and all are released in onStop. Every service reference may therefore be
 * null outside that window, and each use checks for it.
 */
public class Podcast13664_Episode extends SherlockActivity {
    /**
     * Shared by all instances; read only when the action bar is configured in onCreate.
     */
    private static ThemeResolver themeResolver = new ThemeResolver();
    final Handler handler = new Handler();
    /**
     * Looks the seek bar up lazily because onStop clears the field. Callers test this method and
     * then use the seekBar field directly, so they rely on this call having filled it.
     */
    final SeekBar getSeekBar() {
       if (seekBar == null)
          seekBar = (SeekBar) findViewById(R.id.seekbar);
       return seekBar;
    }
    @Override
    public void onBackPressed() {
        // The shared lifecycle helper sees the back press first; the activity then always closes,
        // whatever the helper did.
        ActivityLifecycleHelper.onBackPressed(this);
        finish();
    }
    /**
     * Indicates whether the download menu items are shown
     */
    private static boolean downloadEnabled = true;
    /**
     * A View, such as an ImageView, that contains the current background image.
     */
    private ImageView backgroundImage;
    /**
     * The index of the current track
     */
    int currentTrack = -1;
    /**
     * The layout containing the Play and Pause buttons
     */
    private View buttonsLayout = null;
    /**
     * The Play button for this episode.
     */
    private ImageButton playButton = null;
    /**
     * The Pause button for this episode.
     */
    private ImageButton pauseButton = null;
    /**
     * A TextView used to display the current playback time.
     */
    TextView currentTimeText;
    /**
     * The SeekBar used to control playback
     */
    SeekBar seekBar;
    /**
     * The TextView used to display the total runtime of the current track.
     */
    private TextView totalTimeText;
    /**
     * The episode's playlist
     */
    Playlist playlist = null;
    /**
     * TextView used to display the current cache status
     */
    private TextView statusText;
    /**
     * Primary menu items, any of which can be null
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * The audio cache service
     */
    AudioCacheService audioCache;
    /**
     * A ProgressBar used to indicate download progress
     */
    ProgressBar downloadProgress;
    /**
     * The player mode to use when the user taps the Play button
     */
    PlayMode playerMode = PlayMode.STREAM;
    /**
     * Indicates whether the Share menu item is enabled for this activity
     */
    private boolean shareEnabled = false;
    /**
     * The index of this page, if any
     */
    int pageIndex = -1;
    /**
     * Called when the user taps the Play button
     */
    private Podcast13664_EpisodePlayClickListener playClickListener = new Podcast13664_EpisodePlayClickListener(this);
    /**
     * Called when the user taps the pause button
     */
    private Podcast13664_EpisodePauseClickListener pauseClickListener = new Podcast13664_EpisodePauseClickListener(this);
    /**
     * Handles lifecycle events for the service
     */
    private ServiceConnection audioServiceConnection = new Podcast13664_EpisodeAudioServiceConnection(this);
    /**
     * Indicates whether the audio service is bound
     */
    boolean serviceBound;
    /**
     * Indicates whether binding is in progress
     */
    boolean serviceBinding;
    /**
     * The audio service
     */
    AudioService audioService;
    /**
     * Handles lifecycle events for the Audio Cache Service.
     */
    private ServiceConnection audioCacheConnection = new Podcast13664_EpisodeAudioCacheConnection(this);
    /**
     * Indicates whether the audio cache service is bound to the client
     */
    boolean cacheServiceBound;
    /**
     * Indicates whether binding is in progress
     */
    boolean cacheServiceBinding;
    /**
     * A BroadcastReceiver implementation to receive state change notices from the Audio Service
     * and update the UI accordingly
     */
    private Podcast13664_Episode$AudioServiceReceiver audioServiceReceiver;
    /**
     * A BroadcastReceiver implementation to receive state change notices from the FileDownloader
     * and update the UI accordingly
     */
    private Podcast13664_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * A BroadcastReceiver implementation to receive state change notices from the audio cache
     */
    private Podcast13664_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * A timer to keep track of playback progress.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(this));
    /**
     * Gets the status to update the UI with
     * @param uri The URI of the file that is playing
     * @param defaultStatus The default status to use if no status is cached
     */
    final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
        // NONE from the cache counts as nothing known, so the caller's default wins, and an
        // unbound cache also yields the default. Example: cache NONE with default PLAYING gives
        // PLAYING; cache DOWNLOADED gives DOWNLOADED.
        CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
        if (status == CacheStatus.NONE)
            status = defaultStatus;
        return status;
    }
    /**
     * Displays the specified track of the playlist
     * @param trackIndex The track number to display
     */
    void loadTrack(int trackIndex) {
        // Without a playlist, or when the index has no item, nothing changes, not even
        // currentTrack.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                currentTrack = trackIndex;
                String title = audioItem.getTitle();
                String description = audioItem.getDescription();
                Date m_date;
                Date m_now;
                String date = "";
                // A null or empty date leaves date empty, so the date label is hidden below.
                if ((audioItem.getDate() != null) && (audioItem.getDate().length() > 0)) {
                    m_date = DateParser.parse(audioItem.getDate());
                    m_now = new Date();
                    if (m_date != null) {
                        // Relative text measured against the current time, never finer than a
                        // minute, with abbreviated units and month names.
                        date = DateUtils.getRelativeTimeSpanString(m_date.getTime(), m_now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // A date string the parser cannot read is shown exactly as stored.
                        date = audioItem.getDate();
                    }
                }

                // Episode Title
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                // Episode Detail
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if ((currentTrack != -1) && (playlist != null)) {
                    // Tracks are shown 1-based: index 0 in a playlist of 12 reads as 1 of 12.
                    String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) trackTextView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) dateView.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistSeparator = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                String artist = (audioItem.getArtist() != null) ? audioItem.getArtist() : "";
                if (artist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                // Show the cache status of the track
                refreshStatus(audioItem.getUri());
                // Restore the saved playback position
                restoreSavedPosition(audioItem.getUri());
                // Update the time labels with the new duration
                if (audioItem.getDuration() > 0) {
                    // Item durations are seconds and the seek bar works in milliseconds, so 95
                    // seconds gives a maximum of 95000. A zero or negative duration leaves the
                    // previous total label and maximum in place.
                    setTotalTime(TimeFormatter.formatDuration(audioItem.getDuration()));
                    if (getSeekBar() != null) seekBar.setMax(audioItem.getDuration() * 1000);
                }
                updateGotoItem();
                updateMenuItems();

                // While the audio service is unbound, the buttons, timer and playback status are
                // left as they are.
                if (audioService != null) {
                    // Show the Play or Pause button
                    updatePlayPauseButtons(audioService.isPlaying());

                    // Synchronize our UI with the service
                    PlayerState state = audioService.getPlayerState();
                    // Same state handling as showPlayerState, which applies it when the service
                    // broadcasts a change; both must stay in step.
                    if (state == PlayerState.Playing) {
                        // The service is playing so update the seek bar, start the
                        // progress timer, and set the current cache status
                        this.updateSeekBar();
                        this.startProgressTimer();
                        this.setPlaybackStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        this.pauseProgressTimer();
                        this.setPlaybackStatus(CacheStatus.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        // Reset the time labels
                        this.resetProgress();
                        this.startProgressTimer();
                        this.setPlaybackStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing){
                        this.startProgressTimer();
                        if (playlist != null) {
                            // Show a buffering message if this track is currently streaming
                            AudioItem item = playlist.getItem(currentTrack);
                            // Buffering is shown only for a streamable track that is not cached,
                            // or when the cache is unbound and nothing is known about it.
                            if (item != null
                                    && item.isRemote()
                                    && (audioCache == null || !audioCache.isCached(item.getUri()))) {
                                this.setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String podcastName = ActionBarHelper.getAppName(this, pageIndex);
                String newTitle = "Podcast (" + podcastName + ")";
            }
        }
    }
    /**
     * Starts the audio service and binds to it if not yet bound.
     */
    void startAudioService(Intent intent) {
        // A started service keeps running after this activity unbinds in onStop, so playback
        // continues when the screen is left.
        startService(intent);
        if (!serviceBound) {
            // Set before bindService so onStart does not issue a second bind while this one is
            // pending.
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound so just update the seek bar
            updateSeekBar();
        }
    }
    /**
     * Adds the item only when its id is not already in the menu, so the same entry never appears
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }
    /**
     * The bar's maximum is the total, and the bar hides itself once progress reaches it: 40 of 100
     * is shown, 100 of 100 is hidden.
     */
    static void showDownloadProgress(Podcast13664_Episode episode, int progress, int total) {
        // Show the download progress bar for the current track
        if (episode.downloadProgress == null)
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(total);
            episode.downloadProgress.setProgress(progress);
            episode.downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Hides the download progress bar for the current track
     */
    final void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }
    /**
     * Pause is shown only for Playing; Preparing, Paused and Stopped all show Play.
     */
    static void showPlayerState(Podcast13664_Episode episode, PlayerState playerState) {
        episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
        if (playerState == PlayerState.Playing) {
            // The service is playing so update the seek bar, start the
            // progress timer, and set the current cache status
            episode.updateSeekBar();
            episode.startProgressTimer();
            episode.setPlaybackStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
        } else if (playerState == PlayerState.Paused) {
            episode.pauseProgressTimer();
            episode.setPlaybackStatus(CacheStatus.PAUSED);
        } else if (playerState == PlayerState.Stopped) {
            // Reset the time labels
            episode.resetProgress();
            episode.startProgressTimer();
            episode.setPlaybackStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
        } else if (playerState == PlayerState.Preparing) {
            episode.startProgressTimer();
            if (episode.playlist != null) {
                // Show a buffering message if this track is currently streaming
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if ((item != null)
                        && (item.isRemote())
                        && ((episode.audioCache == null) || !(episode.audioCache.isCached(item.getUri())))) {
                    episode.setStatusMessage(episode.getString(R.string.buffering));
                }
            }
        }
    }
    /**
     * Nothing is stored without a URI, a bound cache and a playlist.
     */
    static void updateCacheStatus(Podcast13664_Episode episode, String fromUri, CacheStatus status) {
        // Store the status, with the playback position if one is known
        if ((fromUri != null) && (episode.audioCache != null)
                && (episode.playlist != null)) {
            // The position comes from the audio service in milliseconds; -1 stands for an unbound
            // service and stores the status alone.
            int progress = ((episode.audioService != null) ? episode.audioService
                    .getPosition() : -1);
            if (progress != -1) {
                episode.audioCache.setProgressStatus(fromUri, progress, status);
            } else {
                episode.audioCache.setStatus(fromUri, status);
            }
        }
    }
    /**
     * Updates the status message in the user interface
     */
    void setPlaybackStatus(CacheStatus status) {
        // STOPPED and READY blank the label instead of showing their display text.
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                // Clear the status label
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    /**
     * Plays the currently selected track
     * @param preferredMode The preferred player mode
     */
    void startPlayback(PlayMode preferredMode) {
        // An index outside the playlist, including -1 before any track is shown, plays nothing.
        if ((playlist != null) && (playlist.isValidIndex(currentTrack))) {

            if (audioService != null) {
                // Configure the audio service to use our playlist and player type
                audioService.setPlaylist(playlist);
                // Player type 2 is sent in every PLAY and START intent here, and it is the only
                // type the audio service receiver accepts for state updates.
                audioService.setPlayerType(2);
                audioService.setAutoResume(true);
            }

            AudioItem item = playlist.getItem(this.currentTrack);
            if (item != null) {
                // Local files and resources play directly, without consulting the cache or the
                // preferred mode.
                if (item.isLocalFile() || item.isAsset()) {
                    // Local file
                    Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                    // The seek bar holds milliseconds, so playback starts where the bar stands, or
                    // at 0 when the bar cannot be found.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekTo);
                    // Save the seek position
                    if (audioCache != null)
                        audioCache.setProgress(item.getUri(), seekTo);
                    // Update the status label
                    this.setPlaybackStatus(CacheStatus.PLAYING);
                    // Play the file
                    startAudioService(intent);
                } else if (item.isStreamOnly()) {
                    // Nothing to play for this item
                } else if (item.isRemote()) {
                    // Remote track
                    if (audioCache != null) {
                        // A cached copy is always played, whatever mode was preferred.
                        if (audioCache.isCached(item.getUri())) {
                            // The item is in the cache so play it
                            Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekTo);
                            // Save the seek position
                            audioCache.setProgress(item.getUri(), seekTo);
                            // The label says STREAMING when the service is still streaming this
                            // same track, and PLAYING otherwise.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                this.setPlaybackStatus(CacheStatus.STREAMING);
                            } else
                                this.setPlaybackStatus(CacheStatus.PLAYING);
                            // Play the file
                            startAudioService(intent);
                        } else {
                            // Uncached tracks stream only in STREAM mode. Any other mode downloads
                            // instead, and only when the cache records no queued, running or
                            // finished download and no playback for the URI.
                            if (preferredMode == PlayMode.STREAM) {
                                // Play the file
                                Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekTo);
                                // Save the seek position
                                audioCache.setProgress(item.getUri(), seekTo);
                                // Update the status label
                                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
                                    // Says PLAYING when the service is already playing this track
                                    // from the cache, and STREAMING otherwise.
                                    this.setPlaybackStatus(CacheStatus.PLAYING);
                                } else
                                    this.setPlaybackStatus(CacheStatus.STREAMING);
                                // Play the file
                                startAudioService(intent);
                            } else if (this.isDownloadable(item.getUri())) {
                                // Download the file
                                String uri = item.getUri();
                                // An empty URI starts nothing and shows no message.
                                if ((uri != null) && (uri.length() > 0)) {
                                    // Downloads need external storage; without it only a toast
                                    // appears.
                                    if (NetworkUtils.isExternalStorageAvailable()) {
                                        // The bar position is saved against the URI before the
                                        // download is queued.
                                        int seekTo = getSeekPosition();
                                        // Save the seek position
                                        audioCache.setProgress(item.getUri(), seekTo);
                                        // Download the file
                                        if (!audioCache.download(uri, false, true)) {
                                            // A false result means the download did not start. The
                                            // true third argument is the one the download-and-play
                                            // menu item passes.
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Storage not available
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote track can be neither played nor downloaded while the cache
                        // service is unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    /**
     * Updates the Play and Pause buttons
     * @param isPlaying Indicates whether the currently selected track is playing
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Get the buttonsLayout
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
        // Tapping the layout pauses while playing and plays otherwise
        if (buttonsLayout != null) buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        // Exactly one of Play and Pause is visible after this call, as long as both buttons exist.
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    /**
     * Returns a flag indicating whether the specified file is downloadable. Does not perform any
     * file I/O.
     */
    private boolean isDownloadable(String uri) {
        // An unbound cache means not downloadable. Otherwise any status except QUEUED,
        // DOWNLOADING, DOWNLOADED or PLAYING allows a download, including NONE and ERROR.
        if (this.audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            return ((status != CacheStatus.QUEUED)
                    && (status != CacheStatus.DOWNLOADING)
                    && (status != CacheStatus.DOWNLOADED)
                    && (status != CacheStatus.PLAYING));
        }
        return false;
    }
    /**
     * Indicates whether the current playlist is playing
     */
    private boolean isPlaylistPlaying() {
        // Compares playlist ids only. The result is true even when the service is paused, stopped,
        // or on another track of this playlist.
        return ((audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylistId()));
    }
    /**
     * Indicates whether the specified file is queued or downloading. Does not perform any file I/O.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
        }

        return false;
    }
    /**
     * Indicates whether the currently-selected track is the service's current track
     */
    boolean isCurrentTrackActive() {
        // Like isPlaylistPlaying, but the service must also be on the track shown here. It says
        // nothing about whether audio is actually playing.
        return ((audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylistId())
                && (audioService.getTrackIndex() == currentTrack));
    }
    /**
     * Indicates whether the specified file is the file of the currently-selected track
     */
    final boolean isCurrentTrack(String uri) {
        // Null or empty URIs never match, so a broadcast without the extra is not taken for the
        // shown track, even while getCurrentUri returns "" for a missing playlist.
        if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Pauses playback of the currently-selected track
     */
    final void pausePlayback() {
        // If the currently-selected track is playing, pause it
        if ((audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylistId())
                && (audioService.getTrackIndex() == currentTrack)) {
            // Update the cached status before sending the pause command
            if (audioCache != null)
                audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            // Send the pause command to the service
            Intent intent = new Intent("com.jalrovan.maha.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            // Sent through startService, so the command reaches the service whether or not it is
            // bound. It is sent only when this screen's track is the one loaded in the service.
            startService(intent);
        }
    }
    /**
     * Updates the status message in the user interface
     */
    final void setStatusMessage(String message) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }
    /**
     * Gets the SeekBar progress
     */
    private int getSeekPosition() {
        // 0, the start of the track, when the bar cannot be found.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    /**
     * Updates the status label with the cache status of a file
     * @param uri The URI of the file to update
     */
    final void refreshStatus(String uri) {
        // Leaves the label untouched while the cache is unbound.
        if (audioCache != null)
            setPlaybackStatus(audioCache.getStatus(uri));
    }
    /**
     * Gets the URI of the current track in the playlist
     */
    final String getCurrentUri() {
        // "" without a playlist or a track at currentTrack, which isCurrentTrack never treats as
        // a match.
        return ((playlist != null) && playlist.isValidIndex(currentTrack)) ? playlist.getItem(currentTrack).getUri() : "";
    }
    /**
     * Updates the seek bar with the previous playback position, if any.
     */
    final void restoreSavedPosition(String uri) {
        // Saved offsets are milliseconds; only a positive offset changes the bar and the time
        // label.
        if (audioCache != null) {
            int offset = this.audioCache.getProgress(uri);
            if ((offset > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(offset);
                setCurrentTime(TimeFormatter.formatTime(offset));
            }
        }
    }
    /**
     * Sets visibility for the menu item that navigates the user to the
     * currently playing track.
     */
    final void updateGotoItem() {
        // Visible when the service plays from this playlist and the playlist's current index
        // differs from the track shown, so the item leads back to what is playing.
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean visible = ((audioService != null)
                    && (currentTrack != -1)
                    && isPlaylistPlaying()
                    && !(((playlist != null) && (playlist.getCurrentIndex() == currentTrack))));
            // The menu is rebuilt only when the visibility actually flips.
            if (oldVisible != visible) {
                gotoTrackItem.setVisible(visible);
                invalidateOptionsMenu();
            }
        }
    }
    /**
     * Sets the total play duration text
     * @param duration The string to display
     */
    private void setTotalTime(String duration) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(duration);
    }
    /**
     * Updates the Download, Cancel Download and Delete menu items. This method does not perform any
     * file I/O.
     */
    final void updateMenuItems() {
        // Collects every visibility change so the menu is invalidated at most once.
        boolean invalidate = false;
        if ((audioCache != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            // Download entries apply only to streamable tracks that are not cached yet.
            boolean downloadable = (item != null) && (item.isRemote()) && !(audioCache.isCached(uri));
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = downloadable && (isDownloadable(uri));
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible = downloadable
                        && ((audioCache != null) && (audioCache.getStatus(uri) == CacheStatus.DOWNLOADING));
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible = audioCache.isCached(getCurrentUri());
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
            invalidateOptionsMenu();
    }
    /**
     * Sets the current play time text
     * @param time The time string to display.
     */
    final void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }
    /**
     * Resets the UI progress to the beginning of the file.
     */
    final void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * Updates the position bar for the currently-selected track.
     */
    final void updateSeekBar() {
        // Always fetched again, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Without a bar or a bound service nothing changes, including the Play and Pause buttons.
        // The last step of this block shows Pause only when the service is playing the track shown
        // here.
        if ((seekBar != null) && (audioService != null)) {
            // Handle the case where this track is the service's current track
            boolean isCurrentTrack = (playlist != null) && playlist.matches(audioService.getPlaylistId()) && (audioService.getTrackIndex() == currentTrack);
            // Live service values are used only when the service has prepared this very track;
            // otherwise the saved offset is shown.
            if (audioService.isPrepared() && isCurrentTrack) {
                // Update maximum and progress
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // Update the duration
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Request an update in one second
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                // Check for a saved offset position and if none exists start at the beginning.
                AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
                if (audioCache != null && item != null) {
                    int offset = audioCache.getProgress(item.getUri());
                    if (offset > 0) {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.formatTime(offset));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Listen for seek bar changes
            seekBar.setOnSeekBarChangeListener(new Podcast13664_EpisodeSeekBarListener(this));
            // Handle case where the Pause button should be visible
            updatePlayPauseButtons((audioService.isPlaying() && isCurrentTrack));
        }
    }
    /**
     * Posted to refresh the seek bar during playback
     */ 
    Runnable progressUpdater = new ProgressUpdater(this);
    /**
     * Stops the progress timer
     */
    final void pauseProgressTimer() {
        if (progressTimer != null)
            progressTimer.stop();
    }
    /**
     * Starts or resumes the progress timer
     */
    final void startProgressTimer() {
        // Does nothing until the current-time view has been found, which setCurrentTime does on
        // first use.
        if ((progressTimer != null) && (currentTimeText != null)) {
            progressTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = false;
        // These ids are the ones onCreateContextMenu adds; both places must change together.
        switch (menuItem.getItemId()) {
            case 15:
                // PLAY
                startPlayback(playerMode);
                result = true;
                break;
            case 14:
                // STREAM
                startPlayback(PlayMode.STREAM);
                result = true;
                break;
            case 16:
                // PAUSE
                if (isCurrentTrackActive())
                    pausePlayback();
                result = true;
                break;
            case 11:
                // DOWNLOAD
                // Start service to queue the download and return as quickly as possible
                if (audioCache != null) {
                    // Third argument true, matching AUTOPLAY true in the fallback intent below, so
                    // playback follows the download.
                    audioCache.download(getCurrentUri(), false, true);
                } else {
                    // Unable to access audio cache so use the service
                    Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);
                    startService(intent);
                }
                result = true;
                break;
            case 12:
                // DOWNLOAD (DO NOT PLAY)
                // Start service to queue the download and return as quickly as possible
                if (audioCache != null) {
                    // Same download as above with autoplay off, matching AUTOPLAY false in the
                    // fallback.
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    // Unable to access audio cache so use the service
                    Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            case 17:
                // STOP
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.jalrovan.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    // STOP is sent only while the service holds this playlist.
                    startService(intent);
                }
                result = true;
                break;
            case 18:
                // REWIND TO BEGINNING
                if (isPlaylistPlaying()) {
                    // audioService is non-null here because isPlaylistPlaying checked it.
                    audioService.seekTo(0);
                    // Also save the rewound position
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                // The saved offset of the playlist's current item, which can
                                // differ from the track shown, is reset so it is not restored
                                // later.
                                audioCache.setProgress(currentItem.getUri(), 0);
                            }
                        }
                    }
                    // The bar is reset only when the shown track is the one that was rewound.
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        // Reset the position bar
                        seekBar.setProgress(0);
                        // Reset the playback time elapsed
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            case 19:
                // DELETE
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentUri());
                } else {
                    // Unable to access audio cache so use the service
                    Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                result = true;
                break;
            case 13:
                // CANCEL DOWNLOAD
                if (audioCache != null) {
                    // There is no service fallback for cancel: with the cache unbound the request
                    // is dropped.
                    audioCache.cancelDownload(getCurrentUri());
                }
                result = true;
                break;
            default:
                // Ids not handled above go to the framework.
                result = super.onContextItemSelected(menuItem);
                break;
        }
        return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout
        this.setContentView(R.layout.podcast_episode_podcast13664);
        // Set the default status text color
        TextView statusTextEdit = (TextView) findViewById(R.id.status_text);
        if (statusTextEdit != null) {
            try {
                // A color the parser rejects leaves the layout's own text color.
                statusTextEdit.setTextColor(ColorParser.parse("#bebebe"));
            } catch (IllegalArgumentException ex) {
                // Default text color will be used instead
            }
        }
        // Attach the click listener to the Play and Pause buttons and register
        // a view for context menu callback
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing Play, Pause or the button row opens the menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null) {
            this.registerForContextMenu(buttonsLayout);
        }

        // The page index is looked up by this tag. A negative result makes the title fall back to
        // the app name.
        if (pageIndex == -1) {
            String tag = "com.jalrovan.maha.Podcast13664"; 
            pageIndex = ActionBarHelper.getTitleIndex(this, tag);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Configure the action bar
            ActionBarHelper.setupActionBar(actionBar, true, themeResolver.resolve(this, "button_grid"));
            // Set the title
            if (pageIndex >= 0)
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getAppName(this, pageIndex));
            else
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
        }
        // Set the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast13664_background_image);
        }
        View background = findViewById(R.id.background_frosting);
        // Packed ARGB: alpha 0x7F (127 of 255) lets roughly half of the background image show
        // through the gray.
        if (background != null) {
            // Set background translucency
            background.setBackgroundColor(0x7F333333); 
        }
        // Restore the track after a configuration change, else pull the track
        // from the intent and load the playlist.
        if (savedInstanceState != null) {
            // Reads the index stored by onSaveInstanceState; Bundle.getInt gives 0 when the key is
            // missing.
            currentTrack = savedInstanceState.getInt("Track");
            // The playlist field is still null on a new instance, so onStart is what shows the
            // restored track.
            if ((playlist != null) && (currentTrack != -1)) {
                this.loadTrack(currentTrack);
            }
        }
        if ((playlist == null) && (currentTrack == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                // Load playlist
                playlist = Podcast13664_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(track);
            }
        }

        ActivityLifecycleHelper.onCreate(this);
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    /**
     * Builds the context menu for the player buttons
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {

            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache and a playlist, the menu has only its header.
            if ((audioCache != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(currentTrack);
                // Streamable tracks that are not cached take this branch; cached and local tracks
                // take the else branch.
                if ((item != null) && (item.isRemote())
                        && !(audioCache.isCached(getCurrentUri()))) {
                    // File is streamable
                    if (downloadEnabled && isDownloadable(getCurrentUri())) {
                        // File can be downloaded
                        addMenuItem(menu, 11,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12,
                                R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String uri = getCurrentUri();
                    boolean streamable;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(uri);
                        // Stream is offered only while the cache records no streaming, download,
                        // finished copy, playback or pause for the track.
                        streamable = ((status != CacheStatus.STREAMING)
                                && (status != CacheStatus.DOWNLOADING)
                                && (status != CacheStatus.DOWNLOADED)
                                && (status != CacheStatus.PLAYING)
                                && (status != CacheStatus.PAUSED));
                    } else {
                        streamable = false;
                    }
                    if (streamable) {
                        addMenuItem(menu, 14,
                                R.string.audio_context_menu_stream);
                    }
                    // audioService is non-null whenever isCurrentTrackActive is true.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        // File is playing
                        addMenuItem(menu, 16,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive()
                            && (audioService.isPlaying() || audioService.isPreparing())) {
                        // File is buffering or playing
                        addMenuItem(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                } else {
                    // File is downloaded or some other local file
                    if (audioService != null) {
                        // Show the Play menu item if the current track is active only when
                        // it's not currently playing
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15,
                                    R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            // File is playing
                            addMenuItem(menu, 16,
                                    R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive()
                                && (audioService.isPlaying() || audioService.isPreparing())) {
                            // File is buffering or playing
                            addMenuItem(menu, 17,
                                    R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Show the Play menu item only when it's not currently playing
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15,
                                    R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind appears only once the bar has moved past 0.
                if ((seekBar != null) && (seekBar.getProgress() > 0))
                    addMenuItem(menu, 18,
                            R.string.audio_context_menu_rewind);

                // audioCache is non-null here, as checked above.
                if (audioCache.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19,
                            R.string.audio_context_menu_delete);
                }
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 0:
                // Id 0 is the only dialog this screen builds itself; other ids go to the
                // framework.
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Get references to the menu items so visibility can be set in onPrepareOptionsMenu
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        // Kept so updateMenuItems, updateGotoItem and onPrepareOptionsMenu can change visibility
        // later; any of them is null if the menu lacks it.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)  {
                ShareActionProvider shareProvider;
                shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    String shareTitle = "";
                    String activityTitle = getTitle().toString();

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            String title = audioItem.getTitle();
                            String artist = audioItem.getArtist();
                            String album = audioItem.getAlbum();
                            String date = audioItem.getDate();

                            boolean hasArtist = ((artist != null) && (artist.length() > 0));
                            boolean hasAlbum = ((album != null) && (album.length() > 0));
                            boolean hasDate = ((date != null) && (date.length() > 0));

                            // Appends whichever of artist and album exist in brackets: title "Ep"
                            // with artist "A" and album "B" becomes "Ep (A, B)".
                            if (hasArtist || hasAlbum || hasDate) {
                                String details = title + " (";
                                if (hasArtist) {
                                    details += artist;
                                    if (hasAlbum) {
                                        details += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date m_date = DateParser.parse(date);
                                        if (m_date != null) {
                                            details += ", " + DateUtils.formatDateTime(this, m_date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    details += album;
                                    if (hasDate) {
                                        Date m_date = DateParser.parse(date);
                                        if (m_date != null) {
                                            details += ", " + DateUtils.formatDateTime(this, m_date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date m_date = DateParser.parse(date);
                                    if (m_date != null) {
                                        details += DateUtils.formatDateTime(this, m_date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                title = details + ")";
                            }

                            String space = " ";
                            // The shared text is the title, one space, then the track URI, for
                            // example "Ep (A, B) " followed by the URI.
                            shareTitle = title + space;
                            shareTitle += audioItem.getUri();
                        }
                    } else {
                        // Without a playlist, the activity title is shared instead.
                        shareTitle = activityTitle;
                    }

                    // Create an intent for sharing data with another Activity
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            // The share item is removed from the inflated menu when sharing is off.
            menu.removeItem(R.id.share);
        }
        // Items common to all pages are added after the episode items.
        ActionBarHelper.addMenuItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (backgroundImage != null) {
            // Clears the image and background so the view holds no drawable after destruction.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Update the playlist if it has changed, and then update the track
        // if it has changed.
        if (intent != null) {
            // setIntent makes later getIntent calls, as in onStart, see this intent's extras.
            this.setIntent(intent);
            // Playlist
            Playlist newPlaylist = Podcast13664_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager keeps the current one.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // Track
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra, the shown track stays.
            if (track != -1) {
                this.loadTrack(track);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Same STOP rule as the context menu: sent only while the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.jalrovan.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                result = true;
                break;
            case R.id.download:
                // Start service to queue the download and return as quickly as possible
                if (audioCache != null) {
                    // A download started from the options menu never autoplays.
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    // Unable to access audio cache so use the service
                    Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                result = true;
                break;
            case R.id.goto_current_track:
                // Go to the current track
                if (playlist != null) {
                    // -1 means the playlist has no current track.
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        this.loadTrack(track);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // audioService is non-null here because isPlaylistPlaying checked it. As in
                    // the context menu, the saved offset of the playlist's current item is reset.
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCache.setProgress(currentItem.getUri(), 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        // Reset the position bar
                        seekBar.setProgress(0);
                        // Reset the playback time elapsed
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentUri());
                } else {
                    // Unable to access audio cache so use the service
                    Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                result = true;
                break;
            default:
                // Handle application icon tap
                result = ActionBarHelper.handleOptionsItem(this, item);
                // Falls back to the framework only when the helper did not handle the item.
                if (!result) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }

        return result;
    }
    @Override
    protected void onPause() {

        ActivityLifecycleHelper.onPause(this);

        super.onPause();
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Visibility is recomputed each time the menu is about to show, independent of the state
        // left by updateMenuItems.
        if (gotoTrackItem != null) {
            // Show "Now Playing" when playback is in progress and
            // when the current track is not displayed
            if ((playlist != null) && (audioService != null)) {
                // Visible only when the service holds this playlist, a current track exists, and
                // it is not the one shown.
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylistId());
                int playingTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(
                        (playlistIsPlaying &&
                                (playingTrack != -1) &&
                                (playingTrack != currentTrack)));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Update Download, Cancel Download and Delete menu items
        if (downloadEnabled && (audioCache != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean downloadable = (item != null) && (item.isRemote()) && !(audioCache.isCached(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(
                        // File is streamable and not cached
                        downloadable
                                // File is downloadable
                                && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(
                        // File is streamable and not cached
                        downloadable
                                // File is queued or downloading
                                && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleHelper.onResume(this);
    }
    @Override
    public Object onRetainNonConfigurationInstance() {
        Object state = super.onRetainNonConfigurationInstance();
        return state;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back under the same key in onCreate; -1 when no track was shown.
        outState.putInt("Track", currentTrack);
    }
    @Override
    protected void onStart() {

        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        if (playlist == null) {
            playlist = Podcast13664_PlaylistManager.getCurrentPlaylist();
            // Load the playlist
            playlist = Podcast13664_PlaylistManager.getCurrentPlaylist();
        }
        // A track chosen before onStop is shown again, so labels and menu reflect the cache and
        // service as they are now.
        if (playlist != null) {
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                // Get track from intent
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        this.loadTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a preference changed on the preferences screen applies when the
        // user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The flags stop a second bind while one is pending or held; onStop resets them after
        // unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalrovan.maha.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Same player type as the PLAY intents.
            intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Wire the receiver which will listen to notifications from the Audio Service
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters and nulls it, so registrations never pile up.
            IntentFilter iFilter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
            iFilter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.jalrovan.maha.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast13664_Episode$AudioServiceReceiver(this);
            // Register the broadcast receiver
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        // Wire the receiver that will listen to notifications from the FileDownloader
        if (fileDownloaderReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS");
            iFilter.addAction("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.jalrovan.maha.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast13664_Episode$FileDownloaderReceiver(this);
            // Register the broadcast receiver
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, iFilter);
            }
        }
        // Wire the receiver which will listen to notifications from the AudioCacheService
        if (cacheReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
            iFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
            iFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast13664_Episode$AudioCacheServiceReceiver(this);
            // Register the broadcast receiver
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, iFilter);
            }
        }
        // Does nothing while audioService is null, as it is after onStop until the service is
        // bound again.
        updateSeekBar();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Saved under the same file name that the LOADED broadcast is matched against.
        if (audioCache != null) {
            // Save the audio cache contents
            audioCache.saveCache("Podcast13664_cache.dat");
        } else {
            // Save the cache from here if the cache service is not being accessed directly
            Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.SAVE_CACHE",
                    null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jalrovan.maha.extra.FILENAME", "Podcast13664_cache.dat");
            startService(intent);
        }
        // The service connection restarts the timer when it reloads the track after the next
        // start.
        pauseProgressTimer();

        // Drop the connection to the audio service and clear the service reference
        if (serviceBound || serviceBinding) {
            // References and flags are cleared so no code uses a service after unbinding and
            // onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCache = null;
        }
        // Disconnect the receiver for messages from the service
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Disconnect the receiver for messages from the FileDownloader
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Disconnect the receiver for messages from the AudioCache
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clear references to controls
        statusText = null;
        // Views are looked up again on next use.
        seekBar = null;
        ActivityLifecycleHelper.onStop(this);
    }
}
