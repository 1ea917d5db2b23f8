/*
 * Handles AudioCacheService broadcasts for the Podcast13663 screen. It keeps no state of its own
 * and reads or changes the Activity's package-visible fields directly. Status changes and a loaded
 * cache file redraw the list, and the loaded-file case also starts a CacheSyncTask. A finished or
 * already cached download can start playback when its AUTOPLAY extra is set, and a deletion shows
 * a toast. The download, already-cached and delete cases act only when the FROM_URI extra matches
 * a track in the Activity's current Playlist. An error shows its message.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast13663$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The owning Activity. The branches below read its playlist, audioService and adapter at the
	 * moment each broadcast arrives, so any of them may still be null.
	 */
	final Podcast13663 activity;
	
	public Podcast13663$AudioCacheServiceReceiver(Podcast13663 context) {
		super();
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {										
			// A cached status changed; let's update the view.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			// The adapter stays null until refreshList installs one, so an early broadcast redraws
			// nothing.
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else  if("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			boolean autoPlay = false;
			// Stays -1 when there is no Playlist or the URI is not in it, and -1 skips playback
			// entirely.
			int position = -1; 
							
			if(fromUri != null && fromUri.length() > 0) {
				final Playlist playlist = activity.playlist;							
				
				if(playlist != null) {
					position = playlist.indexOfUri(fromUri);
				}
				
				if(position != -1){
					autoPlay = intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
					
					if(autoPlay) {
						if(activity.audioService != null) {
							// The service is given this Playlist only if it is already bound. The
							// PLAY intent's TRACK_INDEX is a position in this Playlist.
							activity.audioService.setPlaylist(playlist);
							activity.audioService.setPlayerType(2);
							activity.audioService.setAutoResume(true);
						}
						Intent playIntent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, activity, AudioService.class);
						playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);										
						// Both steps are needed: startService delivers the PLAY action, and
						// bindAudioService connects to the service afterwards. It does nothing if
						// a bind is already done or pending.
						activity.startService(playIntent);
						activity.bindAudioService();
					}										
				}
			}
		}
		else if("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
						
			if(fromUri != null && fromUri.length() > 0) {
				final Playlist playlist = activity.playlist;
				int position = -1;

				if(playlist != null) {
					position = playlist.indexOfUri(fromUri);
				}
				
				if(position != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();										
				}						
			}
		}
		else if("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");			
			
			// Only this one cache file name triggers the sync, so LOADED broadcasts for other
			// files are ignored.
			if(fileName != null && fileName.equals("Podcast13663_cache.dat")) {
				// The task receives the Activity's current references, and any of them may be null
				// if the Playlist or a service is not ready yet.
				activity.loadCacheTask = new CacheSyncTask(activity, activity.playlist, activity.audioService, activity.audioCacheService);
				if(activity.loadCacheTask != null) {
					activity.loadCacheTask.execute();
				}						
				
				// We refresh the ListView to reflect which media files have now been cached.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}						
			}
		}
		else if("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Do nothing for now.					
		}
		else if("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action)) {
			final String errorMsg = intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
			
			// A null or empty message produces no toast.
			if(errorMsg != null && errorMsg.length() > 0) {
				Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
			}					
		}			
	}		
	
}
