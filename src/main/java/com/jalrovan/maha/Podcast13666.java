/*
 * Shows one podcast's episode list and drives playback and downloads for it. The Playlist is
 * either built directly from resource arrays or obtained from the playlist manager service, which
 * loads a saved JSON file or expands the list and reports back by broadcast to the playlist
 * manager receiver. Playback commands go as intents to AudioService and downloads to
 * AudioCacheService, whose broadcasts return through the other receivers. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * audioService, audioCache and the receivers are live only between those calls. Menu handlers turn
 * list positions into playlist indexes by adding listOffset.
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

public class Podcast13666 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Read only by onCreateContextMenu, to decide whether download entries are offered. Because it
	 * is static, every instance of this screen shares it.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * The playlist behind the list. It stays null until onCreate builds it or the playlist manager
	 * receiver delivers it, so every use here checks it first.
	 */
	Playlist playlist;
	
	/**
	 * Added to list positions to get playlist indexes. It is 0 here, so list row 3 is playlist
	 * index 3.
	 */
	private int listOffset = 0;

	private static ThemeResolver themeResolver = new ThemeResolver();
	/**
	 * -1 means the theme has not been looked up yet. onCreate resolves it once through
	 * ActionBarHelper, and the share text and action bar code use it afterwards.
	 */
	int themeId = -1;
	
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * setRepeatMode reuses this one toast, so quick repeat-mode changes replace its text instead
	 * of stacking several toasts.
	 */
	private Toast toast = null;

	TextView currentTimeText;
	SeekBar seekBar;

	private ImageView backgroundImage;
	
	private TextView trackTitleText;

	/**
	 * The last text passed to setTrackTitle. It is saved as "StatusText" and shown again after the
	 * activity is recreated.
	 */
	private String statusText;
	
	/**
	 * These flags gate the context-menu groups 1 to 4. Only shareEnabled starts true, so ringtone,
	 * notification and alarm selections do nothing unless the flags are changed.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share action. createShareIntent is then used
	 * only by the share menu case.
	 */
	private boolean showShareAction = false;
	
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists.
	 * onCreateOptionsMenu shows the spinner once the item is found. The flag is also saved across
	 * recreation.
	 */
	private boolean refreshPending;

	/**
	 * True when the track list must be produced by the playlist manager instead of built directly.
	 * It chooses the paths taken in onCreate, onRestart and onStop, and it is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Consumed by updateListAdapter. When true there, playback may start from track 0, and the
	 * flag is then cleared.
	 */
	boolean pendingPlaybackSync;
	
	boolean dirty = false;

	/**
	 * Used by onPrepareDialog to post error runnables, so that they run after dialog preparation
	 * returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * The list's scroll state, carried from onRestoreInstanceState to onResume and cleared once
	 * applied.
	 */
	private Parcelable listState;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * The display rotation recorded at the end of onCreate; it is -1 until then.
	 */
	private int lastRotation = -1;
	
    // Audio service.
	private ServiceConnection audioServiceConnection = new Podcast13666AudioServiceConnection(this);
    /**
     * serviceBinding marks a bind request in flight and serviceBound a finished one.
     * startAudioService checks both so that bindService is not called twice. onStop unbinds when
     * either is set and clears both.
     */
    boolean serviceBound = false;
    boolean serviceBinding = false;
    /**
     * Null until the service connection delivers it, and null again after onDestroy. Callers
     * either null-check it or first pass isPlayingPlaylist, which requires it.
     */
    AudioService audioService;
    ProgressTimer progressTimer = new ProgressTimer(new Podcast13666ProgressTick(this));
    Runnable progressUpdater = new Podcast13666ProgressRunnable(this);

	// Audio cache service.
	private ServiceConnection cacheServiceConnection = new Podcast13666CacheServiceConnection(this);
	/**
	 * The same in-flight and finished bind pair as for the audio service, checked in onStart and
	 * cleared in onStop.
	 */
	boolean cacheServiceBound;
	boolean cacheServiceBinding; 
	/**
	 * Null while the cache service is unbound. Several context-menu actions then start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	AudioCacheService audioCache;
	/**
	 * Kept so that onStop can cancel the background cache load.
	 */
	CacheSyncTask cacheLoadTask;

	/**
	 * Each receiver is created and registered in onStart only when null, then unregistered and
	 * nulled in onStop. This keeps at most one of each registered.
	 */
	private Podcast13666$AudioServiceReceiver audioServiceReceiver;
	private Podcast13666$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast13666$SetRingtoneReceiver ringtoneReceiver;
	private Podcast13666$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * State of the track-info dialogs: the item being looked up and the fields shown in dialog 2.
	 * onSaveInstanceState saves them and onCreate restores them, so the dialogs survive a
	 * rotation.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View infoDialogView;
	boolean showingTrackInfo;
	AdapterListener adapterListener;
	AsyncLoadTask infoTask;
	
	/**
	 * The refresh action from the last options-menu build. It is null when that menu removed the
	 * item or no menu has been built yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Builds the "listening to" text for the given track.
	 * 
	 * @param track The track to describe.
	 */
	private String describeTrack(AudioItem track) {
		// Builds "title (album, artist, date) uri" from whichever parts are non-empty, then wraps
		// it in the listening_to string. For example, title T with artist A and no album or date
		// gives "T (A)", then a space and the URI. A null track leaves the description empty.
		String description = "";
		
		if (track != null) {
			String title = track.getTitle();
			
			if (title != null && title.length() > 0) {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getDate();
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
			
				description = title;
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					
					if (hasAlbum) {
						description += album;
						
						if (hasArtist) {
							description += ", " + artist;
						}
						
						if (hasYear) {
							// The stored date string goes through DateParser and is shown as an
							// abbreviated date in the device's format. The same conversion is
							// repeated in the other two date branches.
							description += ", " +
                                DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " +
                                DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						description += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
					}
					
					description += ")";
				}
				
				// A description that starts with a non-empty title is never empty here, so the URI
				// always follows a single space.
				if (description.length() > 0) {
					description += " ";
				}
				
				description += track.getUri();
			} else {
				// An untitled track falls back to its bare URI. An empty URI leaves the
				// description empty, and only the listening_to wrapper remains.
				String fileName = track.getUri();
				if (fileName != null && fileName.length() > 0) {
					description += track.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks these conditions in order: external storage mounted, a playlist loaded, a valid
	 * index, not a live stream, and for TYPE_RINGTONE a device with telephony. The first failure
	 * shows a toast. Otherwise SetRingtoneService receives the item, the playlist id and the type.
	 * getRingtoneTypeName throws for types other than the three RingtoneManager constants.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Check that external storage is available.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.getTrackType().isLiveStream()) {
						Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, 
                            	getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones can't be set on devices without telephony.
						boolean isPhone = true;
						// A null TelephonyManager leaves the device treated as a phone.
						// PHONE_TYPE_NONE blocks only TYPE_RINGTONE; notification and alarm sounds
						// are still sent.
						TelephonyManager manager =
							(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (manager != null) {
							int phoneType = manager.getPhoneType();										
							if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
								isPhone = false;
							}
						}
						
						if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER",
									 		playlist.getId());
							intent.putExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE",
											ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis along. The
	 * outcome returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, in which case the receiver
	 * calls expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.jalrovan.maha.Podcast13666.PlaylistManager.action.LOAD", null, this,
			Podcast13666_PlaylistManager.class);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Podcast13666_playlist.json");
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, and afterwards swaps in the current playlist. It then
	 * restores the scroll position that saveListPosition stored, and may start a pending playback
	 * sync. A null listView skips all of this, including the sync.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				// Create a new adapter.
				setListAdapter(new PodcastListAdapter(this, playlist,
					audioCache, R.layout.podcast_list_row_podcast13666));
			} else {
				// Update the existing adapter with the new playlist.
				PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					// The cache service acts as the adapter listener only while it is bound;
					// onStop clears the listener again.
					if (audioCache != null) {
						adapter.setAdapterListener(audioCache);
					}
				}
			}
			
			// Scroll to the saved position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// These keys are written by saveListPosition. Both default to 0, which means the
				// top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// See if the adapter is trying to sync up with the current playlist.
			if (pendingPlaybackSync && playlist != null && audioService != null) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback restarts from track 0 when the service is
				// stopped, or when it is paused on a different playlist. A service paused on this
				// same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playItem(0);
				}
				// Cleared even when nothing was started, so each request is handled at most once.
				pendingPlaybackSync = false;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * "REPEAT_MODE" in the SoundBoardActivity preferences file. A null or empty message, as the
	 * options-menu cases pass, suppresses the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Save the repeat mode.
		SharedPreferences prefs = getSharedPreferences("com.jalrovan.maha.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
        
		// Toast the new repeat mode if prompted by a keypress or option menu selection.
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// Create (or reconfigure) the Toast.
				if (toast == null) {
					// Created once with empty text and then reused by later calls.
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The view lookup is cached. playItem and onStop null trackTitleText, so the next call looks
	 * the view up again.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(com.jalrovan.maha.R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * Returns true if the file for the given URI is present in the audio cache.
	 */
	boolean isFileCached(String uri) {
		// Tests whether the file exists at the cache path on disk, not the cache status. The
		// result is false while the cache is unbound or the URI is empty.
		return audioCache != null && uri != null && uri.length() > 0
			&& new File(audioCache.getPath(uri)).exists();
	}

	/**
	 * Marks the position as current, hands the service this playlist, and sends a play intent with
	 * the index and any saved resume offset. The item comes from the list adapter while the same
	 * number serves as the playlist index, so the two must stay aligned.
	 */
	final void playItem(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		// With no bound service nothing is sent, although the playlist's current index has already
		// moved.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoResume(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", position);
			
			if (audioCache != null) {
				int seekTo = audioCache.getProgress(item.getUri());
				// A negative value means no saved progress and omits SEEK_TO. A value of 0 is
				// still sent.
				if (seekTo >= 0) {
					intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekTo);
				}
			}
			
			startService(intent);
			
			// Look up the track title view again on next use.
			trackTitleText = null;
			
			// Bind to service if not already doing so.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Synchronizes the previously generated playlist with a potentially new
	 * playlist returned from the audio service.
	 * 
	 * @param newPlaylist The new playlist fetched from the audio service.
	 */
	void syncPlaylistWithService(Playlist newPlaylist) {
		// Without a bound service or a new playlist this does nothing. If the service holds no
		// playlist, it is simply handed the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				
				// If the service's playlist matches the current one, no index is copied and only
				// the player state is carried over.
				if (!currentPlaylist.matches(playlist)) {
					// The service is playing some other playlist.
					// Only sync if it looks like the new playlist.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						// The service is playing an unrelated playlist, so it keeps that playlist
						// and is not given the new one.
						return;
					}
					
					// Save current list position.
					int position = currentPlaylist.getCurrentIndex();
					
					boolean validPositionFound = false;
					// The service's saved index counts only if the item at that index is the one
					// the service reports as playing.
					if (position != -1) {
						AudioItem playlistItem = currentPlaylist.getItem(position);
						AudioItem serviceItem = audioService.getCurrentItem();
						validPositionFound = AudioItem.isSameItem(playlistItem, serviceItem);
					}
					
					if (!validPositionFound) {
						// The saved position is not valid.  See if we can find the item
						// in the loaded playlist.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// The service has an AudioItem in progress.
							// See if it matches anything on the new playlist.
							position = newPlaylist.indexOf(item);
							if (position == -1) {
								// See if we can find the AudioItem's file on the
								// loaded playlist.
								position = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							position = -1;
						}
					}
					
					// A -1 or out-of-range position leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			// Update the audio service with the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names, which are used in setAsRingtone's
	 * toasts. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return name;
	}
	
	final void expandPlaylist() {
		// Uses the application context. The result arrives at the playlist manager receiver as
		// PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both hide the spinner started
		// here.
		Intent intent = new Intent("com.jalrovan.maha.Podcast13666.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast13666_PlaylistManager.class);
		Playlist expanderPlaylist = new PlaylistExpander(this)
			.setId("Podcast13666/podcast_playlist_492297_495624_13666").setExpandMode(ExpandMode.MANUAL)
			.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
			.setOwner("com.jalrovan.maha.Podcast13666_Episode").build();
		
		// If the build fails, a toast is shown and whatever playlist is already held is displayed
		// again.
		if (expanderPlaylist != null) {
			// The manager receives the empty expander playlist through its static current-playlist
			// slot, not through the intent. The resource array ids tell it where to read the
			// files, titles, descriptions and track types.
			Podcast13666_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast13666_track_files);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast13666_track_titles);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast13666_track_descriptions);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast13666_track_types);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Podcast13666_playlist.json");
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// Start the progress bar running in the action bar.
			showRefreshProgress();
		} else {
			// Tell the user the bad news.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			// Display the older version if there is one.
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Returns the playlist mode to use: the playlist's, else the service's, else SEQUENTIAL.
	 * 
	 * @return The current playlist mode.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			// The playlist's mode wins, then the service's, then SEQUENTIAL. So before anything
			// loads, a freshly built playlist starts sequential.
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
    
	/**
	 * Records the first visible row and the pixel offset of its top, so updateListAdapter can
	 * restore the exact scroll. With a playlist loaded, the player state name and current index
	 * are stored as well.
	 */
	private void saveListPosition() {
		int listPosition = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// With no visible child, for example an empty list, the offset defaults to 0.
		int topOffset = ((view == null) ? 0 : view.getTop());
		
		// Save the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listPosition);
				editor.putInt("listTop", topOffset);
				if (playlist != null) {
					PlayerState playerState = playlist.getPlayerState();
					editor.putString("playerState", playerState.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * Caches the lookup of the elapsed-time view the same way setTrackTitle caches the title view.
	 */
	void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(com.jalrovan.maha.R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	final boolean isPlayingPlaylist() {
		// True only when the bound service's playlist is this one. The audio service receiver and
		// the prev and next buttons use it to choose between commanding the service and moving the
		// local index.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());		
	}    

	/**
	 * Builds the share text from the service's now-playing text and current URI while the service
	 * is active, or else from the playlist's current item through describeTrack. If both yield
	 * nothing, it falls back to the app name.
	 */
	private Intent createShareIntent() {
		// Create a Share Intent
		String audioTitle = "";
		if (audioService != null && audioService.isActive()) {
			String serviceTitle = audioService.getNowPlayingText();
			if (serviceTitle != null && serviceTitle.length() > 0 &&
				 !serviceTitle.equals(getString(R.string.no_track))) {
				audioTitle = getString(R.string.listening_to, serviceTitle);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (audioTitle.length() > 0) {
					audioTitle += " ";
				}
				audioTitle += item.getUri();
			}
		} else if (playlist != null) {
			int position = playlist.getCurrentIndex();
			if (position != -1) {
				AudioItem item = playlist.getCurrentItem();
				audioTitle = describeTrack(item);
			}
		}

		if (audioTitle.length() == 0) {
			audioTitle = getString(R.string.listening_to,
				ActionBarHelper.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);

		return shareIntent;
	}
	
	/**
	 * If the menu has not been built, the request is deferred through refreshPending, and
	 * onCreateOptionsMenu calls this method again once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clearing the flag unconditionally stops a deferred spinner from appearing later.
		refreshPending = false;
	}
	
	/**
	 * Starts loading the cache table in the background.
	 */
	void loadCacheTable() {
		// Each call creates a fresh task from the current playlist, service and cache. onStop
		// cancels whichever task this field holds.
		cacheLoadTask = new CacheSyncTask(this, playlist, audioService, audioCache);
		if (cacheLoadTask != null) {
			cacheLoadTask.execute();
		}
	}
    
	final void savePlaylist() {
		// The playlist goes to the manager through its static current-playlist slot, so it must be
		// set before startService. The file name matches the one loadPlaylist reads.
		Intent intent = new Intent("com.jalrovan.maha.Podcast13666.PlaylistManager.action.SAVE", null,
				this, Podcast13666_PlaylistManager.class);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Podcast13666_playlist.json");
		Podcast13666_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Only binds, with a START intent for player type 2. Checking both flags avoids a second bind
	 * while one is pending or done.
	 */
	final void startAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.jalrovan.maha.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	// ===============================================================================================
	// Overridden methods.
	// ===============================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		// The helper runs before the superclass, which finishes the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/*
	 * Click handler for onscreen buttons and indicator icons.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands over this playlist and plays its current index, or index 0 when no
				// playlist exists. Without a bound service the button does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// If the service is on this playlist, a rewind intent is sent. Otherwise only the
				// local current index moves back and the list redraws.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// This mirrors prev: a skip intent goes to the service when it is on this
				// playlist, or else the local index advances with AdvanceMode.MANUAL.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE. The current mode comes from
				// getPlaylistMode, which can fall back to the service. Only the playlist is
				// updated; the service and preferences are not, unlike repeat mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					PlaylistMode playlistMode = PlaylistMode.SHUFFLE;
					if (playlist != null) {
						playlist.setPlaylistMode(playlistMode);
					}
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				} else {
					PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
					if (playlist != null) {
						playlist.setPlaylistMode(playlistMode);
					}
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Determine which repeat mode to switch to based on
				// current repeat mode.
				RepeatMode currentRepeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
				// step. Without a playlist the cycle starts from OFF.
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// onCreateContextMenu adds entries with the list row as item id and the action code as
		// group id, so the id becomes a playlist index once listOffset is added.
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			// Group codes: 1 to 3 are ringtone types, 4 is share, 6 is track info, and 11 to 19
			// are download and playback actions. Unknown groups go to the superclass.
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case 2:
					if (notificationEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
					
				case 3:
					if (alarmEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				case 4:		// Share
					if (shareEnabled) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								// Create a Share Intent
								String audioTitle = describeTrack(selectedItem);

								if (audioTitle.length() == 0) {
									audioTitle = getString(R.string.listening_to,
										ActionBarHelper.getAppName(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
					
				case 6:		// Get audio attributes
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.getTrackType().isLiveStream();
							trackInfoItem = selectedItem;
							// Dialog 3 is the progress dialog. Its onPrepareDialog starts the info
							// lookup for trackInfoItem.
							showDialog(3);
						}
					}
					break;
					
				case 11:	// Download and play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Only downloadable items that are not live streams are queued. A
							// bound cache is called directly; otherwise AudioCacheService is
							// started with AUTOPLAY true, and the cache receiver starts playback
							// when DOWNLOADED or ALREADY_IN_CACHE comes back.
							if (selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
								if (audioCache != null) {
									audioCache.download(selectedItem.getUri(), false, true);
								} else {								
									// Startup cache download service to download the file.
									Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;

				case 12:	// Download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Same as group 11, but with AUTOPLAY false, so the finished download
							// is not played.
							if (selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
								if (audioCache != null) {
									audioCache.download(selectedItem.getUri(), false, false);
								} else {
									// Startup cache download service to download the file.
									Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
					
				case 13:	// Cancel download
					// Cancelling works only while the cache service is bound; no intent is sent
					// when it is not.
					if (playlist != null && audioCache != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCache.cancelDownload(selectedItem.getUri());
						}
					}
					break;
					
					
				case 14:	// Stream
					// Stream and Play both call playItem. They differ only in which branch of
					// onCreateContextMenu offered them.
					playItem(index);
					break;

				case 15:	// Play
					playItem(index);
					break;
					
				case 16:	// Pause
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause acts only when the service is playing this playlist and the
						// selected row is its current track.
						if (playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.setPlayerType(2);
							audioService.setAutoResume(true);

							Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 17:	// Stop
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Stop follows the same rule as pause: this playlist and the current row
						// only.
						if (playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.setPlayerType(2);
							audioService.setAutoResume(true);

							Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 18:	// Rewind
					// For the playing track, the service seeks to 0 and the stored progress is
					// reset. For any other track only the stored progress is reset, which needs
					// the cache service. The list redraws only if something changed.
					boolean rewound = false;
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(index)) {
							audioService.setPlayerType(2);
							audioService.setAutoResume(true);
							audioService.seekTo(0);
							
							if (audioCache != null) {
								String fileName = playlist.getItemUri(index);
								audioCache.setProgress(fileName, 0);
							}
							
							rewound = true;
						} else {
							if (audioCache != null) {
								String fileName = playlist.getItemUri(index);
								audioCache.setProgress(fileName, 0);
								rewound = true;
							}
						}
						
						if (rewound) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case 19:	// Delete downloaded file.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (audioCache != null) {
								// Deletes through the bound cache, or else starts the service with
								// DELETE. The resulting DELETED broadcast shows a toast if the
								// track is on this playlist.
								audioCache.deleteCachedFile(selectedItem.getUri());
							} else {
								// Startup cache service to delete the file.
								Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;
					
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			// An item id of -1 is not one of this menu's rows, so it goes to the superclass.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/** Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Create our layout.                
        setContentView(R.layout.audio_list);
        
		// The theme is resolved once; a value already set is kept.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
				themeResolver.resolve(this, "button_grid"));

			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
        
		ListView listView = getListView();
		// Registering the list is what makes long presses call onCreateContextMenu for each row.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast13666_background_image);
		}
		
		View layout = findViewById(R.id.background_frosting);
		if (layout != null) {
			layout.setBackgroundColor(0x7F333333);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// Restore the state of any prompt dialogs we may have open.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item or an open dialog marks the info dialog as pending. That later sets
			// maxAgeMillis to 0 so no saved playlist is loaded underneath it.
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the current track title text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title view through setTrackTitle, so the restored text is stored
				// again and the view lookup is cached.
				setTrackTitle(statusText);
			}
	
			// Restore the refresh progress.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Restore the refresh option menu item.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every create, so no sync request survives recreation.
		pendingPlaybackSync = false;

		// If the manager is already loading or expanding, that work's broadcast will deliver the
		// playlist, so nothing new is started. A fresh start only recomputes the flags, and the
		// spinner is shown if an expansion is in progress.
		if (!Podcast13666_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Podcast13666_track_types,
					R.array.Podcast13666_track_files);
			
			if (playlistExpandable) {
				// Set the flag indicating whether to show the 
    			// refresh option menu item.
				needRefreshAction = true;

				// Load the saved playlist if it is not older than this.
	        	long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				   				
	        	if (showingTrackInfo || trackInfoPending) {
	        		// Disable loading and/or expansion if we're showing a dialog.
	        		maxAgeMillis = 0;
	        	}
	    		
				loadPlaylist(maxAgeMillis);
			} else {
				// No expanding required.  Just fall through to
				// create the playlist here.
				playlist =
					new PlaylistExpander(this).setId("Podcast13666/podcast_playlist_492297_495624_13666")
					.setTracks(this, 
					   R.array.Podcast13666_track_files,
					   R.array.Podcast13666_track_titles,
					   R.array.Podcast13666_track_descriptions,
					   R.array.Podcast13666_track_types)
					.setExpandMode(ExpandMode.MANUAL).setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner("com.jalrovan.maha.Podcast13666_Episode").build();
				
				updateListAdapter(listView);
			}
		} else {
			// On recreation the flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Podcast13666_track_types,
						R.array.Podcast13666_track_files);

				needRefreshAction = playlistExpandable;
			}
			
			if (Podcast13666_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content layout.
		LinearLayout contentLayout =
			(LinearLayout) findViewById(R.id.contentLayout);
		// The helper is given the content layout after the playlist path has been chosen.
		ActivityLifecycleHelper.onCreate(this, contentLayout);
		
		// Do activity housekeeping.
		ThemeHelper.apply(this);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation.
			lastRotation = display.getRotation();
		}
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
        // The cast assumes the long press came from a list row, which holds because only the list
        // was registered in onCreate.
        int position = info.position;

        // Only the lookup uses the shifted position. Menu items carry info.position unshifted, and
        // onContextItemSelected adds listOffset again.
        position += listOffset;
        
        if (playlist != null && playlist.isValidIndex(position)) {
        	AudioItem item = playlist.getItem(position);
        	if (item != null) {
        		menu.setHeaderTitle(item.getTitle());
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
			// Every play and download entry needs the bound cache service. Without it, only Share
			// can appear.
			if (audioCache != null) {
				// This branch is for remote downloadable files not yet in the cache. The else
				// branch covers cached, local or non-downloadable items.
				if (item != null && item.isDownloadable() && !item.isLocalFile()
						&& !audioCache.isCached(item.getUri())) {
					if (showDownloadOptions) {
						// Offer downloads unless the file is queued, downloading or already present.
						boolean canDownload = false;
						if (audioCache != null) {
							CacheStatus status = audioCache.getStatus(item.getUri());
							// For example, status QUEUED offers no download entries, while
							// STREAMING offers Download but not Download and play.
							canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
						}
						if (canDownload) {
							if (audioCache.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);							
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);							
						}
					}
					if (audioCache != null && audioCache.getStatus(item.getUri()) == CacheStatus.DOWNLOADING) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Offer streaming unless the file is already streaming, downloading or present.
					boolean canStream = false;
					if (audioCache != null) {
						// Stream is offered unless the file is already streaming, downloading,
						// downloaded or playing.
						CacheStatus status = audioCache.getStatus(item.getUri());
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
					}
					if (canStream) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}
					
					boolean playingThisPlaylist = audioService != null &&
					 	 				 		 playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(position); 
					
					// This branch reads the live service state. The cached branch below reads the
					// playlist's stored player state instead.
					if (playingThisTrack && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Assume it's cached already or not downloadable...
					boolean playingThisPlaylist = audioService != null &&
										 	 	 playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(position); 

					PlayerState playerState = playlist.getPlayerState();
					
					// Play is hidden only while this exact track is in the Playing state.
					if (!playingThisTrack || playerState != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					
					if (playingThisTrack) {
						if (playerState == PlayerState.Playing
							|| playerState == PlayerState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
					
					// Delete is offered only for files the cache reports as present.
					if (item != null && audioCache.isCached(item.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
        }
	}
	
	/**
	 * Creates the specified dialog if it can be created.
	 * 
	 * @param id The ID of the dialog to create.
	 * @return The Dialog that was built, or the superclass result if this function doesn't
	 * 		build the requested dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 0 comes from DialogFactory, 2 is the track-info view and 3 is the lookup
		// progress. showDialog creates each once and reuses it, and onPrepareDialog refreshes the
		// contents on each show.
		Dialog dialog = null;
		
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
				
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
				// views.
				infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
					.setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok,
                            new Podcast13666TrackInfoOkListener(this))
					.setOnCancelListener(
							new Podcast13666TrackInfoCancelListener(this))
					.create();
				break;
				
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new GettingInfoCancelListener(this));
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Updates the contents of the option menu.
	 * 
	 * @param menu The Options menu instance.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // Look for the Share menu item.
        if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider =
					(ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is captured when the menu is built. invalidateOptionsMenu,
					// called by the playlist manager receiver after a load, rebuilds it.
					shareProvider.setShareIntent(createShareIntent());
				}
			}
        } else {
        	// Delete the Share menu item.
        	menu.removeItem(R.id.share);
        }
		
		// Add the shared menu items.
		ActionBarHelper.addMenuItems(menuInflater, menu, true);
		
    	// See if we need to show the refresh menu item.
    	if (needRefreshAction) {
    		// Kept so that show and hide refresh progress can swap its action view. A pending
    		// spinner is applied here.
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		// Display the progress indicator if necessary.
    		if (refreshPending) {
    			showRefreshProgress();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		if (infoTask != null) {
			// Cancelling with interruption allowed stops a running info lookup. The item, the
			// service reference and the image drawables are released with it.
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int correctedPosition = position + listOffset;
		// The episode screen opens at the shifted index. The playlist travels through the
		// manager's static slot, and FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in
		// the task.
		if (correctedPosition >= 0) {
			Intent intent = new Intent(this, Podcast13666_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", correctedPosition);
			Podcast13666_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityLifecycleHelper.startDelayed(this, new DelayedStart(this, intent));
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not marked handled here fall through to ActionBarHelper and then the superclass.
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before expanding, so updateListAdapter can restore
				// it when the expanded list arrives.
				saveListPosition();				
				expandPlaylist();
				handled = true;
				break;
			
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			
			case R.id.shuffle_mode_on: {
				PlaylistMode playlistMode = PlaylistMode.SHUFFLE;
				// Shuffle and repeat items count as handled only when a playlist exists. Otherwise
				// they fall through to ActionBarHelper and then the superclass.
				if (playlist != null) {
					playlist.setPlaylistMode(playlistMode);
					handled = true;
				}
				break;
			}
				
			case R.id.shuffle_mode_off: {
				PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.setPlaylistMode(playlistMode);
					handled = true;
				}
				break;
			}
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				boolean playingPlaylist = false;
				int position = -1;
				if (playlist != null && audioService != null) {
					playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					position = playlist.getCurrentIndex();
				}
				// Opens the episode screen at the current track only when the service is playing
				// this playlist. This is the same test that onPrepareOptionsMenu uses for
				// visibility.
				if (playingPlaylist && position != -1) {
					Intent playIntent = new Intent(this, Podcast13666_Episode.class);
					playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					playIntent.putExtra("TRACK_INDEX", position);
					Podcast13666_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(playIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}

	    // Short-circuits, so ActionBarHelper sees only items not handled here, and the superclass
	    // sees only items neither handled.
	    return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The scroll position is saved on every pause. retainingConfig is cleared because a
		// rotation sets it again before the next pause.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Intercepts dialog invocations so that any info dialogs can pass their
	 * state to the newly created dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Fills dialog 2 from the trackInfo fields. Each section, including its heading and
			// divider line, is hidden with GONE when its value is empty. A missing title instead
			// shows track_has_no_title.
			if (showingTrackInfo && infoDialogView != null) {						
				// Show the title.
				TextView titleText = (TextView) infoDialogView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText
								.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show the artist.
				View artistHeading = infoDialogView
						.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Show the album.
				View albumHeading = infoDialogView
						.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoDialogView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Show the year.
				View yearHeading = infoDialogView
						.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoDialogView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Show the Shoutcast data.
				View shoutcastHeading = infoDialogView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoDialogView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Show the description.
				View descriptionHeading = infoDialogView
						.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll to the saved position.
						final ScrollView scrollView = (ScrollView) infoDialogView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view's queue, so the scroll is applied after
							// the dialog's current setup finishes instead of during it.
							scrollView.post(new ScrollPositionRestorer(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup. Live streams use LiveStreamTask on the URI, assets use
			// AssetInfoTask on an opened file descriptor, and all other items use RemoteInfoTask.
			// Each reports to a Podcast13666TrackInfoCallback.
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Check the type of audio item to see what task processor we use.
				if (item.getTrackType().isLiveStream()) {
					LiveStreamTask task =
						new LiveStreamTask(
							new Podcast13666TrackInfoCallback(this, item));
					infoTask = task;
					trackInfoItem = item;
					task.execute(item.getUri());
				} else {
					final AudioItem itemToTag = item;
					trackInfoItem = item;
					TrackInfoListener callback = 
						new Podcast13666TrackInfoCallback(this, itemToTag);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String filename = item.getUri();
							// Assets under a playlist folder are opened as folder/name. For
							// example, folder "audio" and "a.mp3" give "audio/a.mp3". Until the
							// playlist is back (after a rotation), the screen's own folder is used.
							String folder = (playlist != null) ? playlist.getId()
								: "Podcast13666/podcast_playlist_492297_495624_13666";
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// If opening the asset fails, the task and item are cleared and the
							// error runnable is posted, so it runs after dialog preparation
							// returns.
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(
										new TrackInfoErrorRunnable(this, itemToTag));
							}
						}
					} else {
						RemoteInfoTask task =
							new RemoteInfoTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else if (handler != null) {
				// With no item, for example a dialog restored without one, NoTrackInfoRunnable is
				// posted instead.
				handler.post(new NoTrackInfoRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackMenuItem != null) {
			boolean playingPlaylist = false;
			int position = -1;
			if (playlist != null && audioService != null) {
				playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				position = playlist.getCurrentIndex();
			}
			
			// The "go to current track" item shows only while the service plays this playlist and
			// an index is set.
			currentTrackMenuItem.setVisible(playingPlaylist && position != -1);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are reloaded. Status EXPANDED runs the expansion again, SAVED
		// loads a file up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			
			// Check status and decide whether we need to load the playlist
			// or launch an expander service.
			PlaylistStatus status =
				Podcast13666_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it to the list and then clears it.
		listState = savedInstanceState.getParcelable("listState");
	}
    
	/**
	 * Restores the saved list state when the activity is resumed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);
		// The list's own scroll state is saved here, alongside the row and offset that
		// saveListPosition writes to preferences.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		// Save the state of any prompt dialogs we may have open.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is captured only while that dialog is showing.
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the state of the progress bar.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the current track title text.
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);

		// Set the theme in the action bar.
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeId);
		
		// The default play mode is read again on each start, so preference changes take effect on
		// return.
		playMode =
			PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the audio service.
		startAudioService();
		
		// Bind to the audio cache service if not already bound.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
	        bindService(new Intent("com.jalrovan.maha.AudioCache.action.START", null,
	        		this, AudioCacheService.class),
	        			cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
			// Each filter lists exactly the actions its receiver's onReceive branches on, plus
			// CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast13666$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast13666$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast13666$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrovan.maha.Podcast13666.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast13666$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the current playlist.
		if (playlistExpandable && !Podcast13666_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			// Unbinds even while a bind is still in flight, then clears both flags so onStart can
			// bind again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		PodcastListAdapter adapter =
			(PodcastListAdapter) getListAdapter();
		if (adapter != null) {
			// The cache listener is detached from the adapter before the cache service is unbound.
			adapter.setAdapterListener(null);
		}
		
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped and the timer stopped. hideRefreshProgress clears any pending
		// spinner, so it does not reappear on return.
		trackTitleText = null;
		seekBar = null;
		progressTimer.stop();

		hideRefreshProgress();
		
		ActivityLifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
