/*
 * Turns broadcasts from the audio cache service into actions on the Podcast13666 list screen:
 * redrawing rows, starting playback of a finished download, showing toasts, or reloading the cache
 * table. The activity passes itself in, and onReceive reads its playlist, audioService and list
 * adapter fields directly. Those fields are null until the playlist loads or the services bind, so
 * each branch checks them first. Broadcasts about tracks that are not on the current playlist are
 * ignored.
 */
package com.jalrovan.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast13666$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose fields every branch reads and whose methods it calls; it is set once, in
	 * the constructor.
	 */
	final Podcast13666 activity;

	public Podcast13666$AudioCacheServiceReceiver(Podcast13666 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast13666 activity = this.activity;
		String action = intent.getAction();
		if ("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Animate the download status indicators.
			BaseAdapter adapter = (BaseAdapter) (activity.getListAdapter());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri =
				intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				// -1 is the "not on this playlist" result of indexOfUri. It also stays -1 when no
				// playlist has loaded yet, so a download finishing before the list exists never
				// starts playback.
				int position = -1;
				if (activity.playlist != null) {
					position = activity.playlist.indexOfUri(uri);
				}
				if (position != -1) {
					boolean startPlay = 
						intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
					// Playback starts only when the download was requested with AUTOPLAY true, as
					// the "Download and play" context-menu entry does when the cache service is
					// unbound.
					if (startPlay) {
						// When the service is bound it first gets the playlist and player type 2.
						// The PLAY intent is sent either way, and startAudioService then binds if
						// no bind is in progress.
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.setPlayerType(2);
							activity.audioService.setAutoResume(true);
						}
						Intent playIntent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
								activity, AudioService.class);
						playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						activity.startAudioService();
					}
				}
			}
			
		} else if ("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action)) {
			// Display a Toast notification if this track was on our playlist.
			String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
			// The toast appears only for a URI found on the loaded playlist. Deletions of other
			// tracks pass silently.
			if (uri != null && uri.length() > 0 &&
				 activity.playlist != null && activity.playlist.indexOfUri(uri) != -1) {
				Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
					.show();
			}
		} else if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action)) {
			// Reload the cache table once this podcast's cache file has been loaded.
			String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
			if (filename != null) {
				// Only a LOADED broadcast for this screen's own cache file starts a reload.
				// Broadcasts naming other files fall through with no effect.
				if (filename.equals("Podcast13666_cache.dat")) {
					activity.loadCacheTable();
				
					// Call notifyDataSetChanged() to indicate that
					// the cache info has been loaded.
					BaseAdapter adapter = (BaseAdapter) (activity.getListAdapter());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if ("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
			// Cancelled downloads need no action here.
		} else if ("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action)) {
			// Display a Toast notification.
			String msgError =
				intent.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
			if (msgError != null && msgError.length() > 0) {
				Toast.makeText(activity, msgError, Toast.LENGTH_LONG).show();
			}
		}
	}
}
