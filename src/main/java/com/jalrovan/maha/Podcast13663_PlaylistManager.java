/*
 * Runs playlist loading, expansion and saving as a background service that handles one queued
 * request at a time. Each step's outcome is kept in the status field and also written to private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers
 * without reaching this instance. A successful load or expansion is published in the static
 * currentPlaylist, which EXPAND and SAVE then work on, so they need an earlier LOAD or
 * setCurrentPlaylist. Results go out as broadcasts carrying the filename, playlist id or status. A
 * CANCEL request is acted on in onStartCommand as it arrives, not after the queue drains.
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

public class Podcast13663_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread in onHandleIntent writes it while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand and never reset in this class, so once a CANCEL arrives every later
     * request handled by this service instance sees it.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the file operation in progress so onStartCommand and onDestroy can mark it cancelled
     * from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    
    /**
     * Static, so the playlist outlives the service instance, which may be destroyed and recreated
     * between requests.
     */
    private static Playlist currentPlaylist;

    public Podcast13663_PlaylistManager() {
        super("Podcast13663_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Returns null unless the file loaded and is recent enough. If the file read is cancelled, the
     * status stays at whatever the caller set (LOADING); if it fails without an exception, the
     * status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        
        // Stored in the field before load starts, so a CANCEL arriving during the read can reach
        // this object.
        playlistFile = new PlaylistFile();
        try {
            // Taken before the read, so time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled())
                ; // interrupted
            else if (playlistFile.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            else {
                long age = now - playlistFile.timestamp;
                // A max age of zero or less turns the check off. Example: a max age of one day
                // (86400000 ms) and a file written two hours earlier gives age 7200000, which is
                // FRESH. A timestamp in the future gives a negative age, which is STALE.
                if ((maxAgeMilliseconds <= 0) || (age >= 0 && age <= maxAgeMilliseconds)) {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else
                    setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }
    
    /**
     * Returns the last status any instance stored, or UNKNOWN if none was written. A stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        
        // The preferences name and the STATUS key must match the ones setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.jalrovan.maha.Podcast13663.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            readStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return(readStatus);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once as ERROR_SAVING. Otherwise the
     * status moves SAVING to SAVED and PLAYLIST_SAVED is broadcast, or ERROR_SAVING if the write
     * throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;
        
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Kept in the field like a load, but onDestroy does not cancel it while the status is
        // SAVING.
        playlistFile = new PlaylistFile(playlist);
        
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            intent = new Intent();
            intent.setAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a readStatus from another component right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        this.status = status;
        
        preferences = getSharedPreferences("com.jalrovan.maha.Podcast13663.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so each caller calls setStatus first. Null filename
     * or id extras are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    /**
     * These helpers read the persisted status, so they work without a reference to the service and
     * show the last stored step even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return(readStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return(readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return(readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. Only a load or running file operation is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isRunning()))
            playlistFile.state = PlaylistFileState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding;
        Intent successIntent;
        String action;
        String playlistFilename, unexpandedPlaylistId;
        long playlistMaxAgeMilliseconds;
        Playlist playlist, expandedPlaylist;
        String saveFilename;
        String[] sourceFilenames, sourceTitles, sourceDescriptions, sourceTypes;
        int trackSourcesArrayResId, trackTitlesArrayResId, trackDescriptionsArrayResId, trackTypesArrayResId;
        Resources resources;
        
        if (intent != null) {
            action = intent.getAction();
            if ("com.jalrovan.maha.Podcast13663.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                playlistFilename = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE_MILLISECS extra, a file up to one day old counts as fresh.
                playlistMaxAgeMilliseconds = intent.getLongExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                
                playlist = loadPlaylist(playlistFilename, playlistMaxAgeMilliseconds);
                // Checked after the read, so a CANCEL that arrived during it is reported as
                // CANCELLED_LOADING in place of whatever status loadPlaylist set.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (playlist != null) {
                        successIntent = new Intent();
                        successIntent.setAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so a receiver that reacts by sending
                        // EXPAND or SAVE finds this playlist.
                        currentPlaylist = playlist;
                        successIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(successIntent);
                    } else {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING,
                        // also when the read failed quietly.
                        successIntent = new Intent();
                        // The same NOT_LOADED action covers every failure of loadPlaylist.
                        // Receivers need the STATUS extra to tell the causes apart.
                        successIntent.setAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        successIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
                        successIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(successIntent);
                    }
                }
            } else if ("com.jalrovan.maha.Podcast13663.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion, so error broadcasts name the playlist as it was when
                // the request began.
                unexpandedPlaylistId = playlist.getId();
                
                // Each id must name a string array resource. A missing extra gives 0, which is
                // passed to getStringArray unchanged.
                trackSourcesArrayResId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID", 0);
                trackTitlesArrayResId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID", 0);
                trackDescriptionsArrayResId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesArrayResId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                
                saveFilename = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                // Only an empty string is rejected here. A null filename still enables saving, and
                // savePlaylist then fails it as ERROR_SAVING.
                saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                expandedPlaylist = null;
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    // Drops an expander left by an earlier request, so the check below does not
                    // report its cancel a second time.
                    expander = null;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                        sourceFilenames = resources.getStringArray(trackSourcesArrayResId);
                        sourceTitles = resources.getStringArray(trackTitlesArrayResId);
                        sourceDescriptions = resources.getStringArray(trackDescriptionsArrayResId);
                        sourceTypes = resources.getStringArray(trackTypesArrayResId);
                        // The new playlist keeps the current playlist's id, title, description,
                        // author, tracks and extras, then appends the tracks from the four
                        // resource arrays.
                        expandedPlaylist = expander.setDescription(playlist.getDescription())
                            .setAuthor(playlist.getAuthor())
                            .setTracks(playlist.getTracks())
                            .setExtras(playlist.getExtras())
                            .addTracks(sourceFilenames, sourceTitles, sourceDescriptions, sourceTypes)
                            .build();
                    }
                }
                
                // Cancellation is tested first, so an expander cancelled from onStartCommand
                // during build is reported as CANCELLED_EXPANDING even if build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    successIntent = new Intent();
                    successIntent.setAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the optional save, so a failed save still leaves the
                    // expanded playlist current.
                    currentPlaylist = expandedPlaylist;
                    successIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                    sendBroadcast(successIntent);
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, saveFilename);
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else if ("com.jalrovan.maha.Podcast13663.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                
                saveFilename = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, saveFilename);
            } else if ("com.jalrovan.maha.Podcast13663.PlaylistManager.action.CANCEL".equals(action)) {
                // processed by onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // to be able to cancel a request that is coming in from the queue
        // when the service is already doing something
        
        if (intent != null && "com.jalrovan.maha.Podcast13663.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = PlaylistFileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The CANCEL intent is still passed to super below and queued, and onHandleIntent
            // ignores it when it is reached.
            stopSelf();
        }
        
        return(super.onStartCommand(intent, flags, startId));
    }
}
