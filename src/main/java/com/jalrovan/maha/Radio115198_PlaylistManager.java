/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome by broadcast. onHandleIntent sends LOAD to loadPlaylist, EXPAND
 * to a PlaylistExpander built from the static current playlist plus string-array resources, and
 * SAVE to savePlaylist. Successful loads and expansions replace that static playlist. Every status
 * change goes through setStatus, which also stores the status in private shared preferences so the
 * static helpers can read it from any context. CANCEL is acted on in onStartCommand by setting the
 * cancel flag and cancelling the active file or expander.
 */
package com.jalrovan.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio115198_PlaylistManager extends IntentService
{
	/**
	 * Last status this instance set. Broadcasts and onDestroy read this field, while other
	 * components read the stored copy through getStatus.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, which is why it
	 * is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Playlist shared across the process. LOAD and EXPAND replace it on success, EXPAND uses it as
	 * its source, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	public Radio115198_PlaylistManager()
	{
		super("Radio115198_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loaded without cancel or failure and is young enough.
	 * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		try
		{
			boolean newEnough = true;
			// Taken before the load, so the age is measured from when loading began.
			long currentTimeMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.isFailed())
			{
				long ageMillis = currentTimeMillis - playlistFile.timestamp;
				// A maxAgeMillis of 0 or less turns the check off, and a timestamp in the future
				// counts as stale. With the one-day default, a file stamped 30 hours earlier has
				// an age of 108000000 ms, which is above 86400000, so it is STALE and null is
				// returned.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					// The playlist is too old
					newEnough = false;
					setStatus(PlaylistStatus.STALE);
				}
					
				if (newEnough)
				{
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistFile.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException ex)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * With no stored entry the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.jalrovan.maha.Radio115198.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves only with a playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * and returns early; every other path, including an IOException, ends in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so the status is stored before any broadcast the caller
		// sends next.
		SharedPreferences preferences = getSharedPreferences("com.jalrovan.maha.Radio115198.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which step ended in error, plus the
	 * filename and playlist id when given.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, so the file write can run on. A pending or
		// running load is cancelled, and so is a pending or running expansion.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
				{
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.jalrovan.maha.Radio115198.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel raised during the load, through the flag, the file or the expander,
					// turns the outcome into CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
							broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.jalrovan.maha.Radio115198.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				
				Playlist source = currentPlaylist;
				if (source != null)
				{
					playlistId = source.getId();
					int filesId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both the flag extra and a filename other than
					// the empty string.
					boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (!cancelled)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new PlaylistExpander(source.getId(), source.getTitle());
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] types = resources.getStringArray(typesId);
							// The new playlist starts from the source's description, tracks,
							// current index and extras, then takes the tracks from the four
							// resource arrays.
							playlist = playlistExpander.setDescription(source.getDescription()).
								setTracks(source.getTracks()).setTrackIndex(source.getCurrentIndex()).setExtras(source.getExtras()).
								addTracks(files, titles, descriptions, types).build();
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.getId());
						// Drops an expander left by an earlier request, so the check below does
						// not report its cancel a second time.
						playlistExpander = null;
					}
					
					// An expander cancelled from onStartCommand while it was building outranks a
					// built playlist and is reported as CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.jalrovan.maha.Radio115198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.jalrovan.maha.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(broadcastIntent);
						
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.jalrovan.maha.Radio115198.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is set first, so a null playlist or empty filename still moves the status
				// from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.jalrovan.maha.Radio115198.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent works through the queue, so a
			// cancel reaches the running request. super still queues the CANCEL intent, and
			// onHandleIntent ignores it.
			if ("com.jalrovan.maha.Radio115198.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
