/*
 * Processes playlist requests one by one on a background worker. LOAD reads a stored playlist and
 * keeps it only if it is within a maximum age, EXPAND builds a larger playlist from the current
 * one plus string-array resources, and SAVE writes the current playlist to a file. Every outcome
 * goes out as a broadcast. The status of each step is held in a field and committed to private
 * shared preferences, which the static helpers read from any context. The static currentPlaylist
 * carries results between requests, so EXPAND and SAVE act on whatever LOAD, EXPAND or
 * setCurrentPlaylist left there. CANCEL takes effect in onStartCommand on the main thread,
 * flagging the service and cancelling the active file store and expander while a request may still
 * be running.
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

public class Radio115197_PlaylistManager extends IntentService {

    public Radio115197_PlaylistManager() {
        super("Radio115197_PlaylistManager");
    }

    /**
     * Static, so it survives the service instance; it is replaced just before the LOADED or
     * EXPANDED broadcast goes out.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Yields a playlist only if the stored copy is within the max age; otherwise returns null. A
     * cancelled read leaves the status at LOADING; a read that failed without an exception sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Each read gets its own PlaylistFile stored in the field, which is how onStartCommand and
        // onDestroy can flag this read as cancelled.
        fileStore = new PlaylistFile();
        try {
            // Taken before reading, so the age counts from the start of the read. For a one-day
            // limit of 86,400,000 ms, a file written 3,600,000 ms earlier is FRESH, while one
            // written 90,000,000 ms earlier is STALE.
            long now = System.currentTimeMillis();
            fileStore.read(this, fileName);
            if (fileStore.isCancelled() || fileStore.isFailed()) {
                if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A timestamp ahead of the clock makes the age negative, which is STALE whenever the
            // check is enabled.
            long ageOfPlaylist = now - fileStore.timestamp;
            // A non-positive max age disables the staleness check.
            if (maxAgeMillis <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMillis)) {
                // FRESH is set only once conversion succeeds; an IOException from it is caught
                // below as ERROR_LOADING.
                Playlist playlist = fileStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // NOT_FOUND stays distinct from other read failures and is forwarded in the not-loaded
            // broadcast. This catch must stay ahead of the IOException catch, since the subclass
            // catch would otherwise be unreachable and Java rejects that.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Gives back the last committed status so callers can check progress without the service, or
     * UNKNOWN if none was stored. The preference name and key must match setStatus, and valueOf
     * needs the stored text to equal a constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalrovan.maha.Radio115197.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusValue = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
     * Otherwise it writes the file and sends PLAYLIST_SAVED with the name, or ERROR_SAVING if the
     * write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Held in the field while the status is SAVING, so onDestroy leaves the write alone; a
        // CANCEL through onStartCommand still flags it.
        fileStore = new PlaylistFile(playlist);
        try {
            fileStore.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * The field is updated first because broadcastError reads it. The name is then committed under
     * STATUS, and since commit is synchronous, a following readStatus sees it.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalrovan.maha.Radio115197.PlaylistManager", MODE_PRIVATE);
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
     * The status extra comes from the field, so callers must set the status first. The file name
     * and playlist id are included only when non-null.
     */
    private void broadcastError(String fileName , String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.ERROR");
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
     * Like the next two helpers, this reads the persisted status, not the field, so it works from
     * components outside the service.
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
     * On shutdown, flags a pending or running file operation as cancelled unless a save is
     * running, and cancels a pending or running expander.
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
     * Handles one queued intent at a time on the worker thread. LOAD, EXPAND and SAVE each start
     * by setting a status and finish by broadcasting their result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.jalrovan.maha.Radio115197.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit is one day; a value of 0 or below turns the age check
            // off.
            long maxAgeMillis = intent.getLongExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Any cancellation overrides the load result, even a fresh one. The flag is never
            // cleared in this class, so after one CANCEL every later LOAD on this instance takes
            // this path.
            if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Updated before broadcasting, so receivers that query getCurrentPlaylist get this
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers learn the cause: STALE, NOT_FOUND, or ERROR_LOADING after a failed
                // read.
                notLoadedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(notLoadedIntent);
            }
        } else if ("com.jalrovan.maha.Radio115197.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the shared playlist once. If it is null, the request fails with
            // ERROR_EXPANDING and a broadcast without id or file name.
            final Playlist playlistIn = currentPlaylist;
            if (playlistIn == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistIn.getId();
            // A missing extra leaves its resource id at 0.
            final int filesResId   = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID",        0);
            final int titlesResId  = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID",       0);
            final int descrResId   = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId   = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
            final String fileName  = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
            // Excludes only the empty string: "".equals(null) is false, so a null name with the
            // flag set goes on to savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpand = (!("".equals(fileName))) &&
                    (intent.getBooleanExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist playlist = null;
            // A CANCEL received before this request began skips building entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistIn.getId());
                // Drops an expander left by an earlier request, so the check below does not
                // report its cancel a second time.
                expander = null;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Put in the field before the build, so a CANCEL arriving during the build can
                    // call cancel on it via onStartCommand.
                    expander = new PlaylistExpander(playlistIn.getId(), playlistIn.getTitle());
                    String[] files        = resources.getStringArray(filesResId);
                    String[] titles       = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descrResId);
                    String[] trackTypes   = resources.getStringArray(typesResId);
                    // Carries over the input's id, title, description, tracks, author and image,
                    // then adds the tracks from the four resource arrays.
                    playlist = expander.setDescription(playlistIn.getDescription())
                            .setTracks(playlistIn.getTracks())
                            .setAuthor(playlistIn.getAuthor())
                            .setImage(playlistIn.getImage())
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
            // The cancel check comes first, so a cancelled build reports CANCELLED_EXPANDING even
            // if it returned a playlist. A null result counts as ERROR_EXPANDING only when the
            // flag is clear, since the cancelled branch has already broadcast.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandedIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                sendBroadcast(expandedIntent);
                // Runs after the EXPANDED broadcast, so a failing save sends its own error
                // broadcast and leaves the expansion reported.
                if (saveAfterExpand) {
                    savePlaylist(playlist, fileName);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.jalrovan.maha.Radio115197.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Uses the playlist current at the moment this request runs, possibly one replaced by
            // an earlier queued LOAD or EXPAND.
            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, fileName);
        } else if ("com.jalrovan.maha.Radio115197.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Called on the main thread for each start, before the intent enters the queue, which lets
     * CANCEL reach work the worker is already doing. super still queues the CANCEL, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if ("com.jalrovan.maha.Radio115197.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service to stop, which leads to onDestroy and its cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written from the main thread in onStartCommand and read on the worker, hence volatile, as
     * are the two fields after the static one.
     */
    private volatile PlaylistFile fileStore;
    private volatile PlaylistExpander expander;
    /**
     * One value for all instances of this class, exposed through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by CANCEL and never reset, so it lasts as long as this instance; a new instance
     * starts with false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory status, read by broadcastError and onDestroy; the persisted copy is what
     * readStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
