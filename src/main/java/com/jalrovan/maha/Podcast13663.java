/*
 * Runs the Podcast13663 episode list screen. It shows a Playlist in a ListView, binds to
 * AudioService for playback and to AudioCacheService for downloads and saved positions. It asks
 * the playlist manager service to load, expand and save the Playlist. onStart binds both services
 * and registers four broadcast receivers, which call back into this Activity's package-visible
 * fields and methods. onStop saves the Playlist while the manager is idle, then unbinds the
 * services and unregisters the receivers. The Playlist arrives either straight from resources in
 * onCreate or later through manager broadcasts, so most methods first check playlist, audioService
 * and audioCacheService for null.
 */
package com.jalrovan.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast13663 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * -1 means not yet resolved. onCreate resolves it once, and it is then passed to ActionBarHelper
	 * for the action bar, app name and share text.
	 */
	int colorScheme = -1;	
	
	/**
	 * This class only ever sets it to null, in onStop. While it is null, AudioServiceReceiver
	 * drops position updates entirely.
	 */
	SeekBar seekBar;
	/**
	 * AudioServiceReceiver looks this up lazily and caches it here.
	 */
	TextView timeCurrentView;	
	
	// TextView showing the track title or status text.
	private TextView trackTitleView;
	// ImageView for background.
	private ImageView backgroundImage;	
	// To reuse a Toast.
	private Toast toast = null;	
	
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true. While it is null,
	 * showRefreshProgress records progressPending instead of changing the menu.
	 */
	private MenuItem refreshMenuItem;
	
	// Flag for whether we are retaining our activity instance.
	private boolean retainingInstance;
	// State of ListView.
	private Parcelable listState;
	
	// Indicates whether we should display a "Refresh" action on ActionBar.
	private boolean needRefreshAction;
	// Indicates whether we should display a progress indicator once the "Refresh" action is available.
	private boolean progressPending;
	// Indicates whether the playlist can be re-expanded to a list of items.
	private boolean playlistExpandable;
	// Indicates whether the playlist should be immediately started once loaded.
	boolean autoPlayPending;
	
	// How far the track info dialog is scrolled.
	int trackInfoScrollY;
	
	/**
	 * Read from the default display at the end of onCreate; it stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	
	// Text that's displayed in the status bar (TextView).
	private String statusText;	
	
	/**
	 * Whether download actions are offered in the context menu.
	 */
	private static boolean downloadActionsEnabled = true;	
		
	// Show "Set As Notification Sound" option in context menu?
	private boolean notificationMenuEnabled = false;

	// Show "Share" option in context menu?	
	private boolean shareEnabled = true;
	// Display "Share" action in Action Bar?
	private boolean shareActionEnabled = false;	
	
	boolean resumeAfterRestore = false;	
	
	/**
	 * Added to every ListView position to get the Playlist index, both in the context menu and on
	 * list clicks.
	 */
	private int listOffset;
	
	/**
	 * Shared by all instances. onCreate uses it to resolve the "button_grid" resource id for the
	 * action bar setup.
	 */
	private static ThemeResolver resourceLookup = new ThemeResolver(); 		
 	
	/**
	 * Creates and returns a sharing message, based on an AudioItem instance (may be null).
	 * 
	 * @param item An AudioItem instance, or null, if just a general message is needed.
	 * @return A String containing a message to be used in a sharing Intent.
	 */
	private String describeTrack(AudioItem item) {
		// desc stays empty for a null item, and for an untitled item whose URI is null or empty.
		String desc = "";
		if(item != null) {
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				desc = title;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String date = item.getDate();				
				
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasDate = ((date != null) && (date.length() > 0));

				// Example: title "Ep 1", album "Show", no artist and a date give "Ep 1 (Show,
				// <abbreviated date>) <uri>". With only an artist the result is "Ep 1 (Artist)
				// <uri>".
				if(hasAlbum || hasArtist || hasDate) {
					desc += " (";
					if(hasAlbum) {
						desc += album;
						long value;
						
						if(hasArtist) desc += ", " + artist;
						if(hasDate) {
							// The parse result is dereferenced directly, so the date string must
							// be one DateParser turns into a Date. The epoch milliseconds are
							// formatted as an abbreviated date.
							value = DateParser.parse(date).getTime();
							desc += ", " + DateUtils.formatDateTime(this, value, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);											
						}					 
					}
					else if(hasArtist) {
						desc += artist;
						
						if(hasDate) {
							long value = DateParser.parse(date).getTime();
							desc += ", " + DateUtils.formatDateTime(this, value, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
						}					
					}
					else if(hasDate) {
						long value = DateParser.parse(date).getTime();
						desc += DateUtils.formatDateTime(this, value, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);						
					}
					desc += ")";
				}
				// desc already holds the non-empty title here, so this space always separates the
				// description from the URI.
				if(desc.length() > 0) {
					desc += " ";
				}
				desc += item.getUri();
			}
			else {
				// An untitled item is described by its URI alone, with no parenthesised details.
				String fileName = item.getUri();
							
				if(fileName != null && fileName.length() > 0) {
					desc = fileName;
				}
			}
		} 
		// Every path ends here, so even a null item yields the listening_to text, with desc as its
		// argument.
		return getString(R.string.listening_to, desc);
	}	
	
	/**
	 * Sets an audio file to be used either as a ringtone, notification sound, or alarm sound.
	 * 
	 * @param index The position of the file in the Playlist.
	 * @param type One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, or
	 * RingtoneManager.TYPE_NOTIFICATION.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();		
		AudioItem item = null;
		
		// Checked before anything else: without mounted external storage, the toast names the
		// requested sound type via getRingtoneTypeName.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);	
				}
				if(item != null) {
					// Live streams are rejected before any service is started.
					if(item.getTrackType().isLiveStream()) {
						CharSequence text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}
					TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// True only when a TelephonyManager exists and reports PHONE_TYPE_NONE. In
					// that case only the ringtone type is refused, while notification and alarm
					// sounds still go through.
					boolean usingWifi = (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
					
					// A device without telephony cannot use a ringtone.
					if(!usingWifi || type != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService does the work, and its RINGTONE_SET and ERROR
						// broadcasts go to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM", item);
						// The Playlist id is passed as the folder the file belongs to.
						intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						intent.putExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} 
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();						
				}
			}
			else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
			}
		}
		else {
			CharSequence text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}		
	
	/**
	 * Starts the playlist manager service to load a previously saved Playlist from a file.
	 * 
	 * @param maxAge The maximum age in milliseconds of a saved Playlist that may still be used.
	 */
	private void loadPlaylist(long maxAge) {
		// The answer comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast to PlaylistManagerReceiver. NOT_LOADED leads to expandPlaylist.
		final Intent intent = new Intent("com.jalrovan.maha.Podcast13663.PlaylistManager.action.LOAD", null, this, Podcast13663_PlaylistManager.class);	
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Podcast13663_playlist.json");
		// onCreate passes 0 when it is restoring track-info state, and one day otherwise.
		// onRestart always passes one day.
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}	

	/**
	 * Refreshes the ListView using a new Playlist instance (or sets up its Adapter if one does not exist).
	 * 
	 * @param list The ListView to refresh.
	 */
	void refreshList(ListView list) {
		if(list != null) {
			// The first call creates the adapter with the current playlist and cache service,
			// either of which may still be null. Later calls swap only the Playlist into the
			// existing adapter.
			if(getListAdapter() == null) {
				final PodcastListAdapter newAdapter = new PodcastListAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast13663);
				setListAdapter(newAdapter);				
			}
			else {
				final PodcastListAdapter storeAdapter = (PodcastListAdapter)getListAdapter();
				if(storeAdapter != null) {
					storeAdapter.setPlaylist(playlist);
					// The cache listener is attached only once the service is bound. onStop
					// detaches it again with null.
					if(audioCacheService != null) {
						storeAdapter.setAdapterListener(audioCacheService);
					}
				}
			}
			final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if(pref != null) {
				// Restores the index and pixel offset written by savePlaybackState. Missing keys
				// default to 0, which scrolls to the top.
				final int listIndex = pref.getInt("listIndex", 0);
				final int listTop = pref.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);								
			}
			
			// If the autoPlayPending flag is set, we try to start playback immediately.
			if(autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Autoplay starts track 0 only if the service is stopped, or paused on a different
				// Playlist. A service that is playing is left alone. The flag is cleared once
				// checked, so it fires at most once.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}										
				autoPlayPending = false;										
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service and the Playlist, stores it, and shows an optional message.
	 * 
	 * @param repeatMode The new repeat mode.
	 * @param message A message to show in a Toast, or null.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service and the Playlist are updated together so they agree on the mode.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);	
		}				
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// The mode is stored as its enum name in the "com.jalrovan.maha.SoundBoardActivity"
		// preferences file, not in the per-Activity preferences used by savePlaybackState.
		final SharedPreferences prefs = getSharedPreferences("com.jalrovan.maha.SoundBoardActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}		
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				// A single Toast is created once and reused, so repeated taps replace its text
				// instead of stacking new toasts.
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}		
		
	/**
	 * Shows the given text in the track title view.
	 * 
	 * @param title The text to show.
	 */
	void setTrackTitle(String title) {
		// The text is kept so onSaveInstanceState can store it and onCreate can show it again
		// after recreation.
		statusText = title;		
		// The view is looked up lazily. playTrack and onStop reset the cached reference, which
		// forces a fresh lookup on the next call.
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);			
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}		
	
	/**
	 * Returns true if a cached copy of the given file exists.
	 * 
	 * @param uri The location of the file.
	 */
	boolean isCachedFileAvailable(String uri) {
		// Short-circuit order matters: getPath is only reached with a bound service and
		// a non-empty URI.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Starts an AudioService to play a file corresponding to an AudioItem in this Activity's ListView.
	 * 
	 * @param index The position of the AudioItem in the ListView.
	 */
	final void playTrack(int index) {
		Intent intent = null;
		
		if(playlist != null) {
			// The Playlist's current index is set before the service receives the Playlist.
			playlist.setCurrentIndex(index);	
		}
		// getListAdapter() is dereferenced directly, so this must only run after refreshList has
		// installed an adapter.
		final AudioItem item = (AudioItem)getListAdapter().getItem(index);				
		
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoResume(true);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", index);
			// See if we have a stored offset for this file.
			if(audioCacheService != null) {
				int millisecs = audioCacheService.getProgress(item.getUri()); 
				
				// Only non-negative stored progress is sent. For example, a reset progress of 0
				// still produces SEEK_TO 0, so the track starts from the beginning.
				if(millisecs >= 0) {
					intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", millisecs);
				}
			}
			startService(intent);						
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			// Binds with the same play intent when no binding exists. serviceBinding marks the
			// bind as pending, and onStop unbinds it even before it completes.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);				
			}					
		}								
	}	
	
	/**
	 * Gives a newly loaded Playlist to a running AudioService, keeping the service's current track and player state.
	 * 
	 * @param newPlaylist The new Playlist.
	 */
	void updateServicePlaylist(Playlist newPlaylist) {
		// If there is no service or no new Playlist, nothing happens.
		if(audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			
			if(oldPlaylist != null) {
				Playlist.prepareComparison();
				
				// This compares the service's Playlist with the Activity's playlist field. On a
				// match only the player state below is copied. A mismatch that isSamePlaylist also
				// rejects returns early, so the service keeps its old Playlist.
				if(!oldPlaylist.matches(playlist)) {
					if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					
					// The old index is trusted only if its item is still the service's current
					// item. Otherwise that item is found in the new Playlist by indexOf, then by
					// URI. For example, if the track moved from index 3 to index 5, the lookup
					// yields 5.
					if(index == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						// The stored index may be stale, so look up the service's current item in the new Playlist.
						final AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// isValidIndex filters out -1, so a track that was not found leaves the new
					// Playlist's current index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied whenever the service already held a Playlist,
				// matched or not.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Unless the method returned early above, the service always ends up holding the new
			// Playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}
	
	/**
	 * Returns the type of media for a given value, for example, "notification sound" for RingtoneManager.TYPE_NOTIFICATION.
	 * 
	 * @param type One of the values from RingtoneManager corresponding to one of the media types (ringtone, notification, alarm).
	 * @return The name of the type of media, for example, "notification sound" for RingtoneManager.TYPE_NOTIFICATION.
	 */
	private String getRingtoneTypeName(int type) {
		String text = null; 
		
		// Any other type throws IllegalArgumentException, so callers must pass one of the three
		// RingtoneManager constants.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;				
			case RingtoneManager.TYPE_NOTIFICATION:
				text= getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text= getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);										
		}
		return text; 
	}		
	
	/**
	 * Expands the Playlist from the track lists in this app's resources.
	 */
	final void expandPlaylist() {
		PlaylistExpander expander = null;
		Intent intent = null;
		Playlist newPl = null;

		intent = new Intent("com.jalrovan.maha.Podcast13663.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13663_PlaylistManager.class);

		expander = new PlaylistExpander(this);
		// Unlike the direct path in onCreate, this builder gets no setTracks call. The resource
		// array ids travel to the manager service in the intent instead.
		newPl = expander.setId("Podcast13663/podcast_playlist_492297_495624_13663")
			.setExpandMode(ExpandMode.MANUAL)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner("com.jalrovan.maha.Podcast13663_Episode")
			.build();
		
		if(newPl != null) {
			// The slot is filled before startService. PlaylistManagerReceiver reads it back with
			// getCurrentPlaylist on PLAYLIST_EXPANDED.
			Podcast13663_PlaylistManager.setCurrentPlaylist(newPl);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13663_track_files);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13663_track_titles);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13663_track_descriptions);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13663_track_types);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Podcast13663_playlist.json");
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);			
			
			// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			showRefreshProgress();
		}
		else {
			// If building fails, the list is refreshed with whatever Playlist the Activity already
			// holds, which may be null.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}				
	}
	
	/**
	 * Returns the current shuffle mode to be used for a newly expanded Playlist.
	 */
	final PlaylistMode getShuffleMode() {
		// The mode is taken from the Activity's Playlist first, then from the service's mode, and
		// defaults to SEQUENTIAL when neither exists.
		PlaylistMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.getPlaylistMode();				
			}
			else if(audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			}
			else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}	
	
	/**
	 * Saves current list position and playback state in the preferences.
	 */
	private void savePlaybackState() {
		int pos = getListView().getFirstVisiblePosition();
		// The first child's top offset lets refreshList restore the exact scroll with
		// setSelectionFromTop. It is 0 when the list has no children.
		View item = getListView().getChildAt(0);
		int top = (item == null) ? 0 : item.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", pos);
				editor.putInt("listTop", top);					
				if(playlist != null) {
					// Player state and current index are stored only when a Playlist exists,
					// alongside the scroll keys.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());					
				}				
				// commit writes synchronously, so the values are on disk before onPause or a
				// refresh continues.
				editor.commit();						
			}
		}		
	}
	
	/**
	 * Returns true if the Playlist in this Activity is the one held by the AudioService.
	 */
	final boolean isPlaylistPlaying() {
		if(audioService != null && playlist != null) {
			// Only Playlist identity is checked here. It returns true even when the service is
			// paused or stopped while holding this Playlist.
			if(playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Creates and returns an Intent that can be used for an action to share the currently playing audio media.
	 * 
	 * @return  An Intent for the sharing action.
	 */
	private Intent createShareIntent() {
		Intent intent = null;
		String message = "";
		
		// The message is chosen in order: an active service's now-playing text plus the current
		// URI, then the Activity's current item via describeTrack, then the app name.
		if((audioService != null) && audioService.isActive()) {
			String title = audioService.getNowPlayingText();				
			// The no_track placeholder is never shared as a title.
			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null) {
				if(message.length() > 0)
					message = message + " ";
				message = message + item.getUri();
			}					
		} 
		else if(playlist != null && playlist.getCurrentIndex() != -1) {
			message = describeTrack(playlist.getCurrentItem());
		}
		
		// Reached when no source produced text, for example with no service and no current index
		// (-1).
		if(message.length() == 0) {
			String name = ActionBarHelper.getAppName(this, colorScheme);	
			message = getString(R.string.listening_to, name);			
		}				
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}
	
	/**
	 * Shows an indeterminate progress indicator in place of the "Refresh" action.
	 */
	private void showRefreshProgress() {
		// If the menu is not built yet, progressPending lets onCreateOptionsMenu show the spinner
		// later.
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}		
	}	
	
	/**
	 * Hides the indeterminate progress indicator and shows the "Refresh" action.
	 */
	final void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}		
		// The pending flag is cleared too, so a menu created later does not bring the spinner
		// back.
		progressPending = false;
	}	
	
	/**
	 * Starts the playlist manager service to save the Playlist in this Activity object to a file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.jalrovan.maha.Podcast13663.PlaylistManager.action.SAVE", null, this, Podcast13663_PlaylistManager.class);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Podcast13663_playlist.json");
		// The manager's static slot is overwritten with this Activity's playlist, possibly null,
		// before the SAVE request is sent.
		Podcast13663_PlaylistManager.setCurrentPlaylist(playlist);			
		startService(intent);
	}	
	
	/**
	 * Binds to the AudioService, if it is not already bound or being bound.
	 */
	final void bindAudioService() {
		// Both flags together prevent a second bind while one is done or pending. onStop resets
		// both.
		if(!serviceBound && !serviceBinding) {								
			serviceBinding = true;
			Intent intent = new Intent("com.jalrovan.maha.audio.action.START", null, this,  AudioService.class);
			intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}							
	}			
	
	// Indicates whether the track info is showing.
	boolean showingTrackInfo;
	
	// View of the track info dialog.
	private View trackInfoView;
	
	// Fields to store information about track info dialog currently showing.
	AudioItem trackInfoItem; 
	/**
	 * These track-info fields are written to the Bundle in onSaveInstanceState and read back in
	 * onCreate, so dialog 2 can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;	
	
	// Task for getting info about an AudioItem.
	AsyncLoadTask activeTask;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before the default back handling finishes the Activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	// BroadcastReceiver for messages from the playlist manager service.
	private Podcast13663$PlaylistManagerReceiver playlistManagerReceiver;		
	
	/**
	 * Whether an AudioCacheService is bound to this Activity.
	 */
	boolean cacheServiceBound;
	// Whether the AudioCacheService is in the process of being bound.
	boolean cacheServiceBinding;		
	
	/**
	 * Callback for ServiceConnection to detect when an AudioCacheService has been bound or unbound.
	 */
	private ServiceConnection cacheConnection = new Podcast13663CacheServiceConnection(this);
	/**
	 * The bound AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	// BroadcastReceiver for messages from AudioCacheService.
	private Podcast13663$AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Task started when the AudioCacheService has loaded its cache file.
	 */
	CacheSyncTask loadCacheTask;		
	
	AdapterListener adapterListener;
	
	// BroadcastReceiver for receiving messages from AudioService about playback.
	private Podcast13663$AudioServiceReceiver audioServiceReceiver;
	// BroadcastReceiver for receiving messages from SetRingtoneService.
	private Podcast13663$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Whether an AudioService is bound to this Activity.
	 */
	boolean serviceBound = false;
	// Whether the service is in the process of being bound.
	boolean serviceBinding = false;
	
	/**
	 * Created with the thread that constructs the Activity, so runnables posted from
	 * onPrepareDialog run later on that same thread.
	 */
	private final Handler handler = new Handler();	
	
	// Show "Set As Ringtone" option in context menu?
	private boolean ringtoneMenuEnabled = false;
	
	// Show "Set As Alarm Sound" option in context menu?
	private boolean alarmMenuEnabled = false;
	
	// The preferred playback source.
	private PlayMode playbackSource = PlayMode.STREAM;
	
	/**
	 * Callback for ServiceConnection to detect when an AudioService has been bound or unbound.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	/**
	 * The bound AudioService.
	 */
	AudioService audioService;	
    
	/**
	 * The Playlist shown in the ListView.
	 */
	Playlist playlist;	
	
	/**
	 * Stopped in onStop along with the other view-related teardown.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new Podcast13663ProgressTick(this));
	
	Runnable progressUpdater = new Podcast13663ProgressRunnable(this);	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
				
		// Resolved only once per instance; the value then themes the action bar, the app name and
		// the share text.
		if (colorScheme == -1) {
			colorScheme = ActionBarHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			// The resolved id is handed to ActionBarHelper for the action bar setup.
			final int resId = resourceLookup.resolve(this, "button_grid");
			ActionBarHelper.setupActionBar(actionBar, false, resId);
			ActionBarHelper.applyTheme(this, actionBar, colorScheme);				
		}		
				
		ListView list = getListView();
				
		// Register the ListView for creating context menus.
		registerForContextMenu(list);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageLoader.loadImage(
				backgroundImage, 
				getResources(), 
				R.drawable.podcast13663_background_image
			);
		}			
		
		View view = findViewById(R.id.background_frosting);
		if(view != null) {
			view.setBackgroundColor(0x7F333333);
		}		
		
		boolean trackInfoPending = false;
		
		// A non-null Bundle means the Activity is being recreated, so dialog, status and refresh
		// flags are restored before any Playlist work.
		if(savedInstanceState != null) {
			// See if we are recreating from a configuration change.
			trackInfoPending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				trackInfoPending = true;
			}			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Text for status bar
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");			
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}		
		autoPlayPending = false;
		// If the manager service is already loading or expanding, no new request is sent. The
		// Playlist is left to PlaylistManagerReceiver, and only flags and the spinner are
		// restored.
		if(!Podcast13663_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13663_track_types, R.array.Podcast13663_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is used, unless we are being recreated.
				long age = (showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(age);				
			}
			else {
				// Create the Playlist directly from the track lists in the resources.
				playlist = new PlaylistExpander(this).setId("Podcast13663/podcast_playlist_492297_495624_13663")
						.setTracks(this, R.array.Podcast13663_track_files, R.array.Podcast13663_track_titles, R.array.Podcast13663_track_descriptions, R.array.Podcast13663_track_types)
						.setExpandMode(ExpandMode.MANUAL)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner("com.jalrovan.maha.Podcast13663_Episode")
						.build();
				
				// On this path the Playlist exists immediately, so the list is filled without
				// involving the manager service.
				refreshList(list);
			}						
		}
		else {
			// The flags are recomputed only on a fresh start. On recreation the values read from
			// the Bundle above are kept.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13663_track_types, R.array.Podcast13663_track_files);
			}
			if(Podcast13663_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}				
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);				
		
		final LinearLayout mainView = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.onCreate(this, mainView);
		
		ThemeHelper.apply(this);
		
		// The rotation is recorded once per creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onClick(View anchor) {
		Intent intent = null;		
		
		if(anchor != null) {
			int id = anchor.getId();
			if(id == R.id.play) {
				// The service first receives this Activity's Playlist. TRACK_INDEX is that
				// Playlist's current index, or 0 when there is no Playlist.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);					
					startService(intent);					
				}				
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);															
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// When the service holds this Playlist, rewind goes to the service. Otherwise only
				// the Playlist's own cursor moves and the rows redraw. The next button follows the
				// same rule.
				if(isPlaylistPlaying()) {
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());					
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.moveToPrevious();	
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle_box) {
				// The mode toggles, so SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL. Only the Activity's Playlist is changed here.
				PlaylistMode shuffleMode = getShuffleMode();					
				CharSequence text; 
	
				if(shuffleMode == PlaylistMode.SEQUENTIAL) {
					shuffleMode = PlaylistMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = PlaylistMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
				if(playlist != null) {
					playlist.setPlaylistMode(shuffleMode);
				}
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
			else if(id == R.id.indicator_repeat_box) {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a Playlist the cycle
				// starts from OFF.
				final RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AudioCacheService storeService = audioCacheService;
		boolean result = false;
		
		// onCreateContextMenu passes the ListView position as each item's id and uses the group id
		// to pick the action.
		int index = item.getItemId();
		if(index != -1) {		
			result = true;
			// For example, row 2 with listOffset 0 addresses Playlist index 2.
			int adjIndex = index + listOffset;
			
			final int groupId = item.getGroupId();
			switch(groupId) {
				case 1:
					// Each sound-type action runs only while its menu flag is enabled.
					if(ringtoneMenuEnabled) {
						setAsRingtone(adjIndex, RingtoneManager.TYPE_RINGTONE);						
					}
					break;
				case 2:
					if(notificationMenuEnabled) {
						setAsRingtone(adjIndex, RingtoneManager.TYPE_NOTIFICATION);						
					}
					break;
				case 3:
					if(alarmMenuEnabled) {
						setAsRingtone(adjIndex, RingtoneManager.TYPE_ALARM);						
					}
					break;
				case 4:
					if(shareEnabled) {
						Intent shareIntent = null;
						
						if(playlist != null) {
							AudioItem selectedItem = playlist.getItem(adjIndex);
							if(selectedItem != null) {
								final String description = describeTrack(selectedItem);
								final String message = (description.length() == 0)
										? getString(R.string.listening_to, ActionBarHelper.getAppName(this, colorScheme)) : description;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();									
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();																
						}	
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;					
				case 6:
					if(playlist != null) {
						final AudioItem selectedItem = playlist.getItem(adjIndex);
						
						if(selectedItem != null) {
							selectedItem.getTrackType().isLiveStream();
							// The item is stored in trackInfoItem. showDialog(3) leads to
							// onPrepareDialog, which starts the fetch for it.
							trackInfoItem = selectedItem;
							// Show the "getting track info" dialog.
							showDialog(3);
						}
					}				
					break;
				case 11:
					if(playlist != null) {
						final AudioItem selectedItem = playlist.getItem(adjIndex);
						
						if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
							// A bound cache service downloads directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts AudioCacheService, and its
							// DOWNLOADED broadcast may start playback through the cache receiver.
							if(storeService != null) {
								storeService.download(selectedItem.getUri(), false, true);
							}
							else {
								Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);
								startService(intent);
							}
						}					
					}
					break;
				case 12:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(adjIndex);
						
						if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
							if(storeService != null) {
								storeService.download(selectedItem.getUri(), false, false);
							}
							else {
								Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
								startService(intent);
							}
						}					
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; unlike download and delete, there is
					// no intent fallback.
					if(playlist != null && storeService != null) {
						AudioItem selectedItem = playlist.getItem(adjIndex);
						
						if(selectedItem != null) {
							storeService.cancelDownload(selectedItem.getUri());
						}
					}
					break;					
				case 14:
					// Groups 14 and 15 both play the chosen row.
					playTrack(adjIndex);					
					break;
				case 15:
					playTrack(adjIndex);
					break;
				case 16:
					if(audioService != null && playlist != null) {
						boolean selected = false;							
						
						// Pause and stop act only when the row is the current track of the
						// Playlist the service holds.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjIndex)) {
							selected = true;
						}
						if(selected) {
							audioService.setPlayerType(2);
							audioService.setAutoResume(true);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);							
						}
					}	
					break;
				case 17:
					if(audioService != null && playlist != null) {
						boolean selected = false;							
						
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjIndex)) {
							selected = true;
						}						
						if(selected) {
							audioService.setPlayerType(2);
							audioService.setAutoResume(true);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}	
					break;
				case 18:
					if(audioService != null && playlist != null) {
						boolean selected = false;
						boolean updated = false;							
						
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjIndex)) {
							selected = true;
						}						
						if(selected) {
							audioService.setPlayerType(2);
							audioService.setAutoResume(true);
							// For the current track, playback seeks to 0 and the stored offset is
							// reset. The next branch only resets the offset, so playTrack later
							// sends SEEK_TO 0.
							audioService.seekTo(0);
							if(storeService != null) {
								storeService.setProgress(playlist.getItemUri(adjIndex), 0);
							}
							updated = true;
						}
						else if(storeService != null) {
							storeService.setProgress(playlist.getItemUri(adjIndex), 0);
							updated = true;
						}
						if(updated) {
							final BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}	
					break;					
				case 19:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(adjIndex);
						
						if(selectedItem != null) {
							if(storeService != null) {
								storeService.deleteCachedFile(selectedItem.getUri());
							}
							else {
								// When the cache service is not bound, a DELETE intent is used.
								// The resulting DELETED broadcast shows a toast through the cache
								// receiver.
								Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);					
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;			
	}		
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast relies on the ListView registered in onCreate being the only source of context
		// menus.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position;		
		final int offPosition = position + listOffset;
		AudioItem item = null;
		
		// If there is no Playlist or the index is invalid, no items are added at all, Share
		// included.
		boolean enableMenu = (playlist != null && playlist.isValidIndex(offPosition)); 
		
		// Menu group ids: 4 share, 11 download and play, 12 download, 13 cancel download, 14 stream,
		// 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		if(enableMenu) {
			item = playlist.getItem(offPosition);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());	
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}						
			
			CacheStatus cacheStatus;			
			AudioCacheService storeService = audioCacheService;
			boolean enable = false;
			
			// Without a bound cache service, only Share is offered.
			if(storeService != null) {
				// The first branch covers downloadable remote items that are not cached. The else
				// branch covers cached, local or non-downloadable items.
				if(item != null && item.isDownloadable() && !item.isLocalFile() && !storeService.isCached(item.getUri())) {
					if(downloadActionsEnabled) {
						String sourceUri = item.getUri();
						// Download options are only offered if the item isn't already queued, downloading, downloaded or playing.
						if((storeService != null) && ((cacheStatus = storeService.getStatus(sourceUri)) != CacheStatus.QUEUED) && 
								(cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) &&
								(cacheStatus != CacheStatus.PLAYING)) 
						{
							enable = true;
						}
						
						if(enable) {
							// Download-and-play is hidden while the item is streaming, but plain
							// download is still offered.
							if(storeService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);							
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);											
						}					
					}
					
					boolean serviceActive = false; 
					String sourceUri = item.getUri();
					
					// Cancel is offered only while a download is running.
					if((storeService != null) && ((cacheStatus = storeService.getStatus(sourceUri)) == CacheStatus.DOWNLOADING)) {
						serviceActive = true;
					}						
					
					if(serviceActive) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);						
					}
					
					CacheStatus status;
					String location = item.getUri();					
					enable = false;					
					
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					if((storeService != null) && ((status = storeService.getStatus(location)) != CacheStatus.STREAMING) &&
							(status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)) 
					{
						enable = true;
					}						
					
					if(enable) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);						
					}											
					// Pause, stop and rewind options apply when the item is the service's current item.
					boolean playlistSelected = false;
					
					if((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
						playlistSelected = true;
					}
					
					boolean selected = false; 
					
					if(playlistSelected && (playlist.isCurrentIndex(offPosition) == true)) {
						selected = true;
					}
					boolean showAll = false;
					
					// showAll is true only when audioService was non-null, so the calls on it
					// below cannot reach a null service.
					if(selected) {
						showAll = true;
					}				
					// Pause item if currently playing.
					if(showAll && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}									
					// Context menu item for stopping the audio.
					if((showAll) && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);								
						}
					}
					else {
						// For a row that is not current, rewind appears only if a positive stored
						// offset exists.
						int offset = storeService.getProgress(item.getUri());
						if(offset > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}								
				}
				else {
					boolean playlistSelected = false;
					if((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
						playlistSelected = true;
					}
					boolean selected = false;
					if(playlistSelected && (playlist.isCurrentIndex(offPosition) == true)) {
						selected = true;
					}
					// The player state is read from the Activity's Playlist, not from the service.
					PlayerState state = null;
					if(playlist != null) {
						state = playlist.getPlayerState();	
					}
					// Play item.
					if(!selected || state != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}										
					if(selected) {
						// Pause item if currently playing.
						boolean showPause = false;						
						// Pause is offered while preparing as well as while playing.
						if(state == PlayerState.Playing || state == PlayerState.Preparing) {
							showPause = true;
						}
						if(showPause) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}															
						// Context menu item for stopping the audio.
						if(state != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && (audioService.getPosition() > 0)) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);								
						}												
					}
					else {
						// As in the first branch, rewind here depends on the stored offset being
						// above 0.
						int offset = storeService.getProgress(item.getUri());
						if(offset > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}						
					}
					// Delete option.
					if(item != null && storeService.isCached(item.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}				
			}
			if(shareEnabled) {
				// Share is added for every valid row and does not depend on the cache service.
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;			
		case 2:
			// Track info dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
										.setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new Podcast13663TrackInfoOkListener(this))
										.setOnCancelListener(new Podcast13663TrackInfoCancelListener(this))
										.create();
			break;
		case 3:
			// Progress dialog shown while track info is fetched.
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);	
			// Dialog 3 is the progress dialog whose preparation starts the info fetch.
			progressDialog.setOnCancelListener(new CancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);			
		}
		return dialog;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// The share intent is captured when the menu is created, so it reflects the track playing
		// at that moment.
		if(shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				final ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}		
		ActionBarHelper.addMenuItems(inflater, menu, true);
		// Refresh appears only when the Playlist is expandable. A spinner requested before the
		// menu existed is shown now.
		if(needRefreshAction){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		if(activeTask != null) {
			// The pending info fetch is cancelled and its reference dropped along with the other
			// references.
			activeTask.cancel(true);
			activeTask = null;
		}
		trackInfoItem = null;
		audioService = null;
						
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		final int adjPosition = position + listOffset;
		
		// A negative index never reaches the episode screen.
		if(adjPosition >= 0) {
			final Intent intent = new Intent(this, Podcast13663_Episode.class);				
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", adjPosition);
			// The Playlist is handed over through the manager's static slot, and TRACK_INDEX
			// selects the row.
			Podcast13663_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityLifecycleHelper.startDelayed(this, new DelayedStart(this, intent));										
		}					
		super.onListItemClick(list, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		Intent intent = null;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				consumed = true;
				break;												
			case R.id.refresh:
				consumed = true;
				// The scroll state is saved first so refreshList can restore it after the
				// re-expand.
				savePlaybackState();
				expandPlaylist();
				break;
			case R.id.share:
				startActivity(createShareIntent());
				consumed = true;
				break;			
			case R.id.shuffle_mode_on:
				PlaylistMode shuffleOn = PlaylistMode.SHUFFLE;
				if(playlist != null) {
					consumed = true;
					playlist.setPlaylistMode(shuffleOn);
				}
				break;				
			case R.id.shuffle_mode_off:
				PlaylistMode shuffleOff = PlaylistMode.SEQUENTIAL;
				if(playlist != null) {
					consumed = true;
					playlist.setPlaylistMode(shuffleOff);
				}
				break;				
			case R.id.repeat_mode_off:
				if(playlist != null) {
					consumed = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					consumed = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					consumed = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.goto_current_track:
				intent = null;
				
				if(playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					final int index = playlist.getCurrentIndex();
					// This is the same test onPrepareOptionsMenu uses to decide whether the item
					// is visible.
					if(isPlaying && index != -1) {
						intent = new Intent(Podcast13663.this, Podcast13663_Episode.class);				
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);						
						Podcast13663_PlaylistManager.setCurrentPlaylist(playlist);				
						startActivity(intent);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			default:
				break;
		}
		// Unconsumed items go to ActionBarHelper, then to the superclass.
		return consumed || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}	
		
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		
		// The scroll position and the player state are persisted every time the Activity leaves
		// the foreground.
		savePlaybackState();
		
		retainingInstance = false;
	}		
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills in the title and then each optional section.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);						
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));											
					}
				} 				
				// The artist, album, year, shoutcast and description sections each hide their
				// heading, line and text with GONE when their value is null or empty.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);				
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);																	
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);																			
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);																																						
					}
				} 
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);									
					}
					if(line != null) {
						line.setVisibility(View.GONE);																			
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);																																						
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);								
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);																	
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);																			
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);																																						
					}
				} 
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);									
					}
					if(line != null) {
						line.setVisibility(View.GONE);																			
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);																																						
					}
				}				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);																	
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);																			
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);																																						
					}
				} 
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);									
					}
					if(line != null) {
						line.setVisibility(View.GONE);																			
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);																																						
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);																	
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);																			
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);																																						
					}
				} 
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);									
					}
					if(line != null) {
						line.setVisibility(View.GONE);																			
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);																																						
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView fullText = (TextView)trackInfoView.findViewById(R.id.description_text);																			
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);																	
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);																			
					}
					if(fullText != null) {
						fullText.setText(trackInfoDescription);
						fullText.setVisibility(View.VISIBLE);		
						
						// Restore the ScrollView position once the description is showing.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The restorer is posted rather than run now, so the scroll happens
							// after this preparation pass.
							scrollView.post(new Podcast13663ScrollPositionRestorer(this, scrollView));
						}
					}
				} 
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);									
					}
					if(line != null) {
						line.setVisibility(View.GONE);																			
					}
					if(fullText != null) {
						fullText.setVisibility(View.GONE);																																						
					}
				}
			}
		}
		else if(id == 3) {
			// One task is chosen per item: LiveStreamTask for live streams, AssetInfoTask for
			// assets and RemoteInfoTask otherwise. Each reports to TrackFetchCallback.
			if(trackInfoItem != null) {
				final AudioItem saveTrackInfoItem = trackInfoItem;				
				boolean isLiveStream = trackInfoItem.getTrackType().isLiveStream();
				
				if(isLiveStream) {
					trackInfoItem = saveTrackInfoItem;
					final TrackFetchCallback callback = new TrackFetchCallback(this, saveTrackInfoItem);						
					LiveStreamTask task = new LiveStreamTask(callback);
					activeTask = task;
					task.execute(saveTrackInfoItem.getUri());										
				}
				else {
					trackInfoItem = saveTrackInfoItem;
					final TrackFetchCallback fetchCallback = new TrackFetchCallback(this, saveTrackInfoItem);
					final boolean showLocal = saveTrackInfoItem.isAsset();				
					
					if(showLocal) {
						AssetInfoTask task = new AssetInfoTask(fetchCallback);
						activeTask = task;
						try {
							String fileName = saveTrackInfoItem.getUri();
							
							// Until the Playlist is back (after a rotation), the screen's own folder is used.
							String assetDirectory = (playlist != null) ? playlist.getId() : "Podcast13663/podcast_playlist_492297_495624_13663";
							
							// If we have a folder under 'assets' for the files, we use that as part of the filename.
							if(assetDirectory != null && !"".equals(assetDirectory)) {
								// For example, Playlist id "F" and URI "a.mp3" open the asset
								// "F/a.mp3".
								fileName = assetDirectory + "/" + fileName;									
							}
							task.execute(getAssets().openFd(fileName));
						}
						catch(IOException e) {
							// If the asset cannot be opened, the task and item are cleared and the
							// error is posted to the handler, so it runs after this preparation
							// returns.
							e.printStackTrace();
							activeTask = null;
							trackInfoItem = null;							
							if(handler != null) {
								handler.post(new ErrorPoster(Podcast13663.this, saveTrackInfoItem));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(fetchCallback);
						activeTask = task;
						task.execute(saveTrackInfoItem.getUri());
					}
				}		
			}
			else {
				// Without an item there is nothing to fetch, so NoItemRunnable is posted instead.
				if(handler != null) {
					handler.post(new NoItemRunnable(Podcast13663.this));			
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			boolean enableItem = false;
			
			if(playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				// The item is visible only when the service holds this Playlist and it has a
				// current index.
				if(isPlaying && index != -1) {
					enableItem = true;
				}
			}
			item.setVisible(enableItem);				
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			// The manager's saved status decides what happens: EXPANDED re-expands, SAVED reloads,
			// and any other status does nothing.
			PlaylistStatus status = Podcast13663_PlaylistManager.readStatus(this);
			
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				// A saved playlist up to one day old is used.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}							
		}								
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// The list state is stored here and applied, then cleared, in onResume.
		listState = savedState.getParcelable("listState");		
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore ListView scroll position.
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}							
		ActivityLifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause resets this flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		
		View scrollView = null;
				
		// Store ListView scroll position.
		listState = getListView().onSaveInstanceState();
		// The same list state is also kept in the listState field.
		instanceState.putParcelable("listState", listState);
		if(trackInfoItem != null) {
			instanceState.putParcelable("GettingTrackInfo", trackInfoItem);			
		}				
		instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				// The dialog's scroll offset is saved only while the info dialog is showing, and
				// it is restored later through Podcast13663ScrollPositionRestorer.
				trackInfoScrollY = scrollView.getScrollY();
				instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		instanceState.putString("TrackInfoTitle", trackInfoTitle);
		instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		instanceState.putString("TrackInfoArtist", trackInfoArtist);
		instanceState.putString("TrackInfoYear", trackInfoYear);
		instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		instanceState.putString("TrackInfoDescription", trackInfoDescription);
		instanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Text for status bar 
		instanceState.putString("StatusText", statusText);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		
		// The action bar is re-themed on every start, using the scheme resolved in onCreate.
		ActionBarHelper.updateActionBar(getSupportActionBar(), colorScheme);
		
		// Get preferred playback source (stream or local).
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		// Binds the player service and sets the pending flag.
		bindAudioService();
		
		// Audio cache service.
		if(!cacheServiceBound && !cacheServiceBinding) {
			// The pending flag is set before bindService so a second start cannot bind twice.
			// onStop clears it.
			cacheServiceBinding = true;
			Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.START", null, this,  AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);		
		}
		
		// We'll receive cached file broadcasts from AudioCacheService.
		if(audioCacheReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// resets the field, which pairs every registration with one unregistration.
			IntentFilter audioCacheFilter = new IntentFilter("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");			
			audioCacheFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast13663$AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, audioCacheFilter);
			}		
		}		
		
		// We'll receive music status broadcasts from AudioService.
		if(audioServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.jalrovan.maha.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast13663$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, statusFilter);
			}				
		}		
		
		if(ringtoneReceiver == null) {
			// We'll receive ringtone action broadcasts from SetRingtoneService.
			IntentFilter ringtoneFilter = new IntentFilter("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast13663$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}					
		}
		
		if(playlistManagerReceiver == null) {
			// We'll receive playlist action broadcasts from the playlist manager service.
			IntentFilter playlistFilter = new IntentFilter("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.jalrovan.maha.Podcast13663.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast13663$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);	
			}								
		}		
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// We only save the playlist if the playlist manager service is not busy with it.
		if(playlistExpandable) {
			// The Playlist is saved only when it is expandable and the manager is not already
			// saving or expanding.
			if(!Podcast13663_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();					
			}
		}		
				
		if(loadCacheTask != null) {
			// The sync task is cancelled with interruption because the cache service is about to
			// be unbound.
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}				
		
		// Unbind from service, also while the binding is still pending.
		if(serviceBound || serviceBinding) {
			// The service is unbound while the bind is still pending as well as after it
			// completes, and both flags are reset.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		final PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
		if(adapter != null) {
			// The adapter's listener is detached before the cache service is unbound.
			adapter.setAdapterListener(null);
		}
		if(cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}	
		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;						
		}		
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;						
		}		
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;						
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;						
		}				
		trackTitleView = null;
		seekBar = null;
		// Stopping the timer and hiding the spinner leave no UI activity running while the
		// Activity is stopped.
		progressTimer.stop();
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}	
}
