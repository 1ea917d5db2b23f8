/*
 * Turns the audio cache service's broadcasts into updates on the Podcast13667 screen it was built
 * with. Status changes and cache-file loads redraw the list. Finished or already-cached downloads
 * may start playback. Deletions and errors show a toast. Each branch reads and writes the
 * activity's package-private fields (playlist, audioService, audioCacheService, cacheLoadTask)
 * directly. The activity registers this receiver in onStart and unregisters it in onStop, so those
 * fields are only touched while the screen is started.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

// AudioCacheServiceReceiver Class

public class Podcast13667$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose fields every branch reads and updates; it is fixed at construction and never
	 * replaced.
	 */
	final Podcast13667 podcast;

	public Podcast13667$AudioCacheServiceReceiver(Podcast13667 activity)
	{
		this.podcast = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		@SuppressWarnings("unused")
		Podcast13667 activity = this.podcast;
		String action = intent.getAction();
		
		// Adapter rows show each track's cache status, so a status change needs only a redraw. The
		// null check covers broadcasts that arrive before updateListAdapter has created an
		// adapter.
		if ("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action) == true)
		{
			BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action) == true
   			|| "com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) == true)
		{
   		// A fresh download and an item that was already cached take the same path. The URI
   		// identifies the track, and playback starts only if that URI is in this screen's playlist
   		// and the broadcast carries AUTOPLAY true.
   		String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
   		
   		if (fromUri != null && fromUri.length() > 0)
			{
   			// Find the downloaded item in the playlist
   			
	   		int selection = -1;
	   		
	   		if (podcast.playlist != null)
	   			selection = podcast.playlist.indexOfUri(fromUri);

	   		// -1 means either that no playlist is loaded yet or that the URI belongs to another
	   		// playlist, and in both cases the broadcast is ignored.
	   		if (selection != -1)
	   		{
	      		boolean autoPlay = intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
	      		
					if (autoPlay == true)
					{
						// When the service is bound, it is pointed at this playlist first, so that
						// the PLAY intent's TRACK_INDEX refers to it. When it is not bound, the
						// intent is still sent and bindAudioService connects afterwards, doing
						// nothing if a bind is already pending.
						if (podcast.audioService != null)
						{
		            podcast.audioService.setPlaylist(podcast.playlist);
	        		   podcast.audioService.setPlayerType(2);
							podcast.audioService.setAutoResume(true);
						}
						
						Intent playIntent = new Intent("com.jalrovan.maha.audio.action.PLAY",
								null, podcast, AudioService.class);
						playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", selection);
						playIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
						podcast.startService(playIntent);
						podcast.bindAudioService();
					}
		 		}
			}
		}
		else if ("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action) == true)
		{
			String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			
   		if (fromUri != null && fromUri.length() > 0)
			{
				int index = -1;
				
				if (podcast.playlist != null)
					index = podcast.playlist.indexOfUri(fromUri);
					
				// The toast appears only for files that belong to this screen's playlist, not for
				// deletions made from other screens.
				if (index != -1)
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action) == true)
		{
			String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			// Only this podcast's cache file triggers a CacheSyncTask and a redraw. Cache files
			// of other playlists are ignored.
			boolean cacheFileLoaded = (filename != null && filename.equals("Podcast13667_cache.dat"));

			if (cacheFileLoaded == true)
			{
				// Each LOADED broadcast for this file stores a new CacheSyncTask in the activity,
				// built from the current playlist and service references. onStop cancels whichever
				// task is stored there at that moment.
				podcast.cacheLoadTask = new CacheSyncTask(podcast, podcast.playlist, podcast.audioService, podcast.audioCacheService);

				if (podcast.cacheLoadTask != null)
					podcast.cacheLoadTask.execute();

				BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		else if ("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action) == true)
		{
		}
		else if ("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action) == true)
		{
   		String error = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");

   		if (error != null && error.length() > 0)
				Toast.makeText(podcast, error, Toast.LENGTH_LONG).show();
		}
	}
}
