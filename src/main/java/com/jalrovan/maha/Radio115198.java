/*
 * Runs a list screen of radio tracks with play, pause and stop controls, a now-playing title and a
 * time line. onStart binds AudioService and AudioCacheService and registers three receivers that
 * call back into the package-private fields and static helpers here; onStop saves, unbinds and
 * unregisters them again. The playlist is either built at once from four resource arrays or, when
 * expandable, loaded and expanded by the Radio115198_PlaylistManager service, whose results come
 * back through its static current playlist and a broadcast. Commands reach the audio service as
 * intents passed to startService, while the bound reference serves direct reads and settings.
 */
package com.jalrovan.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio115198 extends SherlockListActivity
    implements View.OnClickListener {

    private static boolean debugEnabled = true;

    /**
     * Shared by all instances; onCreate uses it to resolve the button_grid name for the action bar
     * setup.
     */
    private static ThemeResolver themeResolver = new ThemeResolver();

    /**
     * Registered in onStart only while null, then unregistered and cleared in onStop, so a second
     * onStart cannot register it twice.
     */
    private Radio115198$PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled with interruption and cleared in onStop when set.
     */
    private CacheSyncTask loadTask;

    /**
     * Inflated by onCreateDialog for dialog 2, then read by onPrepareDialog to fill it and by
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: saved only while that dialog shows, restored in
     * onCreate with 0 as default, and reset to 0 by fillTrackInfoFields.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; a null or empty one hides its heading, line and text. All six go
     * into the saved state and come back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The track info context entry sets it before showing
     * dialog 3, and onPrepareDialog starts the fetch for it; saved under GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled with interruption in onDestroy.
     */
    AsyncLoadTask infoTask;

    /**
     * Whether the tracks come through the playlist manager; it decides whether onStop saves and
     * whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is bound, updateListView may start track 0 and then clears it;
     * finishInitialSync also clears it.
     */
    boolean pendingSync;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * List scroll state from the saved bundle, applied once in onResume and then dropped.
     */
    private Parcelable listState;

    /**
     * The refresh item of the current options menu, or null when the menu has none.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the refresh item existed; onCreateOptionsMenu shows it, and
     * showRefreshProgress clears it once the spinner is on the item.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * kept across restarts in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track info dialog is up; restored in onCreate, where it makes the playlist load
     * pass a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Added to adapter positions to get playlist indices in the click, context menu and selection
     * handlers.
     */
    private int listOffset;

    /**
     * The list's playlist; null until onCreate builds it or the playlist receiver delivers one.
     */
    Playlist playlist;

    AdapterListener infoFetcher;

    /**
     * Looked up on demand by resetProgress and cleared in onStop; the service receiver skips it
     * when null.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; startProgressTimer does nothing while it is null.
     */
    TextView timeCurrentView;
    /**
     * Cleared in onStop and by playTrack, which makes updatePlaybackUi take the title from the
     * service again.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last text given to setTrackTitle, kept even when the view is missing; saved as
     * StatusText and compared with the no_track string by the service receiver.
     */
    String statusText;

    /**
     * Bound player service reference; null until assigned and again after onDestroy.
     */
    AudioService audioService;

    private Radio115198$AudioServiceReceiver audioServiceReceiver;

    /**
     * onStart binds the cache service only while this is false; onStop sets it false after
     * unbinding.
     */
    boolean cacheServiceBound;

    /**
     * Bound cache service or null; when null, downloads and deletions start the service with an
     * intent and cancellations do nothing.
     */
    AudioCacheService audioCacheService;

    private Radio115198$SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getThemeId, and later
     * calls pass it to the action bar helpers.
     */
    int themeIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Created once by showToast and reused, so each message replaces the text of the same toast
     * instead of queuing new ones.
     */
    private Toast toast = null;

    /**
     * serviceBound and bindPending together guard the player binding: onStart binds only when both
     * are false, and onStop unbinds when either is true and clears both.
     */
    boolean serviceBound = false;

    private boolean bindPending = false;

    /**
     * The ringtone, notification and alarm flags gate their entries both when the context menu is
     * built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Gates the share context entry and its handler.
     */
    private boolean shareEnabled = true;

    /**
     * Decides whether the options menu keeps the share action with its provider or removes it.
     */
    private boolean shareVisible = false;

    boolean timeHidden = false;

    /**
     * Created with the activity, so posted tasks run on the thread that built it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    /**
     * The same connection instances are later passed to unbindService in onStop.
     */
    private ServiceConnection playerConnection = new Radio115198PlaybackConnection(this);
    private ServiceConnection cacheConnection = new Radio115198CacheConnection(this);

    /**
     * Runs Radio115198BlinkTask; started for a paused player by the receivers and stopped through
     * stopProgressTimer.
     */
    ProgressTimer progressTimer = new ProgressTimer(new Radio115198BlinkTask(this));

    /**
     * Posted by updatePlaybackUi to run 1000 ms later while the service is playing.
     */
    Runnable timeUpdater = new Radio115198ProgressTask(this);

    /**
     * Turns a position into display text through TimeFormatter, for the receivers.
     */
    static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Fixed answers for this screen: no seek bar, a current-time line, now-playing text and no
     * cache status.
     */
    static boolean showsSeekBar() {
        return false;
    }

    static boolean showsCurrentTime() {
        return true;
    }

    static boolean showsNowPlayingText() {
        return true;
    }

    static boolean showsCacheStatus() {
        return false;
    }

    /**
     * The playlist receiver gives this mode to each playlist it loads or expands.
     */
    static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * True only with the cache service bound, a non-empty URI and a file at the service's path for
     * it; a null service or an empty URI gives false before any file check.
     */
    static boolean isCached(Radio115198 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Needs both the timer and the time view; with either missing it does nothing and the view
     * keeps its visibility.
     */
    static void startProgressTimer(Radio115198 activity) {
        if (activity.progressTimer != null && activity.timeCurrentView != null) {
            activity.progressTimer.start();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop clears it; without one in the layout only the
     * time text goes back to 0:00.
     */
    static void resetProgress(Radio115198 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Stops the blinking and leaves the time view visible.
     */
    static void stopProgressTimer(Radio115198 activity) {
        if (activity.progressTimer != null) {
            activity.progressTimer.stop();
        }
        if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The helper classes reach the screen's state through these.
     */
    static void clearTrackInfoTask(Radio115198 activity) {
        activity.infoTask = null;
    }

    static void resetTrackInfoState(Radio115198 activity) {
        activity.pendingTrack = null;
    }

    /**
     * New track info starts at the top of the dialog.
     */
    static void fillTrackInfoFields(Radio115198 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * After this, downloads and deletions go through intents and cancellations are skipped.
     */
    static void clearCacheConnection(Radio115198 activity) {
        activity.audioCacheService = null;
    }

    /**
     * Rebinds the playlist to the list; with pendingSync set and the service bound, updateListView
     * may also start track 0.
     */
    static void performInitialSync(Radio115198 activity) {
        activity.updateListView(activity.getListView());
    }

    static void finishInitialSync(Radio115198 activity) {
        activity.pendingSync = false;
    }

    /**
     * Static route to the instance setter for the helper classes.
     */
    static void setCurrentTime(Radio115198 activity, String time) {
        activity.setCurrentTime(time);
    }

    /**
     * The screen's own name, the tag its playlists are built with.
     */
    static String getPlaylistKey() {
        return Radio115198.class.getName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds item text as the title, then artist, album and year in brackets joined by commas,
     * then the URI for a remote item, and wraps it in the listening_to string. Example: title
     * Jazz, artist Ann, no album, year 1999 and remote URI u give Jazz (Ann, 1999) u. With no
     * title the text is the URI alone, or empty without one; a null item also gives empty text
     * before wrapping.
     */
    private String describeItem(AudioItem playableItem) {
        String itemDescription = "";
        if (playableItem != null)
        {
            itemDescription = playableItem.getTitle();
            if (itemDescription != null && itemDescription.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = playableItem.getArtist();
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = playableItem.getAlbum();
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = playableItem.getDate();
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The bracket opens only when at least one of the three parts exists, so a bare
                // title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                // The URI is added only for remote items and only on this titled path.
                if (playableItem.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += playableItem.getUri();
                }
            } else {
                String uri = playableItem.getUri();
                if (uri != null && uri.length() > 0) {
                    itemDescription = playableItem.getUri();
                } else {
                    itemDescription = "";
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play starts the service
     * at the playlist's current index, or 0 without a playlist. Previous and next go to the
     * service only when it plays this playlist; otherwise they move the local cursor and redraw
     * the list, or show a toast without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and player type 3 before the play intent, so
                    // the index in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(3);
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist being true guarantees a non-null service for the intent.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter audioListAdapter = (BaseAdapter)getListAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter audioListAdapter = (BaseAdapter)getListAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlaylistMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so one tap turns it off.
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode newRepeatMode;
                // Without a playlist the mode counts as OFF, so the first tap asks for ONE_TRACK;
                // the cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
                RepeatMode currentRepeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF: {
                        newRepeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        newRepeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        newRepeatMode = RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the list position set by onCreateContextMenu, and the group id picks the
     * action; the playlist index is listOffset plus that position. An id of -1 and unknown groups
     * go to the superclass, and each listed group returns true even when its guard lets nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        AudioItem audioItem;
        if (itemId != -1) {
            int position = listOffset + itemId;

            switch (item.getGroupId()) {
                // Groups 1 to 3 check their flag again before asking setAsRingtone for the
                // matching RingtoneManager type.
                case 1: {
                    if (ringtoneEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        // Share sends the describeItem text as plain text, with the app name when
                        // that text is empty; without a playlist or an item only a toast appears.
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String article = describeItem(audioItem);
                                if (article.length() == 0) {
                                    article = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, article);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLiveStream = audioItem.getTrackType().isLiveStream();
                            // onPrepareDialog for dialog 3 reads pendingTrack to start the fetch,
                            // so it must be set before showDialog.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent with the URI and AUTOPLAY
                        // true starts the service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Same as group 11, with autoplay off in both paths.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; there is no intent path.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }

                case 14: {
                    playTrack(position);
                    break;
                }

                case 15: {
                    playTrack(position);
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track; autoResume is turned off first.
                        boolean refresh = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (refresh) {
                            audioService.setPlayerType(3);
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (refresh) {
                            audioService.setPlayerType(3);
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        // For the current track the player seeks to 0 and the cached progress is
                        // reset; for any other track only the cached progress is reset, which
                        // needs the cache service. The list redraws whenever something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.setPlayerType(3);
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            BaseAdapter audioListAdapter = (BaseAdapter)getListAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion uses the bound cache service, or a DELETE intent with
                                // the URI when it is not bound.
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent delIntent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", audioItem.getUri());
                                startService(delIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, theme and action bar, restores saved fields, then gets the playlist. If the
     * playlist manager is busy, its result arrives later by broadcast; otherwise an expandable
     * playlist is requested from the manager and a fixed one is built here from four resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The stub is inflated with the radio controls layout; a null result hides the stub.
        ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout rather
            // than taking the stub's.
            audioControls.setInflatedId(View.NO_ID);
            View audioControlsView = audioControls.inflate();
            if (audioControlsView == null) {
                audioControls.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView)audioControlsView.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        // If parsing throws, the title keeps the color from the layout.
                        titleText.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Each button is looked up only if not already set, and onClick handles all three.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio115198_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // The ARGB value's alpha byte 0x7F, 127 of 255, leaves the color about half
            // transparent.
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // True when the saved state held a pending info fetch or an open info dialog; such a
        // restore loads the playlist with a max age of 0 instead of one day.
        boolean suppressExpand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            suppressExpand = (pendingTrack != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is shown again at once; null leaves the layout's text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The screen starts with no first-play request pending.
        pendingSync = false;

        // A manager already loading or expanding keeps its request; this run only sets flags and
        // waits for the broadcast.
        if (!Radio115198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio115198_track_types, R.array.Radio115198_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !suppressExpand ? 1000L * 60 * 60 * 24 : 0L);    // Refresh every 24 hours.
            } else {
                // The fixed playlist takes the files, titles, descriptions and types arrays, this
                // screen's playlist mode and the class name as owner, and is bound to the list at
                // once.
                playlist = new PlaylistExpander(this)
                    .setId("Radio115198/radio_playlist_492297_495624_115198")
                    .setTracks(
                        this,
                        R.array.Radio115198_track_files,
                        R.array.Radio115198_track_titles,
                        R.array.Radio115198_track_descriptions,
                        R.array.Radio115198_track_types
                    )
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                updateListView(listView);
            }
        } else {
            // On a restore the flags came from the bundle; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio115198_track_types, R.array.Radio115198_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio115198_PlaylistManager.isExpanding(this)) {
                // The spinner request is stored when the menu does not exist yet.
                showRefreshProgress();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycleHelper.onCreate(this);

        ThemeHelper.apply(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
        int position = menuInfo.position + listOffset;
        AudioItem audioItem = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularTelephony()) {
                menu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Radio115198ClickFlagListener(this))
                    .setOnCancelListener(new Radio115198CancelFlagListener(this))
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Radio115198CancelTaskListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu, false);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and player state are stored before the playlist is rebuilt.
                savePlayerState();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.share: {
                Intent share = createShareIntent();
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return (handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);
        super.onPause();
        savePlayerState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);

                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Radio115198ScrollTask is posted to the scroll view, so it runs on
                            // the UI thread after this method returns.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Radio115198ScrollTask(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // The fetch is chosen by item kind: live streams go to LiveStreamTask, assets to
                // AssetInfoTask with an opened file descriptor, anything else to RemoteInfoTask;
                // each gets a callback holding the item and is stored in infoTask.
                if (audioItem.getTrackType().isLiveStream()) {
                    pendingTrack = audioItem;
                    Radio115198StreamStatusCallback callback = new Radio115198StreamStatusCallback(this, audioItem);
                    LiveStreamTask liveStreamTask = new LiveStreamTask(callback);
                    infoTask = liveStreamTask;
                    liveStreamTask.execute(new String[] { audioItem.getUri() });
                } else {
                    pendingTrack = audioItem;
                    Radio115198TrackInfoCallback callback = new Radio115198TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String assetId = audioItem.getUri();
                            String audioFolder = (playlist != null) ? playlist.getId()
                                    : "Radio115198/radio_playlist_492297_495624_115198";
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". A null
                            // or empty folder opens the URI as it is. Restored before its playlist
                            // arrives, the screen's own folder is used.
                            String assetPath = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + assetId : assetId;
                            // openFd throws IOException when the asset cannot be opened; the
                            // handler clears the task and the pending item and posts
                            // Radio115198TrackInfoTask.
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio115198TrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            } else {
                // With no pending item, Radio115198ToastErrorTask is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new Radio115198ToastErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Radio115198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);    // Refresh every 24 hours.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored state is applied once and cleared, so later resumes keep the current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityLifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityLifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindPending covers the gap between the bind request and the connection, so a second
        // onStart does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.jalrovan.maha.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service loads this screen's cache file once bound.
        if (!cacheServiceBound) {
            bindService(new Intent("com.jalrovan.maha.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and each filter
        // also takes CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrovan.maha.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio115198$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio115198$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio115198$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Does nothing until audioService is set and holds this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio115198_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds even when only a request is pending, and resets both flags so the next onStart
        // binds anew.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        // onStart bound the cache service, connected by now or still pending.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the title and seek bar are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and drops any stored spinner request.
        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age in milliseconds; a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast answers, and the latter makes the receiver
     * expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalrovan.maha.Radio115198.PlaylistManager.action.LOAD", null, this, Radio115198_PlaylistManager.class);
        intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Radio115198_playlist.json");
        intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. A null list
     * view skips all of it.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio115198));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll stored by savePlayerState, row 0 at offset 0 when nothing was
            // stored.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // The pending first play runs once: the flag is cleared whether or not a track
            // started.
            if (pendingSync && playlist != null && audioService != null) {
                boolean playlistAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Track 0 plays when the service is idle, or when it
                // is stopped on a different playlist.
                if (audioService.isStopped() || audioService.isStopped() && !playlistAlreadyLoaded) {
                    playTrack(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, an item at the index, a non-live
     * track and, for the ringtone type only, telephony, showing a toast at the first that fails.
     * Otherwise SetRingtoneService gets the item, the playlist id as its folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.getTrackType().isLiveStream()) {
                        if (hasCellularTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
                            intent.putExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the playlist to the index, then needs an item at that index of the adapter, which must
     * already exist. The service gets the playlist with autoResume off and a PLAY intent carrying
     * the index. Clearing the title view makes updatePlaybackUi fetch the title from the service
     * again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(3);
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // An unbound service is bound with the same play intent; a bound one updates the
            // controls at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the first visible row and its top offset, 0 for an empty list, so updateListView can
     * restore the scroll. With a playlist it also stores the player state name and current index;
     * commit writes synchronously.
     */
    private void savePlayerState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Order: the stored PLAYLIST_MODE, read only with no playlist, then the playlist's mode, the
     * service's mode, then SEQUENTIAL. Example: no playlist and a stored SHUFFLE give SHUFFLE; no
     * playlist, nothing stored and no service give SEQUENTIAL. A stored name that is not a
     * constant makes valueOf throw.
     */
    final PlaylistMode getPlaylistMode() {
        // A list that is not built yet takes the mode that setPlaylistMode stored, if any.
        String stored = playlist == null ? getSharedPreferences("com.jalrovan.maha.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null) : null;
        PlaylistMode mode = stored != null ? PlaylistMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Looks the time view up on first use; nothing happens while the layout has none.
     */
    void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is set before the view lookup, so the text survives a missing view and goes into
     * the saved state.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * Builds a playlist without track arrays, carrying this screen's id and modes, publishes it as
     * the manager's current playlist, and sends EXPAND with the four resource array ids, the file
     * name and a request to save afterwards. The spinner shows until the playlist receiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status. If the build returns null, a toast appears
     * and the current playlist is rebound.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.jalrovan.maha.Radio115198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115198_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(Radio115198.this)
            .setId("Radio115198/radio_playlist_492297_495624_115198")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(Radio115198.this.getClass().getName());
        Playlist playlist = expander.build();
        if (playlist != null) {
            Radio115198_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115198_track_files);
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115198_track_titles);
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115198_track_descriptions);
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115198_track_types);
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Radio115198_playlist.json");
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(Radio115198.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Applied to the service, the local playlist and the "com.jalrovan.maha.AudioActivity"
     * preferences under REPEAT_MODE. The menu passes null feedback, so it shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrovan.maha.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist object, which may be
     * another instance, then stores it as PLAYLIST_MODE for getPlaylistMode to read when no
     * playlist exists. Only non-empty feedback shows a toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String feedback) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist mediaServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (mediaServicePlaylist != null) {
            mediaServicePlaylist.setPlaylistMode(mode);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrovan.maha.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * With the refresh item present the spinner shows now and the stored request clears; without
     * it the request is stored for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the spinner if shown and drops any stored request.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Prefers the service's now-playing text when it has a track and the text is not the no_track
     * string, adding the URI of a remote current item; otherwise describes the playlist's current
     * item. Example: Jazz playing from a remote item with URI u gives the listening_to text for
     * Jazz, a space, then u. Empty text falls back to the app name.
     */
    private Intent createShareIntent() {
        String item = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                item = getString(R.string.listening_to, trackTitle);
            }
            AudioItem playableItem = audioService.getCurrentItem();
            if (playableItem != null && playableItem.isRemote()) {
                if (item.length() > 0) {
                    item += " ";
                }
                item += playableItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            item = describeItem(playlist.getCurrentItem());
        }
        if (item.length() == 0) {
            item = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, item);
        return share;
    }

    /**
     * Acts only while the service plays this playlist. The title comes from the service only when
     * the title view is unset, as after onStop or playTrack. A position of -1 shows 0:00, a
     * playing service posts timeUpdater one second later, and the buttons follow isPlaying.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while progressing on this playlist and play shows otherwise, so
     * one of the two is visible when both exist.
     */
    void updatePlayPauseButtons(boolean isProgressing) {
        boolean showPause = isProgressing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Publishes this playlist through the manager's static slot before sending SAVE with the
     * playlist file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.jalrovan.maha.Radio115198.PlaylistManager.action.SAVE", null, this, Radio115198_PlaylistManager.class);
        intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Radio115198_playlist.json");
        Radio115198_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * False when either side is null; otherwise the answer of Playlist.isSamePlaylist for the
     * service's playlist.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Hands newPlaylist to the service, carrying over the playing track and player state. If the
     * service's playlist matches the screen's, only the state is copied; if it is a different
     * playlist altogether, nothing changes and the method returns early. Otherwise the index is
     * kept when it still points at the playing item, or is found in newPlaylist by item, then by
     * URI.
     */
    static void syncPlaylist(Radio115198 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist != null) {
                Playlist.invalidate();
                if (!playlist.matches(activity.playlist)) {
                    if (!playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playlist.getCurrentIndex();
                    // Example: the old index is -1 and the service plays item X, which sits at
                    // index 6 of the new list, so indexOf returns 6 and the new playlist's current
                    // index becomes 6.
                    if (index == -1 || !AudioItem.isSameItem(playlist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);  // Match by item equality.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());  // Looser match by URI equality.
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(activity.audioService.getPlayerState());
            }
            // With no service playlist, the new one is handed over with no index or state copied.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.setPlayerType(3);
        }
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a null manager counts as
     * telephony.
     */
    private boolean hasCellularTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
}
