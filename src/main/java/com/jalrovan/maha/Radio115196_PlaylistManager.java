/*
 * Runs queued playlist requests on a background worker. LOAD reads a stored playlist and accepts
 * it only if it is recent enough, EXPAND adds tracks from string-array resources to the current
 * playlist, and SAVE writes the current playlist to a file. Each outcome is announced by
 * broadcast. Each status change is kept in a field and also committed to private shared
 * preferences, so the static query methods can read progress from any context. The static
 * currentPlaylist links the requests: LOAD and EXPAND replace it, while EXPAND and SAVE start from
 * it, so they need a playlist loaded or set beforehand. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the service and cancels the active file store and expander while
 * the worker may still be busy.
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

public class Radio115196_PlaylistManager extends IntentService {

    public Radio115196_PlaylistManager() {
        super("Radio115196_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it just
     * before sending their success broadcast.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the stored one is fresh; every other outcome returns null. A
     * cancelled read returns null without touching the status, which then stays LOADING; a read
     * that failed without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // A fresh PlaylistFile per read is kept in the field, so onStartCommand and onDestroy can
        // mark this very read cancelled while it runs.
        fileStore = new PlaylistFile();
        try {
            // The clock is read before the file, so the age is counted from when the read began.
            // With the default limit of 86,400,000 ms, a file stamped two hours earlier has an age
            // of 7,200,000 and is FRESH.
            long now = System.currentTimeMillis();
            fileStore.read(this, fileName);
            if (fileStore.isCancelled() || fileStore.isFailed()) {
                if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A timestamp later than now gives a negative age, which counts as STALE unless the
            // check is disabled.
            long ageOfPlaylist = now - fileStore.timestamp;
            // A non-positive max age disables the staleness check.
            if (maxAgeMillis <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMillis)) {
                // FRESH is set only after the conversion returns; an IOException thrown from it
                // lands in the catch below and sets ERROR_LOADING instead.
                Playlist playlist = fileStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // Keeps a missing file apart from other read errors, and the LOAD path forwards
            // NOT_FOUND in its not-loaded broadcast. This catch must precede the IOException one,
            // since Java rejects an unreachable subclass catch.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns the status last committed by setStatus, so any component with a context can poll
     * progress without the service; UNKNOWN when nothing is stored yet. The preference name and
     * key must match setStatus, and the stored text must be an exact PlaylistStatus constant name
     * for valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalrovan.maha.Radio115196.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusValue = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE request starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports by broadcast: SAVED plus PLAYLIST_SAVED with the file name, or ERROR_SAVING plus an
     * error broadcast for a null playlist, a null or empty name, or an IOException from the write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while status is SAVING, so onDestroy leaves it unflagged; a CANCEL
        // through onStartCommand still marks it.
        fileStore = new PlaylistFile(playlist);
        try {
            fileStore.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field first, which broadcastError reads, then commits the name under STATUS;
     * commit writes synchronously, so a readStatus made afterwards returns the new value.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrovan.maha.Radio115196.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString("STATUS", theStatus.name());
            editor.commit();
        }
    }

    /**
     * Carries the current status field, so every caller sets the status before calling this. The
     * file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName , String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These three helpers read the persisted status rather than the field, so they reflect the
     * last committed step even from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks an unfinished file operation cancelled unless a save is under way, and cancels an
     * unfinished expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. LOAD, EXPAND and SAVE each
     * set a starting status, do their work and report the outcome by broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.jalrovan.maha.Radio115196.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; 0 or less accepts a file of any age.
            long maxAgeMillis = intent.getLongExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over the result: even a fresh playlist is dropped. Nothing in this
            // class clears the flag, so once a CANCEL arrives every later LOAD queued on this
            // instance ends here too.
            if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent, so a receiver that calls
                // getCurrentPlaylist gets the loaded playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, or
                // ERROR_LOADING when the read failed.
                notLoadedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(notLoadedIntent);
            }
        } else if ("com.jalrovan.maha.Radio115196.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the shared playlist. Null means nothing was loaded or set, which gives
            // ERROR_EXPANDING with neither id nor file name in the broadcast.
            final Playlist playlistIn = currentPlaylist;
            if (playlistIn == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistIn.getId();
            // Each resource id is 0 when its extra is missing.
            final int filesResId   = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID",        0);
            final int titlesResId  = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID",       0);
            final int descrResId   = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId   = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
            final String fileName  = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
            // Only the empty string is excluded: "".equals(null) is false, so a null name with the
            // save flag set still reaches savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpand = (!("".equals(fileName))) &&
                                      (intent.getBooleanExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist playlist = null;
            // A CANCEL that arrived before this request started skips the expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistIn.getId());
                // Drops an expander left by an earlier request, so the check below does not
                // report its cancel a second time.
                expander = null;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before the build, so a CANCEL arriving mid-build can
                    // reach it through onStartCommand.
                    expander = new PlaylistExpander(playlistIn.getId(), playlistIn.getTitle());
                    String[] files        = resources.getStringArray(filesResId);
                    String[] titles       = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descrResId);
                    String[] trackTypes   = resources.getStringArray(typesResId);
                    // The result keeps the input's id, title, description, tracks, author and
                    // image, then adds the tracks from the four resource arrays.
                    playlist = expander.setDescription(playlistIn.getDescription())
                                       .setTracks(playlistIn.getTracks())
                                       .setAuthor(playlistIn.getAuthor())
                                       .setImage(playlistIn.getImage())
                                       .addTracks(files, titles, descriptions, trackTypes)
                                       .build();
                }
            }
            // Checked before the result, so a build cancelled midway reports CANCELLED_EXPANDING
            // even if it returned a playlist. With no result and no cancel, ERROR_EXPANDING is
            // sent only when the flag is clear, because the cancelled branch already broadcast.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                sendBroadcast(expandedIntent);
                // The save runs after the EXPANDED broadcast, so a failed save adds its own error
                // broadcast but leaves that one standing.
                if (saveAfterExpand) {
                    savePlaylist(playlist, fileName);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.jalrovan.maha.Radio115196.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Takes whatever playlist is current when this request runs, which an earlier LOAD or
            // EXPAND in the queue may have replaced.
            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        } else if ("com.jalrovan.maha.Radio115196.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each start arrives, before the intent is queued, which is how a
     * CANCEL reaches work already running on the worker. The CANCEL intent is still queued by
     * super and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if ("com.jalrovan.maha.Radio115196.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written from the main thread in onStartCommand and read on the worker, hence volatile, like
     * the two fields below it.
     */
    private volatile PlaylistFile fileStore;
    private volatile PlaylistExpander expander;
    /**
     * Shared by every instance of this class and with callers through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL and never reset, so it lasts for this instance's life; a new instance
     * starts with false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError and onDestroy; readStatus returns
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
