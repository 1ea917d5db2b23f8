/*
 * Handles load, expand and save requests for playlists, one at a time on an IntentService worker
 * thread, and announces every outcome as a broadcast. A load accepts a stored playlist file only
 * when it is within a maximum age. An expansion rebuilds the current playlist with tracks read
 * from four string-array resources and can save the result, and a save writes the current playlist
 * out. Loaded and expanded playlists go into the static currentPlaylist, which expand and save
 * depend on, so one of them must have run or setCurrentPlaylist must have been called. Each status
 * is mirrored into private shared preferences for the static query helpers, while CANCEL is acted
 * on in onStartCommand on the main thread before the service stops.
 */
package com.jalrovan.maha;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast13666_PlaylistManager
        extends IntentService {
    /**
     * One value for the whole process: successful loads and expansions put their playlist here,
     * and EXPAND and SAVE take their input from it. It is assigned before the success broadcast
     * goes out.
     */
    private static Playlist currentPlaylist;
    /**
     * Written only when onStartCommand sees a CANCEL, on the main thread, and read by the worker.
     * No code here resets it, so it remains true until this instance is gone.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus. It is read by broadcastError, by the
     * PLAYLIST_NOT_LOADED broadcast, and by onDestroy, which uses it to skip a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A fresh storage is assigned on every load and save. The main thread may mark it CANCELLED
     * while the worker is still using it.
     */
    private volatile PlaylistFile playlistStorage;
    /**
     * Holds the active expander so a CANCEL coming in during build can call cancel on it.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Podcast13666_PlaylistManager() {
        super("Podcast13666_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent. PlaylistStatus.valueOf
     * throws IllegalArgumentException for a stored string that is not the name of one of its
     * constants.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.jalrovan.maha.Podcast13666.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers use the persisted status, not the field, so any context can call them. A
     * status written by a run that ended early remains until setStatus is called again.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null unless a fresh file was read. The stored status says why: NOT_FOUND,
     * ERROR_LOADING (also when the storage failed), STALE, or still LOADING when the storage is
     * unfinished.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist playlist = null;
        playlistStorage = new PlaylistFile();
        try {
            // The clock is read before load, so the duration of the read is not counted in the
            // file's age.
            long moment = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            if (!playlistStorage.isFailed() &&
                    !playlistStorage.isInProgress()) {
                long lastModified =
                        playlistStorage.timestamp;
                // With maxAge at zero or below, no age limit applies and any successfully loaded
                // file is accepted.
                if (maxAge <= 0) {
                    playlist = playlistStorage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // Example: moment 2,000,000,000 and timestamp 1,990,000,000 give an age of
                    // 10,000,000, within the default one day of 86,400,000, so FRESH. A timestamp
                    // ahead of moment gives a negative age and STALE.
                    long playlistAge = moment - lastModified;
                    if (playlistAge >= 0 && playlistAge <= maxAge) {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStorage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ignore) {
            // Because this catch comes before the IOException one, a missing file is reported as
            // NOT_FOUND and not as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // When the playlist is null or the filename is null or empty, nothing is written and the
        // code drops through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // From here a CANCEL or onDestroy acts on the storage of this write.
            playlistStorage = new PlaylistFile(playlist);
            try {
                playlistStorage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent =
                        new Intent();
                broadcastIntent
                        .setAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent
                        .putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME",
                                filename);
                sendBroadcast(broadcastIntent);
                // This return keeps success away from the error path below, which is reached only
                // through invalid input or an IOException thrown by write.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // ERROR_SAVING must be set first because broadcastError takes its status extra from the
        // field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is assigned ahead of the preference write so broadcasts built right afterwards
     * carry the new status. commit is synchronous, so getStoredStatus sees the value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        SharedPreferences prefs =
                getSharedPreferences("com.jalrovan.maha.Podcast13666.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newValue.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras appear only when non-null, so receivers cannot rely on
     * either. The status extra is always set.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A SAVING status protects a write in progress. In any other status, a storage still
        // loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
                playlistStorage != null &&
                (playlistStorage.isLoading() || playlistStorage.isSaving()))
            playlistStorage.state = PlaylistFileState.CANCELLED;
        // The expander is cancelled on shutdown if it is running or has already finished.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isFinished()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling queued intents one by one in arrival order. A null
        // intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalrovan.maha.Podcast13666.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding returns true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                // When no MAX_AGE extra is given, the limit is one day.
                final long maxAge =
                        intent.getLongExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected with ERROR_LOADING before any file is read.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel takes priority over a playlist that was read and reports
                    // CANCELLED_LOADING. A failed read ends in PLAYLIST_NOT_LOADED below.
                    if (cancelled ||
                            (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so a receiver calling getCurrentPlaylist sees
                        // this playlist. The status stays FRESH from loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // This extra tells receivers why nothing was loaded, using the status left
                        // by loadPlaylist.
                        broadcastIntent
                                .putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent
                                .putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.jalrovan.maha.Podcast13666.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before anything is checked. When there is no current
                // playlist the request ends at once with ERROR_EXPANDING and an error broadcast
                // with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                final Playlist storedPlaylist =
                        currentPlaylist;
                // Error broadcasts refer to the input playlist by the id captured here, before
                // expansion begins.
                String unexpandedPlaylistId = null;
                if (storedPlaylist != null) {
                    unexpandedPlaylistId =
                            storedPlaylist.getId();
                    // A missing resource id extra becomes 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras are required.
                    final int fileNamesArrayResId =
                            intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId =
                            intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId =
                            intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesArrayResId =
                            intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving at this point. A null filename with
                    // the flag true still goes to savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, storedPlaylist.getId());
                        playlist = null;
                        // Drops an expander left by an earlier request, so the check below does
                        // not report its cancel a second time.
                        playlistExpander = null;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is placed in the field before build, which lets
                            // onStartCommand cancel it while it runs.
                            playlistExpander =
                                    new PlaylistExpander(storedPlaylist.getId(), storedPlaylist.getTitle());
                            String[] fileNames =
                                    res.getStringArray(fileNamesArrayResId);
                            String[] titles =
                                    res.getStringArray(titlesArrayResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsArrayResId);
                            String[] types =
                                    res.getStringArray(typesArrayResId);
                            // Description, author, creation date and image come from the stored
                            // playlist, and the tracks come from the four resource arrays.
                            playlist =
                                    playlistExpander.setDescription(storedPlaylist.getDescription()).setAuthor(storedPlaylist.getAuthor()).setCreationDate(storedPlaylist.getCreationDate()).setImage(storedPlaylist.getImage()).addTracks(fileNames, titles, descriptions, types).build();
                        } else
                            playlist = null;
                    }
                    // If the expander was cancelled, CANCELLED_EXPANDING is sent with the input
                    // playlist's id, even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers and a
                        // later SAVE work with the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.getId());
                        sendBroadcast(broadcastIntent);
                        // A save here moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and sends a broadcast of its own.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // Reached when getResources returned null. The !cancelled test keeps the
                        // cancelled path, which already sent its error, from sending another.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalrovan.maha.Podcast13666.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before any check. savePlaylist then moves to SAVED or
                // ERROR_SAVING, and a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.jalrovan.maha.Podcast13666.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Called on the main thread for each arriving intent, before IntentService queues it, so a
        // CANCEL acts even while the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalrovan.maha.Podcast13666.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The service is asked to stop, but the CANCEL intent still goes to super below
                // and is queued, where onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
