/*
 * Shows one playlist episode and lets the user play, pause, stop, rewind, stream, download, cancel
 * and delete it, with an optional share item. onStart loads the playlist and track, binds
 * AudioService and AudioCacheService through the connection objects and registers the three
 * broadcast receivers; onStop saves the cache, unbinds both services, unregisters the receivers
 * and drops cached view references. Receivers, connections and listeners share this activity's
 * package-level fields, mainly audioService, cacheService, playlist, currentTrack, seekBar and
 * downloadProgress, so the helpers guard against null services and views. loadTrack is the hub: it
 * fills the track views and then matches status, progress, menu items and buttons to the player
 * state.
 */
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

public class Podcast13667_Episode extends SherlockActivity {
    // Background image view
    private ImageView backgroundImage;
    // Current theme in list of themes bundled into app
    int themeIndex = -1;
    // Interface to application background audio service
    AudioService audioService;
    // Used to bind to background audio service
    private ServiceConnection audioConnection;
    /**
     * Registered in onStart and unregistered and nulled in onStop; null means no registration is
     * active.
     */
    private Podcast13667_Episode$AudioServiceReceiver audioServiceReceiver;
    // Background audio service bound?
    boolean audioServiceBound;
    // Binding to background audio service?
    boolean audioServiceBinding;
    // Playlist containing track to display
    Playlist playlist;
    // Index of playlist item to display
    int currentTrack = -1;
    /**
     * Both listeners are built once in the constructor; updateButtons swaps them on the button
     * container depending on whether playback is on.
     */
    private Podcast13667_EpisodePlayClickListener playListener;
    private Podcast13667_EpisodePauseClickListener pauseListener;
    /**
     * Never set to true in this class, so onCreateOptionsMenu takes the branch that removes the
     * share item.
     */
    private boolean shareEnabled = false;
    /**
     * These views are looked up with findViewById on first use and kept in their fields.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;
    TextView currentTimeText;
    /**
     * Created in the constructor so the field can be final; the cache receiver posts its delayed
     * status clear to it.
     */
    final Handler handler;
    /**
     * Posted on the seek bar by syncPlayerUI to run one second later while the service is playing.
     */
    Runnable progressUpdater;
    boolean checkStorage;
    SeekBar seekBar;
    /**
     * Shared with both download receivers, which look it up lazily and switch its visibility.
     */
    ProgressBar downloadProgress;
    /**
     * Started and stopped as the player state changes; its callback holds this activity.
     */
    private ProgressTimer ticker;
    private TextView statusText;
    // Menu items
    private MenuItem gotoCurrentItem;
    /**
     * Captured in onCreateOptionsMenu; until then they are null and the visibility helpers skip
     * them.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Static and never changed in this class, so it does not suppress the download entries.
     */
    private static boolean allowDownload = true;
    /**
     * cacheServiceBinding is set in onStart before bindService; onStop unbinds if either flag is
     * set and then clears both.
     */
    boolean cacheServiceBound;
    boolean cacheServiceBinding;
    private ServiceConnection cacheConnection;
    private Podcast13667_Episode$FileDownloaderReceiver downloaderReceiver;
    private Podcast13667_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Null whenever no cache service is attached, including after onStop; several actions then
     * send an intent to AudioCacheService instead of calling it.
     */
    AudioCacheService cacheService;
    /**
     * Replaced by the preference default in each onStart; the Play context item passes it to play.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Shared by all instances; resolves the action bar icon in onCreate.
     */
    private static ThemeResolver themeHelper = new ThemeResolver();
    
    public Podcast13667_Episode() {
        super();
        
        // A Handler made with no arguments attaches to the looper of the thread running the
        // constructor.
        handler = new Handler();
        
        playListener = new Podcast13667_EpisodePlayClickListener(this);
        pauseListener = new Podcast13667_EpisodePauseClickListener(this);
        audioConnection = new Podcast13667_EpisodeAudioServiceConnection(this);
        cacheConnection = new Podcast13667_EpisodeCacheServiceConnection(this);
        // The ticker callback holds this activity; start and stop come from the player state
        // branches.
        ticker = new ProgressTimer(new Podcast13667_EpisodeTickerCallback(this));
        
        // Updates progress bar while actively playing
        progressUpdater = new Podcast13667_EpisodeProgressRunnable(this);
    }
    
    /**
     * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Example: a PAUSED or CANCELLED file returns true, and a DOWNLOADING one returns
     * false.
     */
    private boolean canDownload(String filename) {
        boolean ret;
        ret = false;
        if (cacheService != null) {
            final CacheStatus cacheStatus;

            cacheStatus = cacheService.getStatus(filename);
            ret = cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
                && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
        }
        return ret;
    }
    
    /**
     * True when the service's current URI is anywhere in this playlist, whichever track is
     * displayed.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.containsUri(audioService.getCurrentUri());
    }
    
    /**
     * False without a cache service; decides whether the context menu offers cancel.
     */
    private boolean isQueuedOrDownloading(String filename) {
        boolean ret;
        ret = false;
        if (cacheService != null) {
            final CacheStatus cacheStatus;

            cacheStatus = cacheService.getStatus(filename);
            ret = cacheStatus == CacheStatus.QUEUED
                || cacheStatus == CacheStatus.DOWNLOADING;
        }
        return ret;
    }
    
    /**
     * Stricter than isPlaylistPlaying: the service must be playing the displayed index, not just
     * some item of this playlist.
     */
    boolean isPlayingCurrent() {
        return audioService != null && playlist != null
            && playlist.containsUri(audioService.getCurrentUri())
            && audioService.getTrackIndex() == currentTrack;
    }
    
    // Returns true if filename is the URI of the displayed track
    final boolean isCurrentTrack(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
    }
    
    /**
     * Returns "" until a playlist is loaded and while no item is at currentTrack. Otherwise it
     * reads the item at currentTrack.
     */
    final String getCurrentUri() {
        String ret;
        ret = "";
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            ret = playlist.getItem(currentTrack).getUri();
        }
        return ret;
    }
    
    /**
     * Sets the status line from the status label, except that STOPPED and READY clear it. The view
     * is looked up on first use because onStop nulls the field.
     */
    final void showStatus(CacheStatus cacheStatus) {
        CharSequence text;

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // No status text for stopped or ready items
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                text = "";
            } else { 
                text = cacheStatus.getLabel(this);
            }
            statusText.setText(text);
        }
    }
    
    /**
     * Does nothing while no cache service is bound, so the previous text stays.
     */
    final void updateStatus(String filename) {
        if (cacheService != null) {
            final CacheStatus cacheStatus;

            cacheStatus = cacheService.getStatus(filename);
            showStatus(cacheStatus);
        }
    }
    
    /**
     * Shows free text such as buffering, byte counts or error messages, without going through the
     * status labels.
     */
    final void showStatusText(String status) {
        CharSequence text;

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            text = status;
            statusText.setText(text);
        }
    }
    
    /**
     * Returns null when the layout has no seek bar; after a non-null result callers use the
     * seekBar field directly.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Prefers the cache's own status and uses alt only when that status is NONE or no cache
     * service is bound. Example: a stored DOWNLOADED with alt PLAYING yields DOWNLOADED; a stored
     * NONE yields PLAYING.
     */
    final CacheStatus statusOr(String filename, CacheStatus alt) {
        CacheStatus cacheStatus;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(filename);
        } else {
            cacheStatus = CacheStatus.NONE;
        }
        final CacheStatus returnStatus;
        if (cacheStatus == CacheStatus.NONE) {
            returnStatus = alt;
        } else {
            returnStatus = cacheStatus;
        }
        return returnStatus;
    }
    
    /**
     * Restores the stored position; a stored value of 0 or less leaves the seek bar and time as
     * they were.
     */
    final void updateProgress(String filename) {
        int progress;

        if (cacheService != null) {
            progress = cacheService.getProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }
    
    /**
     * Pauses only when the service is on the displayed track, the same test as isPlayingCurrent;
     * PAUSED is stored in the cache before the PAUSE intent goes to AudioService.
     */
    final void pausePlayback() {
        boolean isPlaying;

        // Pause audio if service running and playing this item
        isPlaying = audioService != null && playlist != null
            && playlist.containsUri(audioService.getCurrentUri())
            && audioService.getTrackIndex() == currentTrack;
        if (isPlaying) {
            final Intent intent;

            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            intent = new Intent("com.jalrovan.maha.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Shows go-to-current only when the service plays some item of this playlist and the
     * playlist's current index differs from the displayed one; the menu is invalidated only when
     * the visibility changes.
     */
    final void updateMenuVisibility() {
        if (gotoCurrentItem != null) {
            final boolean isVisible;
            final boolean shouldShow;

            isVisible = gotoCurrentItem.isVisible();
            shouldShow = audioService != null
                && currentTrack != -1
                && isPlaylistPlaying()
                && !(playlist != null && playlist.getCurrentIndex() == currentTrack);
            if (isVisible != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache status, changing only items
     * whose visibility differs. Without a cache service or a playlist all three hide.
     */
    final void refreshMenuItems() {
        boolean refresh;
        boolean isVisible;
        boolean shouldShow;
        final String filename;

        refresh = false;
        if (cacheService != null && playlist != null) {
            AudioItem audioItem;

            filename = getCurrentUri();
            audioItem = playlist.getItem(currentTrack);
            // The download entries apply only to remote items that are not yet cached. Local,
            // bundled or cached items hide them, and Delete shows while the file is cached.
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(filename)) {
                if (downloadItem != null) {
                    isVisible = downloadItem.isVisible();
                    shouldShow = canDownload(filename);
                    if (isVisible != shouldShow) {
                        downloadItem.setVisible(shouldShow);
                        refresh = true;
                    }
                }

                if (cancelDownloadItem != null) {
                    isVisible = cancelDownloadItem.isVisible();
                    // Only the DOWNLOADING status shows the cancel entry here.
                    shouldShow = cacheService != null
                        && cacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
                    if (isVisible != shouldShow) {
                        cancelDownloadItem.setVisible(shouldShow);
                        refresh = true;
                    }
                }

                if (deleteItem != null) {
                    isVisible = deleteItem.isVisible();
                    // Inside this branch the file is not cached, so this evaluates to false and
                    // hides a visible delete entry.
                    shouldShow = cacheService.isCached(getCurrentUri());
                    if (isVisible != shouldShow) {
                        deleteItem.setVisible(shouldShow);
                        refresh = true;
                    }
                }
            } else {
                if (downloadItem != null && downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refresh = true;
                }
                if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refresh = true;
                }
                // For local, bundled or cached items the delete entry follows the cached state
                // alone.
                if (deleteItem != null && deleteItem.isVisible() != cacheService.isCached(filename)) {
                    deleteItem.setVisible(cacheService.isCached(filename));
                    refresh = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        // One invalidation covers every change made above, and onPrepareOptionsMenu then runs
        // again.
        if (refresh) {
            invalidateOptionsMenu();
        }
    }

    private void setTotalTime(String duration) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(duration);
        }
    }

    final void setCurrentTime(String progress) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(progress);
        }
    }

    /**
     * Zeroes the progress and shows 0:00 but leaves the seek bar's max as it was.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Copies duration, position and play state from AudioService into the seek bar, the time
     * labels and the buttons. When the service is not prepared on this track, the cache's stored
     * progress is shown instead. Without a seek bar or a bound service nothing changes.
     */
    final void syncPlayerUI() {
        final boolean isTrackPrepared;

        // Update position and total time
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up again just above on every call; the sync needs both it and a bound
        // service.
        if (seekBar != null && audioService != null) {
            // The service must hold this playlist and sit on the displayed index; otherwise its
            // position belongs to another track.
            isTrackPrepared = playlist != null && playlist.containsUri(audioService.getCurrentUri())
                && audioService.getTrackIndex() == currentTrack;
            if (audioService.isPrepared() && isTrackPrepared) {
                final int position;
                final int duration;

                // The max is the service duration, the same unit the service position and seek bar
                // progress use.
                seekBar.setMax(audioService.getDuration());
                position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Schedules progressUpdater to run once, 1000 ms later, on the seek bar's
                    // message queue.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final AudioItem audioItem;

                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrack);
                } else {
                    audioItem = null;
                }
                if (cacheService != null && audioItem != null) {
                    int progress;

                    // Stored progress lets a track that is paused or not yet started show where it
                    // will resume.
                    progress = cacheService.getProgress(audioItem.getUri());
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {    
                    seekBar.setProgress(0);
                }
            }
            // A new SeekListener replaces the previous one on each sync.
            seekBar.setOnSeekBarChangeListener(new SeekListener(this));
            // The pause button shows only when the service is playing and is on the displayed
            // track.
            updateButtons(audioService.isPlaying() && isTrackPrepared);
        }
    }

    /**
     * Shows exactly one of play and pause and points the container's clicks at the matching
     * listener: playing shows pause and uses the pause listener; otherwise play.
     */
    void updateButtons(boolean isPlaying) {
        // Set play/pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            final View.OnClickListener listener;

            if (isPlaying) {
                listener = pauseListener;
            } else {
                listener = playListener;
            }
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    final void stopTicker() {
        if (ticker != null) {
            ticker.stop();
        }
    }

    /**
     * Does nothing while currentTimeText is null; setCurrentTime fills that field.
     */
    final void startTicker() {
        if (ticker != null && currentTimeText != null) {
            ticker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Loads track and updates UI
    void loadTrack(int track) {
        String title;
        String description;
        String pubdate;
        
        // With no playlist, or no item at the index, nothing changes, currentTrack included.
        if (playlist == null) {
            return;
        }
        
        final AudioItem item;
        item = playlist.getItem(track);
        if (item == null) {
            return;
        }
        
        // Set item index
        currentTrack = track;
        
        // Set item title
        title = item.getTitle();
        description = item.getDescription();
        
        // Set item publication date
        if (item.getDate() != null && item.getDate().length() > 0) {
            final Date parsedDate;
            
            // An unparseable date is shown in its raw form; a parsed one as an abbreviated span
            // relative to now in minute steps, such as 3 days ago.
            parsedDate = DateParser.parse(item.getDate());
            if (parsedDate != null) {
                final Date now;
                final CharSequence relative;
                
                now = new Date();
                relative = DateUtils.getRelativeTimeSpanString(
                    parsedDate.getTime(),
                    now.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                );
                pubdate = relative.toString();
            } else {
                pubdate = item.getDate();
            }
        } else {
            pubdate = "";
        }
    
        // Show title header
        {
            final TextView textView;
            
            textView = (TextView)findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }
        }
        
        // Show current track and total tracks
        {
            final TextView textView;
            
            textView = (TextView) findViewById(R.id.track_text);
            // Show current track and total tracks
            if (currentTrack != -1 && playlist != null) {
                final String trackText;
                
                // Shown one-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
                // format.
                trackText = getString(
                    R.string.x_of_y, 
                    currentTrack + 1, 
                    playlist.size()
                );
                if (textView != null) {
                    textView.setText(trackText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            // No current track set
            else if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        
        // Show publish date
        {
            final TextView textView;
            
            textView = (TextView) findViewById(R.id.date_text);
            if (pubdate != null && pubdate.length() > 0) {
                if (textView != null) {
                    textView.setText(pubdate);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            // No publish date
            else if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        
        // Show description
        {
            final TextView textView;
            
            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null) {
                // A null description shows the no_description string; an empty one is set as it
                // is.
                if (description != null) {
                    textView.setText(description);
                } else {
                    // Show no description message
                    textView.setText(getString(R.string.no_description));
                }
            }
        }
        
        // Show/hide artist heading and text
        {
            final TextView artistHeadingTextView;
            final View artistHeadingBar;
            final TextView artistTextView;
            final String artist;
            
            // A null artist counts as empty, which hides the heading, bar and text together.
            artist = (item.getArtist() != null) ? item.getArtist() : "";
            artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
            artistHeadingBar = findViewById(R.id.artist_line);
            artistTextView = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                // Show artist heading
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }
                // Show artist heading bar
                if (artistHeadingBar != null) {
                    artistHeadingBar.setVisibility(View.VISIBLE);
                }
                // Show artist text
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // Hide artist heading
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                // Hide artist heading bar
                if (artistHeadingBar != null) {
                    artistHeadingBar.setVisibility(View.GONE);
                }
                // Hide artist text
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
        }
        
        // Set status text
        updateStatus(item.getUri());
        
        // Set progress
        updateProgress(item.getUri());
        
        // Update total time on seekbar, if known
        if (item.getDuration() > 0) {
            // The item duration is multiplied by 1000 for the seek bar max; syncPlayerUI later
            // replaces that max with the service duration.
            setTotalTime(TimeFormatter.formatDuration(item.getDuration()));
            if (getSeekBar() != null) {
                seekBar.setMax(item.getDuration() * 1000);
            }
        }
        // Runs after currentTrack has changed, so go-to-current and the download entries reflect
        // the new track.
        updateMenuVisibility();
        refreshMenuItems();
        
        // With a bound service the player state is mirrored by the same branches the STATE_CHANGED
        // handler in AudioServiceReceiver uses.
        if (audioService != null) {
            updateButtons(audioService.isPlaying());
            
            // Sync controls with player state
            final PlayerState playerState = audioService.getPlayerState();
            if (playerState == PlayerState.Playing) {
                syncPlayerUI();
                startTicker();
                showStatus(
                    statusOr(
                        getCurrentUri(), 
                        CacheStatus.PLAYING
                    )
                );
            }
            else if (playerState == PlayerState.Paused) {
                stopTicker();
                showStatus(CacheStatus.PAUSED);
            }
            else if (playerState == PlayerState.Stopped) {
                resetProgress();
                startTicker();
                showStatus(
                    statusOr(
                        getCurrentUri(), 
                        CacheStatus.STOPPED
                    )
                );
            }
            // Show buffering status for uncached remote tracks
            else if (playerState == PlayerState.Preparing) {
                startTicker();
                if (playlist != null) {
                    final AudioItem audioItem;
                    
                    audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(audioItem.getUri())) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        
        {
            final String label;

            label = "Podcast (" + ActionBarHelper.getAppName(this, themeIndex) + ")";
        }
    }
    
    // Plays current track or resumes playback
    void play(final PlayMode playMode) {
        AudioItem audioItem;

        // Nothing happens unless the displayed index is valid. The service gets this playlist,
        // player type 2 and auto-resume before any PLAY intent is sent.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // Configure player
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(2);
                audioService.setAutoResume(true);
            }

            // Activate and play current audio item
            audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                // Bundled track
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent;

                    // Local and asset items play directly from the seek bar position, which is
                    // also stored as the item's progress.
                    intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                    final int seekPos;
                    seekPos = getSeekPosition();
                    intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekPos);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.getUri(), seekPos);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                // Remote download episode
                else if (!audioItem.isStreamOnly() && audioItem.isRemote()) {
                    if (cacheService != null) {
                        // Check for cached item
                        if (cacheService.isCached(audioItem.getUri())) {
                            // A cached file plays from the cache; the label reads STREAMING only
                            // if the service is already streaming this same track.
                            Intent intent;

                            // Play local file
                            intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                            final int seekPos;
                            seekPos = getSeekPosition();
                            intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(audioItem.getUri(), seekPos);
                            // Check for actively playing local file
                            if (audioService != null
                                && isCurrentTrack(audioService.getCurrentItem().getUri())
                                && audioService.isStreaming()
                            ) {
                                showStatus(CacheStatus.STREAMING);
                            } else {
                                showStatus(CacheStatus.PLAYING);
                            }
                            startAudioService(intent);
                        }
                        // Not cached, play stream?
                        else if (playMode == PlayMode.STREAM) {
                            // Uncached in stream mode: the remote item plays directly, labeled
                            // PLAYING only if the service already plays this track from the cache.
                            Intent intent;

                            // Stream episode
                            intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
                            final int seekPos;
                            seekPos = getSeekPosition();
                            intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(audioItem.getUri(), seekPos);
                            // Check for actively playing streaming item
                            if (audioService != null
                                && isCurrentTrack(audioService.getCurrentItem().getUri())
                                && audioService.isPlayingFromCache()
                            ) {
                                showStatus(CacheStatus.PLAYING);
                            } else {
                                showStatus(CacheStatus.STREAMING);
                            }
                            startAudioService(intent);
                        }
                        // Download
                        else if (canDownload(audioItem.getUri())) {
                            // In any other play mode an uncached item is downloaded instead, if
                            // canDownload allows it; otherwise nothing happens.
                            final String filename;

                            filename = audioItem.getUri();
                            if (filename != null && filename.length() > 0) {
                                if (NetworkUtils.isStorageAvailable()) {
                                    cacheService.setProgress(audioItem.getUri(), getSeekPosition());
                                    // false means the download could not be started; the arguments
                                    // are the same as the Download and play context item's.
                                    if (!cacheService.download(filename, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items that can be downloaded need the cache service; without it
                        // only a toast appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    
    /**
     * Falls back to 0, the start, when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }
    
    /**
     * Starting the service before binding keeps it running after onStop unbinds, as with any
     * started Android service. If it is already bound, the UI resyncs at once.
     */
    void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            // The binding flag stops onStart from binding a second time while this bind is
            // pending.
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerUI();
        }
    }
    
    // Add menu item to context menu only if it hasn't been added yet
    private static void addMenuItem(
        ContextMenu menu, 
        int optionID, 
        int stringID
    ) {
        // Skips ids already present, so an id is never added twice.
        if (menu.findItem(optionID) == null) {
            menu.add(0, optionID, 0, stringID);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        TextView textView;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast13667);
        
        // Set secondary text color
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            try {
                // An IllegalArgumentException from the parser leaves the layout's default color.
                textView.setTextColor(ColorParser.parse("#bebebe"));
            } catch (IllegalArgumentException ex) {
            }
        }

        // Setup play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        // Play, pause and the button container all open the same context menu.
        if (playButton != null) {
            // Watch for button clicks
            playButton.setOnClickListener(playListener);
            // Context menu
            registerForContextMenu(playButton);
        }

        // Setup pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Watch for button clicks
            pauseButton.setOnClickListener(pauseListener);
            // Context menu
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // Context menu
            registerForContextMenu(buttonsView);
        }

        // themeIndex starts at -1, so it is resolved once per instance; a negative result falls
        // back to app_name for the title.
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getTitleIndex(this, "com.jalrovan.maha.Podcast13667");
        }

        // Configure action bar
        {
            final ActionBar actionBar;

            // Get support action bar
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Set bar style and home icon
                ActionBarHelper.setupActionBar(
                    actionBar,
                    true,
                    themeHelper.resolve(this, "button_grid")
                );

                // Set bar title
                if (themeIndex >= 0) {
                    ActionBarHelper.setTitle(
                        actionBar,
                        ActionBarHelper.getAppName(this, themeIndex)
                    );
                } else {
                    ActionBarHelper.setTitle(
                        actionBar,
                        getString(R.string.app_name)
                    );
                }
            }
        }

        // Update background image, if available
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // Load bundled image as-is
            ImageLoader.loadImage(
                backgroundImage,
                getResources(),
                R.drawable.podcast13667_background_image
            );
        }
        {
            final View frame;

            // Set translucent grey frosting color
            frame = findViewById(R.id.background_frosting);
            if (frame != null) {
                frame.setBackgroundColor(0x7f333333);
            }
        }

        // On a new instance playlist is still null here, so the restored index is only kept for
        // onStart to load.
        if (savedInstanceState != null) {
            // Retrieve track index
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                // Load current track
                loadTrack(currentTrack);
            }
        }

        // Only a first launch with no restored index reads TRACK_INDEX from the launching intent
        // and fetches the shared current playlist.
        if (playlist == null && currentTrack == -1) {
            // Load specified track
            final Intent intent;

            intent = getIntent();
            if (intent != null) {
                final int track;

                track = intent.getIntExtra("TRACK_INDEX", -1);
                // Load current playlist
                playlist = Podcast13667_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
        ActivityLifecycleHelper.onCreate(this);
        // Set media volume as default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Items are offered only with a bound cache service and a loaded playlist; ids 11 to
            // 19 are handled in onContextItemSelected.
            if (cacheService != null && playlist != null) {
                AudioItem audioItem;

                audioItem = playlist.getItem(currentTrack);
                // Remote file not in cache
                if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
                    if (allowDownload && canDownload(getCurrentUri())) {
                        // Download and play
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        // Download
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        // Cancel download
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream
                    {
                        final String filename;

                        filename = getCurrentUri();
                        if (cacheService != null) {
                            CacheStatus cacheStatus;
                            boolean canStream = true;
                            cacheStatus = cacheService.getStatus(filename);
                            // Stream hides while the file is streaming, downloading, downloaded,
                            // playing or paused.
                            if (cacheStatus == CacheStatus.STREAMING
                                || cacheStatus == CacheStatus.DOWNLOADING
                                || cacheStatus == CacheStatus.DOWNLOADED
                                || cacheStatus == CacheStatus.PLAYING
                                || cacheStatus == CacheStatus.PAUSED
                            ) {
                                canStream = false;
                            }
                            if (canStream) {
                                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                            }
                        }
                    }

                    // Pause
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Local or cached file
                else if (audioService != null) {
                    // Play
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        // Play shows unless this exact track is already playing.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Local or cached file, audio service not bound
                else {
                    // Play
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Rewind needs the stored seekBar reference with progress above 0.
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete
                if (cacheService.isCached(getCurrentUri())) {
                    // Delete is offered for any cached file, whichever branch ran above.
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    // Return dialogs managed with showDialog()
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog id 0 comes from DialogFactory; other ids go to the default handling.
            case 0:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuInflater inflater;

        inflater = getSupportMenuInflater();
        // The four items are kept after inflation so refreshMenuItems and updateMenuVisibility can
        // change them later without a lookup.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache menu items
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set up ShareActionProvider's default share intent
        if (shareEnabled) {
            final MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider provider;

                provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    final String historyFile;
                    final String docTitle;
                    String title;

                    // Set history filename
                    historyFile = "share_history.xml";
                    provider.setShareHistoryFileName(historyFile);

                    title = "";
                    // Fallback title
                    docTitle = getTitle().toString();

                    if (playlist != null) {
                        final AudioItem audioItem;

                        // Get current audio item
                        audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            String shareTitle;
                            final String artist;
                            final String album;
                            final String pubDate;
                            final boolean hasArtist;
                            final boolean hasAlbum;
                            final boolean hasPubDate;

                            // Use current track title
                            shareTitle = audioItem.getTitle();
                            artist = audioItem.getArtist();
                            album = audioItem.getAlbum();
                            pubDate = audioItem.getDate();
                            hasArtist = artist != null && artist.length() > 0;
                            hasAlbum = album != null && album.length() > 0;
                            hasPubDate = pubDate != null && pubDate.length() > 0;
                            // The title gains a suffix in parentheses made of the parts present,
                            // comma separated; a date is added only if it parses. Example: title T
                            // with artist A and album B gives T (A, B).
                            if (hasArtist || hasAlbum || hasPubDate) {
                                String fullTitle;

                                fullTitle = shareTitle + " (";
                                if (hasArtist) {
                                    fullTitle = fullTitle + artist;
                                    if (hasAlbum) {
                                        fullTitle = fullTitle + ", " + album;
                                    }
                                    if (hasPubDate) {
                                        final Date parsedDate;

                                        parsedDate = DateParser.parse(pubDate);
                                        if (parsedDate != null) {
                                            fullTitle = fullTitle + ", " + DateUtils.formatDateTime(
                                                this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                            );
                                        }
                                    }
                                } else if (hasAlbum) {
                                    fullTitle = fullTitle + album;
                                    if (hasPubDate) {
                                        final Date parsedDate;

                                        parsedDate = DateParser.parse(pubDate);
                                        if (parsedDate != null) {
                                            fullTitle = fullTitle + ", " + DateUtils.formatDateTime(
                                                this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                            );
                                        }
                                    }
                                } else if (hasPubDate) {
                                    final Date parsedDate;

                                    parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        fullTitle = fullTitle + DateUtils.formatDateTime(
                                            this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                        );
                                    }
                                }
                                shareTitle = fullTitle + ")";
                            }

                            // Append current URI
                            title = shareTitle + " " + audioItem.getUri();
                        }
                    } else {
                        // Playlist not loaded
                        title = docTitle;
                    }
    
                    // Attach the share intent to this ShareActionProvider
                    {
                        final Intent shareIntent;
                        final String text;
    
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // The share text wraps the title in the listening_to string; with no
                        // playlist the activity title is used, and with no item at currentTrack
                        // the title stays empty.
                        text = getString(R.string.listening_to, title);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        provider.setShareIntent(shareIntent);
                    }
                }
            }
        } else {
            // Remove menu option
            menu.removeItem(R.id.share);
        }

        // Apply theme-based styling to menu items
        ActionBarHelper.addMenuItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    // Relay back press to helper
    @Override
    public void onBackPressed() {
        // The helper is told first; finish then closes the activity without the superclass
        // handling.
        ActivityLifecycleHelper.onBackPressed(this);
        // Close activity
        finish();
    }

    // Menu item selected
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;

        handled = true;
        // Ids match those added in onCreateContextMenu; other ids go to the superclass.
        switch (item.getItemId()) {
            case 15:
                // Play
                play(playMode);
                break;
            case 11:
                // Download, then play
                if (cacheService != null) {
                    // With a bound cache service the call is direct; otherwise an explicit
                    // DOWNLOAD intent carrying AUTOPLAY true goes to AudioCacheService.
                    cacheService.download(getCurrentUri(), false, true);
                } else {
                    Intent intent;

                    intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case 12:
                // Download
                if (cacheService != null) {
                    // Same as id 11 but with autoplay off.
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent;

                    intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 14:
                // Stream
                play(PlayMode.STREAM);
                break;
            case 13:
                // Cancel actively queued or downloading episode
                if (cacheService != null) {
                    // Without a cache service the cancel is dropped; no intent is sent.
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case 16:
                // Pause
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                break;
            case 18:
                // Rewind
                if (isPlaylistPlaying()) {
                    // Rewind seeks the service to 0 and clears the stored progress of the
                    // playlist's current item, which may differ from the displayed one; the seek
                    // bar resets only when the service is on the displayed track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem;

                        currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (cacheService != null) {
                    // Deletion goes through the bound service, or by DELETE intent when none is
                    // bound.
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent;

                    intent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if (isPlaylistPlaying()) {
                    Intent intent;

                    // Stop is sent whenever the service plays any item of this playlist.
                    intent = new Intent("com.jalrovan.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            final Playlist newPlaylist;

            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // intent.
            setIntent(intent);
            newPlaylist = Podcast13667_PlaylistManager.getCurrentPlaylist();
            // A null shared playlist keeps the one already loaded.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            final int track;
            track = intent.getIntExtra("TRACK_INDEX", -1);
            // Without TRACK_INDEX the displayed track stays.
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    // Handles option menu taps
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = true;
        // The action bar entries repeat the context menu actions for download, cancel, rewind,
        // delete and stop.
        switch (item.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent;

                    intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int index;

                    // -1 means the playlist has no current item.
                    index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                {
                    Intent intent;

                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem;

                        currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrent()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent;

                    intent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent;

                    intent = new Intent("com.jalrovan.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            default:
                // Let the action bar helper handle remaining items
                if (!ActionBarHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {
                    handled = false;
                }
                break;
        }
        return handled;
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
    // Updates menu before showing
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        // Handle go-to item
        if (gotoCurrentItem != null) {
            // Go-to-current shows when the service plays from this playlist and the playlist's
            // current index is set and differs from the displayed one.
            if (playlist != null && audioService != null) {
                final boolean shouldShow;
                final boolean isViewingPlaylist;
                final int currentIndex;

                isViewingPlaylist = playlist.containsUri(audioService.getCurrentUri());
                currentIndex = playlist.getCurrentIndex();
                shouldShow = isViewingPlaylist
                    && currentIndex != -1
                    && currentIndex != currentTrack;
                gotoCurrentItem.setVisible(shouldShow);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Handle download item
        if (allowDownload && cacheService != null && playlist != null) {
            // Visibility is set outright here, and cancel shows for QUEUED as well as DOWNLOADING.
            final String filename;
            final AudioItem audioItem;

            filename = getCurrentUri();
            audioItem = playlist.getItem(currentTrack);
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(filename)) {
                if (downloadItem != null) {
                    downloadItem.setVisible(canDownload(filename));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isQueuedOrDownloading(filename));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheService.isCached(filename));
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    // Called after onStart() when the activity is being re-initialized from a previously
    // saved state, given as savedInstanceState.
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
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    // Called to retrieve per-instance state from an activity before being killed so that
    // the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle).
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Only the track index is saved; onCreate reads it back under the same key.
        savedInstanceState.putInt("Track", currentTrack);
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        
        // Load track from playlist, if stored
        if (playlist == null) {
            playlist = Podcast13667_PlaylistManager.getCurrentPlaylist();
            
            playlist = Podcast13667_PlaylistManager.getCurrentPlaylist();
        }
        // A stored currentTrack takes priority over the caller's TRACK_INDEX, so coming back to
        // the screen keeps the last track viewed.
        if (playlist != null) {
            if (currentTrack != -1) {
                // Load currently selected track
                loadTrack(currentTrack);
            } else {
                // Get track to display from caller
                final Intent callerIntent = getIntent();
                if (callerIntent != null) {
                    final int index = callerIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        // Load selected track
                        loadTrack(index);
                    }
                }
            }
        }

        // Load play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio playback service
        if (!audioServiceBound && !audioServiceBinding) {
            final Intent intent;

            // The binding flags keep repeated onStart calls from binding twice while a connection
            // is pending.
            audioServiceBinding = true;
            intent = new Intent("com.jalrovan.maha.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the type AudioServiceReceiver accepts state changes for.
            intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to audio cache service
        if (!cacheServiceBound && !cacheServiceBinding) {
            final Intent intent;

            cacheServiceBinding = true;
            intent = new Intent("com.jalrovan.maha.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service state changes and playback progress changes
        if (audioServiceReceiver == null) {
            final IntentFilter filter;
            
            // Each receiver is created and registered only when its field is null, that is, on
            // first start or after onStop has nulled it.
            filter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrovan.maha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast13667_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listen for file download progress from the file downloader
        if (downloaderReceiver == null) {
            final IntentFilter filter;

            filter = new IntentFilter("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new Podcast13667_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        // Listen for audio cache changes
        if (cacheReceiver == null) {
            final IntentFilter filter;

            filter = new IntentFilter("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
            filter.addAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
            filter.addAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
            filter.addAction("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast13667_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Synchronize UI with playback state
        syncPlayerUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved to the file name that the LOADED branch of the cache receiver
        // matches; without a bound service the save is requested by intent.
        if (cacheService != null) {
            cacheService.saveCache("Podcast13667_cache.dat");
        } else {
            Intent intent;

            intent = new Intent("com.jalrovan.maha.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jalrovan.maha.extra.FILENAME", "Podcast13667_cache.dat");
            startService(intent);
        }
        // The service connection restarts the ticker when it reloads the track after the next
        // start.
        stopTicker();
        // Unbind services
        if (audioServiceBound || audioServiceBinding) {
            // Unbinding also covers a bind that is still pending, and the fields are reset so the
            // next onStart binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropped view references are fetched again by the lookups on first use.
        statusText = null;
        seekBar = null;
        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        // Releases the background image's drawables before dropping the view reference.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
}
