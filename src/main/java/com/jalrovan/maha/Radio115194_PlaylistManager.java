/*
 * Handles playlist jobs in order on the IntentService worker thread. A LOAD intent reads a saved
 * file into the static currentPlaylist, and an EXPAND intent builds a larger playlist from it out
 * of string-array resources named in the intent. SAVE, or EXPAND with its save flag, writes the
 * playlist to a file. CANCEL is handled in onStartCommand on the main thread, where it sets the
 * volatile cancelled flag and stops the current PlaylistFile or PlaylistExpander mid-job. Status
 * changes are kept in private SharedPreferences for the static query helpers, and results go out
 * as broadcasts.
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

public class Radio115194_PlaylistManager extends IntentService {

	/**
	 * Written only by CANCEL on the main thread and read by the worker thread, hence volatile. It
	 * is never reset, so after a cancel every later LOAD or EXPAND on this instance reports a
	 * cancel.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it outlives the service and is shared with callers through getCurrentPlaylist and
	 * setCurrentPlaylist. A successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFERENCES_NAME = "com.jalrovan.maha.Radio115194.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * Mirrors the persisted status for broadcasts and onDestroy; only setStatus changes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio115194_PlaylistManager() {
		super("Radio115194_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The result is non-null only when the file loads, is not cancelled and is within the age
	 * limit. The PlaylistFile is placed in the field before load so that onStartCommand can mark
	 * it cancelled while it runs.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		final long curTimeMillisecs = System.currentTimeMillis();
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		try {
			playlistFile.load(this, fileName);
			// If the file task was cancelled or failed, null is returned. A cancel leaves the
			// status as it was, which is LOADING when called from onHandleIntent; a failure
			// sets ERROR_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long  ageMillisecs = curTimeMillisecs - playlistFile.timestamp;
				// A max age of zero or less skips the age test. With the one-day default
				// (86,400,000 ms), an age of 90,000,000 ms is STALE, and so is a negative age from
				// a timestamp ahead of the clock.
				if (maxAgeMillisecs > 0) {
					if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREFERENCES_KEY_STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty file name. On failure or an IOException it ends
	 * as ERROR_SAVING with an error broadcast whose file name may be null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			try {
				playlistFile.save(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent playlistBroadcast = new Intent();
				playlistBroadcast
						.setAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				playlistBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(playlistBroadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field changes first, then the preference is written with commit, which is synchronous,
	 * so getStatus reads the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status the field holds, so callers must set the failure status before
	 * calling. The file name and ID extras are included only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
		if (null != fileName) {
			errorBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
		}
		if (null != playlistID) {
			errorBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(errorBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (null != status && status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (null != status && status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Leaves a save in progress untouched when the service is destroyed, while a pending or
		// running expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistFile) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if ("com.jalrovan.maha.Radio115194.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name fails at once without touching the playlist file.
				if (null != fileName && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any of three signals makes the load count as cancelled: the service flag, a
					// cancelled file task, or a cancelled expander left by an earlier EXPAND. The
					// loaded playlist is then dropped and CANCELLED_LOADING is broadcast.
					if (!cancelled && (null == playlistFile || !playlistFile.isCancelled())
							&& (null == expander || !expander.isCancelled())) {
						if (null != playlist) {
							Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(playlistBroadcast);
						} else {
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Passes on the status loadPlaylist set, letting receivers tell STALE,
							// NOT_FOUND and ERROR_LOADING apart.
							notLoadedBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
							notLoadedBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoadedBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.jalrovan.maha.Radio115194.PlaylistManager.action.EXPAND".equals(action)) {
				// Uses currentPlaylist as it is when the job starts; if none is loaded,
				// ERROR_EXPANDING is broadcast with no ID.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistID = null;
				if (null != playlist) {
					playlistID = playlist.getId();
					final int filesResID = intent.getIntExtra(
							"com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra(
							"com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra(
							"com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra(
							"com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
					// A null file name differs from "", so it passes this check, and savePlaylist
					// later reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent
							.getBooleanExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						// Drops an expander left by an earlier request, so the check below does not report
						// its cancel a second time.
						expander = null;
					} else {
						Resources resources = getResources();
						if (null != resources) {
							expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							expandedPlaylist = expander
													.setDescription(playlist.getDescription())
													.setLink(playlist.getLink())
													.setImage(playlist.getImage())
													.setAuthor(playlist.getAuthor())
													.addTracks(files, titles, descriptions, trackTypes)
													.build();
						}
					}
					// A cancel that arrives during build shows up here: the result is thrown away
					// and CANCELLED_EXPANDING is reported. A null result with no cancel, as when
					// getResources returned null, ends as ERROR_EXPANDING.
					if (null == expander || !expander.isCancelled()) {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							Intent playlistBroadcast = new Intent();
							playlistBroadcast.setAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistBroadcast.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(playlistBroadcast);
							// The expanded broadcast is already sent, so a failed save only adds
							// an ERROR broadcast afterwards.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.jalrovan.maha.Radio115194.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING before savePlaylist validates its inputs keeps onDestroy away
				// from the file task for the whole job.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME"));
			} else if ("com.jalrovan.maha.Radio115194.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is handled by onStartCommand, instead of
				// onHandleIntent.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Runs on the main thread as the intent arrives rather than after the running job,
			// which is what lets CANCEL interrupt a load or expand.
			if ("com.jalrovan.maha.Radio115194.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != playlistFile) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still handed to the superclass, so it is queued and reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
