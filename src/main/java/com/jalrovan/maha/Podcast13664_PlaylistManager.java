/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Load reads a playlist file and accepts it only if it is no
 * older than a maximum age. Expand rebuilds the current playlist with tracks taken from four
 * string-array resources, and save writes the current playlist to a file. The playlist produced by
 * load and expand is kept in the static currentPlaylist, which later expand and save requests
 * read, so they need an earlier load or a call to setCurrentPlaylist. Every status change is also
 * written to private shared preferences so the static is* helpers can report progress from any
 * context, and a CANCEL intent is acted on in onStartCommand on the main thread, flagging the
 * worker and any active storage or expander before stopping the service.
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

public class Podcast13664_PlaylistManager
        extends IntentService {
    /**
     * Shared by every instance in the process: successful loads and expansions store their
     * playlist here, and EXPAND and SAVE read it. It is set before the success broadcast is sent,
     * so a receiver can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread and read on the worker
     * thread. Nothing in this class clears it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, and onDestroy checks it so it does not interrupt a
     * save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save. onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may still be using it.
     */
    private volatile PlaylistFile playlistStorage;
    /**
     * Assigned when an expansion starts, so a CANCEL arriving during build can reach the expander.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * IntentService uses the name given here to name its worker thread.
     */
    public Podcast13664_PlaylistManager() {
        super("Podcast13664_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }

    /**
     * Falls back to UNKNOWN when the preferences or the STATUS key are absent.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not the name
     * of one of its constants.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.jalrovan.maha.Podcast13664.PlaylistManager", MODE_PRIVATE);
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
     * These checks read the persisted status rather than the instance field, so callers need no
     * reference to the service. A status left by a run that stopped early stays in place until the
     * next setStatus.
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
     * Returns null unless the file was read and is fresh. The status written gives the reason:
     * NOT_FOUND, ERROR_LOADING (also when the storage reports a failed load), STALE, or still
     * LOADING when the storage reports an unfinished load.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
        Playlist playlist = null;
        playlistStorage = new PlaylistFile();
        try {
            // The time is taken before load, so the time the read itself takes does not count
            // toward the file's age.
            long moment = System.currentTimeMillis();
            playlistStorage.load(this, filename);
            if (!playlistStorage.isFailed() &&
                    !playlistStorage.isInProgress()) {
                long lastModified =
                        playlistStorage.timestamp;
                // A maxAge of zero or less turns the age check off, and any file that loaded is
                // accepted.
                if (maxAge <= 0) {
                    playlist = playlistStorage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // Example: moment 1,000,000,000 and timestamp 950,000,000 give an age of
                    // 50,000,000, within the default 86,400,000 (one day), so FRESH. A timestamp
                    // later than moment gives a negative age and STALE.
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
            // FileNotFoundException is caught ahead of its superclass IOException, so a missing
            // file is reported as NOT_FOUND instead of ERROR_LOADING.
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
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds the storage for this write, so a CANCEL sent during the write
            // marks this one.
            playlistStorage = new PlaylistFile(playlist);
            try {
                playlistStorage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent =
                        new Intent();
                broadcastIntent
                        .setAction("com.jalrovan.maha.Podcast13664.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent
                        .putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME",
                                filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps the success path out of the error reporting below, which is
                // reached only through invalid input or an IOException from write.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // broadcastError reads the status field, so ERROR_SAVING has to be set before it is
        // called.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the preference write, so a broadcast built right after this call
     * carries the new value. commit writes synchronously, so getStoredStatus sees the status once
     * this returns.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        SharedPreferences prefs =
                getSharedPreferences("com.jalrovan.maha.Podcast13664.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newValue.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * treat both as optional. The status extra is always present.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalrovan.maha.Podcast13664.PlaylistManager.broadcast.ERROR");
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
        // While the status is SAVING the storage is left alone so the write can finish. Otherwise
        // a storage still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
                playlistStorage != null &&
                (playlistStorage.isLoading() || playlistStorage.isSaving()))
            playlistStorage.state = PlaylistFileState.CANCELLED;
        // An expander that is running or already finished is cancelled as the service shuts down.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isFinished()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in arrival order. A null intent
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalrovan.maha.Podcast13664.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE extra, the file must be at most one day old.
                final long maxAge =
                        intent.getLongExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and no file is read.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was read. A failed read ends in PLAYLIST_NOT_LOADED below.
                    if (cancelled ||
                            (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction("com.jalrovan.maha.Podcast13664.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver calling getCurrentPlaylist gets
                        // this playlist. The status stays FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction("com.jalrovan.maha.Podcast13664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason for the failure from this extra, which
                        // carries the status that loadPlaylist left.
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
            } else if ("com.jalrovan.maha.Podcast13664.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is persisted before anything is checked. Without a current playlist
                // the request fails at once with ERROR_EXPANDING and an error broadcast that
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                final Playlist storedPlaylist =
                        currentPlaylist;
                // Error broadcasts name the input playlist, whose id is read here before any
                // expansion starts.
                String unexpandedPlaylistId = null;
                if (storedPlaylist != null) {
                    unexpandedPlaylistId =
                            storedPlaylist.getId();
                    // Each resource id extra defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras have to be supplied.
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
                    // Only an empty filename turns saving off here. A null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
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
                            // The expander is stored in the field before build runs, so
                            // onStartCommand can cancel it midway.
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
                            // The new playlist copies the description, author, creation date and
                            // image of the stored one and adds tracks from the four arrays.
                            playlist =
                                    playlistExpander.setDescription(storedPlaylist.getDescription()).setAuthor(storedPlaylist.getAuthor()).setCreationDate(storedPlaylist.getCreationDate()).setImage(storedPlaylist.getImage()).addTracks(fileNames, titles, descriptions, types).build();
                        } else
                            playlist = null;
                    }
                    // A cancelled expander is reported as CANCELLED_EXPANDING under the input
                    // playlist's id, whether or not build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent =
                                new Intent();
                        broadcastIntent
                                .setAction("com.jalrovan.maha.Podcast13664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting, so receivers and any
                        // later SAVE see the expanded one.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.getId());
                        sendBroadcast(broadcastIntent);
                        // A save here moves the status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // Reached when getResources returned null. The !cancelled test stops the
                        // cancelled path, which has already broadcast, from sending a second
                        // error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalrovan.maha.Podcast13664.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before anything is checked. savePlaylist then ends in SAVED or
                // ERROR_SAVING, and a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.jalrovan.maha.Podcast13664.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // IntentService calls this on the main thread as each intent arrives, before the intent is
        // queued. This lets a CANCEL take effect while the worker is still busy with an earlier
        // intent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalrovan.maha.Podcast13664.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After the service is asked to stop, the CANCEL intent is still passed to super
                // below and queued, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
