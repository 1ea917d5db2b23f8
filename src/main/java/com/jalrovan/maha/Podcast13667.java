/*
 * Drives a list screen for one podcast playlist. It loads or builds the playlist through the
 * playlist manager service, shows it with PodcastListAdapter, and sends play, pause, stop, seek,
 * download, delete and ringtone requests to the audio, cache and ringtone services as intents.
 * onStart binds the audio and cache services and registers four broadcast receivers that write
 * back into this activity's package-private fields, and onStop saves, cancels, unbinds and
 * unregisters, so those fields are only kept current between the two. The one playlist object is
 * shared by this screen, its adapter, the audio service and the manager's static current playlist.
 * Track-info lookups run in background tasks behind two dialogs and are kept in fields across
 * rotation.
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

public class Podcast13667 extends SherlockListActivity implements View.OnClickListener
{
// Constants
	
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Id of the indeterminate progress dialog. Preparing this dialog in onPrepareDialog is what
	 * starts the track-info fetch.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate or
	 * onRestoreInstanceState. Each value is written and read under the same constant, so the two
	 * sides stay matched.
	 */
	private static final String SAVED_LIST_STATE = "listState";
	/**
	 * Despite the name, this key holds the track item whose info was being fetched, not a boolean.
	 * A non-null value on restore marks a configuration change in onCreate.
	 */
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_START_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	
	/**
	 * Playlist id given to PlaylistExpander. It also serves as the asset folder for asset tracks
	 * while no playlist is loaded.
	 */
	private static final String BASE_PLAYLIST_FILENAME = "Podcast13667/podcast_playlist_492297_495624_13667";
	/**
	 * File name the playlist manager is told to load from and save to in every LOAD, EXPAND and
	 * SAVE request.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast13667_playlist.json";
	private static final String EPISODE_CLASS_NAME = "com.jalrovan.maha.Podcast13667_Episode";
	
	/**
	 * When false, onCreateContextMenu offers neither download item for streamable tracks, but
	 * cancel, stream and the player items still appear.
	 */
	private static boolean enableDownloadOption = true;
	private static final boolean enableShare = true;
	
// Helpers
	
	private static ThemeResolver resourceHelper = new ThemeResolver();
	
// State
	
	int themeId = -1;
	
	/**
	 * Overwritten on every onStart from PodcastPreferences, so the initializer holds only until
	 * the first start.
	 */
	private PlayMode playerSource = PlayMode.STREAM;
	
	private Toast toast = null;
	/**
	 * Cache sync task started by the cache receiver on a LOADED broadcast; onStop cancels it and
	 * clears the field.
	 */
	CacheSyncTask cacheLoadTask;
	/**
	 * audioCacheBindRequested is set as soon as bindService is called for the cache service.
	 * onStop unbinds if either flag is set and clears both, so the next onStart binds again.
	 */
	boolean audioCacheBound;
	boolean audioCacheBindRequested;
	/**
	 * Added to each list position to give the playlist index, in both onCreateContextMenu and the
	 * click handlers.
	 */
	int listOffset;
	/**
	 * The screen's current playlist. The playlist-manager receiver replaces it, and the same
	 * object is handed to the audio service and the adapter.
	 */
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	AdapterListener adapterListener;
	
	SeekBar seekBar;
	/**
	 * Cached lookup of R.id.time_current, filled in lazily by the position broadcast.
	 */
	TextView timeCurrentView;
	/**
	 * Cached lookup of R.id.track_title. playTrack and onStop clear it so the next setTrackTitle
	 * looks the view up again.
	 */
	private TextView trackTitleView;
	
	/**
	 * audioServiceBinding is set when bindService is called and stops bindAudioService from
	 * binding twice. onStop unbinds if either flag is set and clears both.
	 */
	boolean audioServiceBound = false;
	boolean audioServiceBinding = false;
	/**
	 * Each flag gates one set-as-sound group (1, 2 or 3) in onContextItemSelected. The item is
	 * still reported as handled when its flag is false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Gates the per-row Share entry, group 4, in both context-menu methods.
	 */
	private boolean shareEnabled = enableShare;
	/**
	 * When false, onCreateOptionsMenu removes the share action item from the action bar.
	 */
	private boolean shareMenuEnabled = false;
	private Podcast13667$AudioServiceReceiver audioServiceReceiver;
	private Podcast13667$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast13667$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast13667$PlaylistManagerReceiver playlistManagerReceiver;
	boolean fetchingTrackInfo = false;
	/**
	 * True while the track-info dialog is up. It is saved with the six text fields below so that
	 * onPrepareDialog can refill the dialog after a rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a rotation during the
	 * fetch lets onPrepareDialog start the fetch again.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	private ImageView backgroundImage;
	private View trackInfoView;
	/**
	 * Running info task; onDestroy cancels it with interruption.
	 */
	AsyncLoadTask trackLoadTask;
	/**
	 * Used to post the error runnables from onPrepareDialog, so they run on the main thread after
	 * dialog preparation returns.
	 */
	private final Handler uiHandler = new Handler();
	
// Configuration State
	private Parcelable savedListState;
	/**
	 * True when the track arrays describe an expandable playlist. It decides whether onStop saves
	 * the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Holds the refresh item only while needRefreshAction is true, and null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Pending spinner request. It is true when showRefreshProgress ran before the menu item
	 * existed, so that onCreateOptionsMenu can show the spinner once the item is found.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private String statusText;
	/**
	 * When true, the next updateListAdapter call that has both a playlist and a service starts
	 * track 0 if the service is idle. onCreate resets it to false.
	 */
	boolean needsListRefresh;
	/**
	 * Rotation of the default display, recorded in onCreate; it stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;
	
// Service Connections
	
	private ServiceConnection audioServiceConnection = new Podcast13667AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new Podcast13667AudioCacheConnection(this);
	
// Timer For Position Updates While This Playlist Plays
	
	ProgressTimer progressTimer = new ProgressTimer(new Podcast13667ProgressTick(this));
	
// A Runnable For Updating The UI
	
	Runnable uiUpdater = new UiUpdater(this);
	
// Build "Now Playing" Text
	
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Builds "title (album, artist, date) uri" and leaves out missing parts. For example,
		// title T, artist A, no album and date D gives "T (A, D') uri", where D' is the formatted
		// date. With no title, the URI alone is used, and with neither, the placeholder gets an
		// empty string.
		String nowPlaying = "";
		
		if (audioItem != null)
		{
			String title = audioItem.getTitle();
			boolean hasTitle = (title != null && title.length() > 0);
			
			if (hasTitle == true)
			{
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getDate();
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				String trackInfoText = title;
				
				if (hasAlbum == true || hasArtist == true || hasYear == true)
				{
					trackInfoText += " (";
					
					if (hasAlbum == true)
					{
						trackInfoText += album;
						
						if (hasArtist == true)
							trackInfoText += ", " + artist;
							
						// The stored date string is parsed by DateParser and shown as an
						// abbreviated date, not as the raw string.
						if (hasYear == true)
							trackInfoText += ", " + DateUtils.formatDateTime(
									this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasArtist == true)
					{
						trackInfoText += artist;
						
						if (hasYear == true)
							trackInfoText += ", " + DateUtils.formatDateTime(
									this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear == true)
					{
						trackInfoText += DateUtils.formatDateTime(this,
								DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
					}
					
					trackInfoText += ")";
				}

				// The text always starts with the non-empty title at this point, so a space always
				// separates it from the URI.
				if (trackInfoText.length() > 0)
					trackInfoText += " ";
					
				nowPlaying = trackInfoText + audioItem.getUri();
			}
			else
			{
				String trackFilename = audioItem.getUri();
				boolean hasFilename = (trackFilename != null && trackFilename.length() > 0);

				if (hasFilename == true)
					nowPlaying = audioItem.getUri();
			}
		}
		
		// Every path, including a null item, is wrapped in the listening_to resource with
		// nowPlaying as its argument.
		return getString(R.string.listening_to, nowPlaying);
	}
	
// Set Selected Podcast Episode As Ringtone, Etc.
	
	private void setAsRingtone(int selection, int ringtoneType)
	{
		// Checks run in a fixed order: external storage is mounted, a playlist exists, the index
		// is valid, the item is not a live stream, and, for TYPE_RINGTONE only, the device has a
		// phone radio. Each failure shows its own toast and sends nothing.
		boolean sdPresent = Environment.MEDIA_MOUNTED.equals(Environment
			.getExternalStorageState());
	   
		if (sdPresent == true)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				
				if (playlist.isValidIndex(selection) == true)
					selectedItem = playlist.getItem(selection);
					
				if (selectedItem != null)
				{
					if (selectedItem.getTrackType().isLiveStream() == true)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
						   	.show();
					}
					else
					{
						boolean canSetRingtone = true;
					
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

							if (telephonyService != null)
							{
								int phoneType = telephonyService.getPhoneType();
								
								// PHONE_TYPE_NONE means the device has no phone radio.
								// Notification and alarm sounds skip this check entirely.
								if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
									canSetRingtone = false;
							}
						}
						
						if (canSetRingtone == false)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							// Have the file downloaded and set as the requested ringtone type
							
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item itself, the playlist id as the audio
							// folder, and the requested RingtoneManager type.
							intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
							intent.putExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
// Attempt To Load The Playlist With The Maximum Age Indicated
	
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		// Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAge milliseconds.
		// Results come back only through broadcasts: the playlist-manager receiver installs the
		// playlist on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
		Intent intent = new Intent(
				"com.jalrovan.maha.Podcast13667.PlaylistManager.action.LOAD",
				null, this, Podcast13667_PlaylistManager.class);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", Podcast13667.PLAYLIST_FILENAME);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
// Update The List Adapter To Reflect The Playlist
	
	void updateListAdapter(ListView listView)
	{
		// A null list view skips everything, including the scroll restore and the auto-play below.
		if (listView != null)
		{
			// Update the ListAdapter to reflect the new playlist
			
			if (getListAdapter() == null)
			{
   			// The first call creates the adapter. Later calls keep the same adapter and swap its
   			// playlist, so the list view keeps its adapter across reloads.
   			setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService,
   					R.layout.podcast_list_row_podcast13667));
			}
			else // Replace adapter's playlist object with new one
			{
		 		PodcastListAdapter playlistAdapter = (PodcastListAdapter)getListAdapter();
	  			
	  			if (playlistAdapter != null)
	  			{
	  				playlistAdapter.setPlaylist(playlist);
	  				
	  				// The cache service may still be unbound when the adapter is first created, so
	  				// it is attached here once it is known. onStop detaches it again.
	  				if (audioCacheService != null)
	  					playlistAdapter.setAdapterListener(audioCacheService);
	  			}
	  		}

			// Restores the first visible row and its top offset, written by savePlaylistPosition.
			// These live in this activity's own preferences, not in the shared file used for the
			// repeat mode.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			
			if (preferences != null)
			{
		 		int selection = preferences.getInt("listIndex", 0);
			 	int offset = preferences.getInt("listTop", 0);
	  			getListView().setSelectionFromTop(selection, offset);
			}

			if (needsListRefresh == true && playlist != null
 					&& audioService != null)
			{
				boolean playlistIsPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
						
				// Starts track 0 when the service is stopped, or when it is paused on another
				// playlist. A pause on this playlist is left for the user to resume. The flag is
				// cleared either way, so it fires at most once.
				if (audioService.isStopped() == true
            				|| (audioService.isPaused() == true && playlistIsPlaying == false))
					playTrack(0);
				
				needsListRefresh = false;
			}
		}
	}
	
// Apply The Repeat Mode, Save It And Show A Message
	
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
     	// Applies the mode to both the service and the playlist so they agree, then persists its
     	// enum name under REPEAT_MODE in the com.jalrovan.maha.SoundBoardActivity preferences
     	// file.
     	if (audioService != null)
			audioService.setRepeatMode(repeatMode);
			
     	if (playlist != null)
			playlist.setRepeatMode(repeatMode);
	
		SharedPreferences preferences = getSharedPreferences("com.jalrovan.maha.SoundBoardActivity", Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread, here the UI thread.
				editor.commit();
			}
		}
		
 		// A null or empty message means no toast. The options-menu handlers pass null, and the
 		// repeat button passes text.
 		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
			  	// One Toast is created lazily and reused with new text, so repeated taps replace
			  	// the shown message instead of queueing several toasts.
			  	if (toast == null)
		  			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	
		  		if (toast != null)
		  		{
		  			toast.setText(message);
		  			toast.show();
				}
		   	}
		}
	}
	
// Update The Track Title
	
	void setTrackTitle(String statusText)
	{
		// Stored before the view lookup, so the text is saved by onSaveInstanceState even when the
		// view is not found.
		this.statusText = statusText;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}
	
// Check Whether The Cached File For A Track Exists
	
	boolean isCachedFileAvailable(String fromUri)
	{
		// False when the cache service is unbound or the URI is null or empty. Otherwise it checks
		// whether a file exists at the path the cache service gives for that URI.
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getPath(fromUri)).exists();
	}
	
// Start Playback With The Selected Track
	
	final void playTrack(int selection)
	{
		// Sets the current index before anything is sent, so the playlist and the PLAY intent
		// agree on the selection even when no service is bound.
		if (playlist != null)
			playlist.setCurrentIndex(selection);
			
		// Needs an adapter to be set. The selection is used both as an adapter position and as a
		// playlist index, so the two must line up.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(selection);
		
		// Without a bound audio service nothing is started; only the playlist's current index has
		// changed.
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
			audioService.setAutoResume(true);
			
         	Intent intent = new Intent(audioService.getPlayAction(),
         			null, this, audioService.getClass());
			intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", selection);

			if (audioCacheService != null && audioItem != null)
			{
				// A saved position of 0 or more from the cache service becomes SEEK_TO, so
				// playback resumes where it stopped. A negative value means nothing is saved and
				// no seek is sent.
				int position = audioCacheService.getProgress(audioItem.getUri());
				
				if (position >= 0)
					intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", position);
			}

			startService(intent);

			// Cleared so that the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			// Binds with the same intent when no binding exists. audioServiceBinding is set so
			// that onStop knows to unbind even before the connection completes.
			if (audioServiceBound == false)
			{
				audioServiceBinding = true;
     			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
// Hand A Newly Loaded Playlist Over To The Audio Service
	
	void transferPlaylistToService(Playlist newPlaylist)
	{
		// Moves the service onto newPlaylist while keeping its place. If the service holds a
		// playlist that neither matches this screen's playlist nor is the same playlist as
		// newPlaylist, the method returns and leaves the service alone. Otherwise the current
		// track index is carried over or found again, the player state is copied, and the service
		// is switched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			
			if (currentPlaylist != null)
			{
				Playlist.checkState();
				
				if (currentPlaylist.matches(playlist) == false)
				{
					if (currentPlaylist.isSamePlaylist(newPlaylist) == false)
						return;
						
					int track = currentPlaylist.getCurrentIndex();
					
					// If the old index doesn't point at the service's current item,
					// look that item up in the new playlist
					
					if (track == -1
							|| AudioItem.isSameItem(currentPlaylist.getItem(track),
									audioService.getCurrentItem()) == false)
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						
						if (currentAudioItem != null)
						{
							// Try the object reference first, then the file name
							
							track = newPlaylist.indexOf(currentAudioItem);
							
							if (track == -1)
								track = newPlaylist.indexOfUri(currentAudioItem.getUri());
						}
						else
							track = -1;
					}
					
					// An index that is not valid in newPlaylist, such as -1, leaves newPlaylist's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(track) == true)
						newPlaylist.setCurrentIndex(track);
				}
				
				// Carry the player state over to the new playlist
				
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			// Also reached when the service had no playlist, which then simply receives
			// newPlaylist with no index or state carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}
	
// Get The Name Of A Ringtone Type (Ringtone, Notification, Alarm)
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		
		// Only the three RingtoneManager types map to names. Any other int throws
		// IllegalArgumentException, including when called while building the error toasts in
		// setAsRingtone.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}
	
// Attempt To Expand The Playlist Automatically Now
	
	final void expandPlaylist()
	{
		// Expand the playlist automatically now
		
		Intent intent = new Intent(
			"com.jalrovan.maha.Podcast13667.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast13667_PlaylistManager.class);
		// This local shadows the playlist field. An empty shell with the screen's id, shuffle mode
		// and repeat OFF is published as the manager's current playlist, and the four track-array
		// resource ids go in the intent. The field itself is replaced only when the
		// PLAYLIST_EXPANDED receiver reads the manager's current playlist.
		Playlist playlist = new PlaylistExpander(this).setId(BASE_PLAYLIST_FILENAME)
			.setExpandMode(ExpandMode.MANUAL).setPlaylistMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
			.setOwner(EPISODE_CLASS_NAME).build();
			
		if (playlist != null)
		{
			Podcast13667_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast13667_track_files);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast13667_track_titles);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast13667_track_descriptions);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast13667_track_types);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", Podcast13667.PLAYLIST_FILENAME);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			// The spinner is shown after the request is sent. The playlist-manager receiver hides
			// it on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// When the shell cannot be built, the list still gets an adapter for whatever playlist
			// the field holds.
			updateListAdapter(getListView()); // Update list adapter with current playlist object
		}
	}
	
// Gets The Track Order Preference
	
	final PlaylistMode getShuffleMode()
	{
		// Falls back in order: the screen's playlist, then the service's mode, then SEQUENTIAL
		// when neither exists.
		PlaylistMode shuffleMode = null;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.getPlaylistMode();
			else if (audioService != null)
				shuffleMode = audioService.getPlaylistMode();
			else
				shuffleMode = PlaylistMode.SEQUENTIAL; // Default
		}
		
		return shuffleMode;
	}
	
// Record The Current Position in the Playlist So We Can Scroll Back To It
   
	private void savePlaylistPosition()
	{
	 	// Saves the first visible row and its pixel top, or 0 when the list has no children, so
	 	// that updateListAdapter can pass them to setSelectionFromTop. When a playlist exists, it
	 	// also stores the player state name and the current index.
	 	int selection = getListView().getFirstVisiblePosition();
	 	View src = getListView().getChildAt(0);
	 	int offset = (src == null ? 0 : src.getTop());
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putInt("listIndex", selection);
				editor.putInt("listTop", offset);
				
				if (playlist != null)
				{
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
// Check Whether Playlist Is Currently Playing
	
	final boolean isPlaylistPlaying()
	{
		// True when the service's playlist is the same playlist as this screen's, whatever the
		// player state is. False if either one is missing. The audio-service receiver and the prev
		// and next buttons depend on this.
		boolean playlistIsPlaying = false;
		
		if (audioService != null && playlist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			playlistIsPlaying = playlist.isSamePlaylist(currentPlaylist);
		}
		
		return playlistIsPlaying;
	}
	
// Create The Share Action Intent
	
	private Intent createShareIntent()
	{
		// While the service is active, the text comes from its now-playing text, unless that
		// equals the no_track string, followed by the current item's URI. Otherwise it is built
		// from the playlist's current item with buildNowPlayingText. If both give nothing, the app
		// name is used.
		String nowPlaying = "";
		
		if (audioService != null && audioService.isActive())
		{
			String title = audioService.getNowPlayingText();
			boolean hasTitle = (title != null && title.length() > 0);
			
			if (hasTitle == true && title.equals(getString(R.string.no_track)) == false)
				nowPlaying = getString(R.string.listening_to, title);
				
			AudioItem item = audioService.getCurrentItem();
			
			if (item != null)
			{
				if (nowPlaying.length() > 0)
					nowPlaying += " ";
					
				nowPlaying += item.getUri();
			}
		}
		else
		{
			int current = -1;
			
			if (playlist != null)
				current = playlist.getCurrentIndex();
				
			// -1 means there is no current track, which leaves the text empty for the fallback
			// below.
			if (current != -1)
			{
				AudioItem item = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(item);
			}
		}
		
		if (nowPlaying.length() == 0)
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
			
		// A plain-text ACTION_SEND intent. The share provider gets it at menu creation, and the
		// share menu item starts it directly.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}
	
// Show A Progress Bar In The Refresh Action Item
	
	private void showRefreshProgress()
	{
		// If the menu item does not exist yet, the request is remembered in refreshInProgress and
		// onCreateOptionsMenu calls back here once the item is found. When the item exists, the
		// flag is cleared because the spinner is already showing.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}
	
// Remove The Progress Bar From The Refresh Action Item
	
	final void hideRefreshProgress()
	{
		// Clears both the spinner and any pending request, so a later menu creation does not show
		// it again.
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
			
		refreshInProgress = false;
	}
	
// Save The Playlist To A File
	
	final void savePlaylistToFile()
	{
		Intent intent = new Intent(
				"com.jalrovan.maha.Podcast13667.PlaylistManager.action.SAVE",
				null, this, Podcast13667_PlaylistManager.class);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", Podcast13667.PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static current playlist rather than in
		// the intent, so it is published just before the SAVE request.
		Podcast13667_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
// Start The Audio Service And Bind To It So That It Can Be Used

	final void bindAudioService()
	{
		// Skips when already bound or when a bind is pending, so calls from onStart and the cache
		// receiver bind only once. The bind intent carries the START action and player type 2.
		if (audioServiceBound == false && audioServiceBinding == false)
		{
			audioServiceBinding = true;
			Intent intent = new Intent("com.jalrovan.maha.audio.action.START",
		 			null, this, AudioService.class);
		 	intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
		 	bindService(intent, audioServiceConnection,
		 			Context.BIND_AUTO_CREATE);
		}
	}
	
// onActivityResult
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
// Handle The Back Button
	
	@Override
	public void onBackPressed()
	{
		// The helper runs before the default back handling.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

// onClick - Handle Clicks To The Player Buttons
	
   @Override
   public void onClick(View view)
   {
   	if (view != null)
   	{
   		int viewId = view.getId();

   		if (viewId == R.id.play)
   		{
   			// Play/resume playback
   			
				if (audioService != null)
				{
         		// Points the service at this playlist and plays from its current index, or from 0
         		// with no playlist. Without a bound service the tap does nothing.
         		audioService.setPlaylist(playlist);
         		audioService.setPlayerType(2);
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
				
   		}
   		else if (viewId == R.id.pause)
   		{
   			// Pause playback
   			
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
      					null, this, audioService.getClass());
					startService(intent);
				}
				
   		}
   		else if (viewId == R.id.stop)
   		{
   			// Stop playback
   			
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
   					null, this, audioService.getClass());
					startService(intent);
				}
				
   		}
   		else if (viewId == R.id.prev)
   		{
   			// Switch to the previous track
   			
        		if (isPlaylistPlaying() == true)
        		{
					// When this playlist is the one playing, the service handles the rewind.
					// Otherwise only the playlist's current index moves back and the list redraws,
					// and nothing starts playing.
					Intent intent = new Intent(audioService.getRewindAction(),
   					null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
   				playlist.moveToPrevious();
   				BaseAdapter adapter = (BaseAdapter)getListAdapter();

   				if (adapter != null)
   					adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
   		}
   		else if (viewId == R.id.next)
   		{
   			// Switch to the next track
   			
        		if (isPlaylistPlaying() == true)
        		{
					Intent intent = new Intent(audioService.getSkipAction(),
   					null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
   				// Works the same way as prev: it skips through the service while this playlist
   				// plays, and otherwise advances the index with AdvanceMode.MANUAL and redraws.
   				playlist.moveToNext(AdvanceMode.MANUAL);
   				BaseAdapter adapter = (BaseAdapter)getListAdapter();
   				
   				if (adapter != null)
   					adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
   		}
   		else if (viewId == R.id.indicator_shuffle_box)
   		{
   			// Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode. The new mode
   			// is set on the playlist only, and a toast shows the result even when there is no
   			// playlist.
   			PlaylistMode shuffleMode = getShuffleMode();
   			String message = "";
   			
   			if (shuffleMode == PlaylistMode.SEQUENTIAL)
   			{
   				shuffleMode = PlaylistMode.SHUFFLE;
   				message = getString(R.string.audio_shuffle_is_on);
   			}
   			else
   			{
   				shuffleMode = PlaylistMode.SEQUENTIAL;
   				message = getString(R.string.audio_shuffle_is_off);
   			}
   			
   			if (playlist != null)
   				playlist.setPlaylistMode(shuffleMode);
   			
   			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
   		}
   		else if (viewId == R.id.indicator_repeat_box)
   		{
   			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist it
   			// starts from OFF, so the first tap sets ONE_TRACK on the service and in preferences.
   			RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF; // Default
   			
   			switch (repeatMode)
   			{
   				case OFF:
   					repeatMode = RepeatMode.ONE_TRACK;
   					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
   					break;
   				case ONE_TRACK:
   					repeatMode = RepeatMode.ALL_TRACKS;
   					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
   					break;
   				case ALL_TRACKS:
   					repeatMode = RepeatMode.OFF;
   					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
   					break;
   				default:
   					break;
   			}
   		}
   	}
   }
   
// onContextItemSelected - Handle Context Menu Clicks
   
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
   	boolean processed = false;
   	// The item id is the list position stored by onCreateContextMenu, and the group id names the
   	// action.
   	int selection = item.getItemId();
   	
   	// Every listed group marks the event as handled, even when its flag or checks stop it, so only
   	// unlisted groups reach super.
   	if (selection != -1)
   	{
   		boolean actionTaken = false;
   		// Converts the list position into a playlist index. This matches onCreateContextMenu,
   		// which added the same offset when deciding which items to show.
   		selection += listOffset;

   		switch (item.getGroupId())
   		{
   			case 1: // Ringtone
   				if (ringtoneEnabled == true)
   					setAsRingtone(selection, RingtoneManager.TYPE_RINGTONE);
   				
   				actionTaken = true;
   				break;
   			case 2: // Notification sound
   				if (notificationSoundEnabled == true)
   					setAsRingtone(selection, RingtoneManager.TYPE_NOTIFICATION);

   				actionTaken = true;
   				break;
   			case 3: // Alarm sound
   				if (alarmSoundEnabled == true)
   					setAsRingtone(selection, RingtoneManager.TYPE_ALARM);

   				actionTaken = true;
   				break;
   			case 4: // Share
   				if (shareEnabled == true)
   				{
   					Intent sendIntent = null;
   					
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(selection);
							
							if (selectedItem != null)
							{
								String nowPlaying = buildNowPlayingText(selectedItem);
								
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								
						if (sendIntent != null)
							startActivity(sendIntent);
   				}
   				
   				actionTaken = true;
   				break;
   			case 6: // Track info
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(selection);
				
						if (selectedItem != null)
						{
							selectedItem.getTrackType().isLiveStream();
							trackInfoItem = selectedItem;
							// Remembers the item and opens the progress dialog; onPrepareDialog
							// then starts the fetch for trackInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
   				
   				actionTaken = true;
   				break;
   			case 11: // Download and play
   				if (playlist != null)
				{
   					AudioItem selectedItem = playlist.getItem(selection);
				
   					// Only remote items that are not live streams can be downloaded; other items
   					// are ignored without a message.
   					if (selectedItem != null && selectedItem.isRemote() == true
   							&& selectedItem.getTrackType().isLiveStream() == false)
   					{
   						// With the cache service bound, download is called with the arguments
   						// (uri, false, true). When unbound, a DOWNLOAD intent with AUTOPLAY true
   						// is sent instead. The cache receiver starts playback when the resulting
   						// broadcast carries AUTOPLAY true.
   						if (audioCacheService != null)
   							audioCacheService.download(selectedItem.getUri(), false, true);
   						else
						{
							Intent intent = new Intent(
								"com.jalrovan.maha.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
   				
   				actionTaken = true;
   				break;
   			case 12: // Download
   				if (playlist != null)
				{
   					AudioItem selectedItem = playlist.getItem(selection);
				
   					if (selectedItem != null && selectedItem.isRemote() == true
   							&& selectedItem.getTrackType().isLiveStream() == false)
   					{
   						// Same as group 11, but the last download argument and the AUTOPLAY extra
   						// are false, so the cache receiver does not start playback.
   						if (audioCacheService != null)
   							audioCacheService.download(selectedItem.getUri(), false, false);
   						else
						{
							Intent intent = new Intent(
								"com.jalrovan.maha.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
   				
   				actionTaken = true;
   				break;
   			case 13: // Cancel download
   				// Cancel needs a bound cache service; unlike download and delete, it has no intent
   				// fallback.
   				if (playlist != null && audioCacheService != null)
				{
   					AudioItem selectedItem = playlist.getItem(selection);
				
   					if (selectedItem != null)
   						audioCacheService.cancelDownload(selectedItem.getUri());
				}
   				
   				actionTaken = true;
   				break;
   			case 14: // Stream
   				// Stream and Play both go through playTrack, which also resumes from any position
   				// saved by the cache service.
   				playTrack(selection);
   				actionTaken = true;
   				break;
   			case 15: // Play
   				playTrack(selection);
   				actionTaken = true;
   				break;
   			case 16: // Pause
         		if (audioService != null && playlist != null)
         		{
         			boolean pausePlayback = false;
         			
         			// Pauses only when the selected row is the current track of the playlist the
         			// service holds; pausing another row does nothing.
         			if (playlist.isSamePlaylist(audioService.getPlaylist()) == true)
         			{
         				if (playlist.isCurrentIndex(selection) == true)
         					pausePlayback = true;
         			}
         			
						if (pausePlayback == true)
						{
            			audioService.setPlayerType(2);
            			audioService.setAutoResume(true);
            			Intent intent = new Intent(audioService.getPauseAction(),
            			null, this, audioService.getClass());
            			startService(intent);
         			}
         		}
   				actionTaken = true;
   				break;
   			case 17: // Stop
         		if (audioService != null && playlist != null)
         		{
         			boolean stopPlayback = false;
         			
         			// Same rule as pause: only the service's current track on this playlist can be
         			// stopped from its row.
         			if (playlist.isSamePlaylist(audioService.getPlaylist()) == true)
         			{
         				if (playlist.isCurrentIndex(selection) == true)
         					stopPlayback = true;
         			}
         			
						if (stopPlayback == true)
						{
            			audioService.setPlayerType(2);
            			audioService.setAutoResume(true);
            			Intent intent = new Intent(audioService.getStopAction(),
            			null, this, audioService.getClass());
            			startService(intent);
         			}
         		}
   				actionTaken = true;
   				break;
   			case 18: // Rewind
         		if (audioService != null && playlist != null)
         		{
         			boolean changed = false;
   					boolean playlistIsPlaying = false;
   					
   					if (playlist.isSamePlaylist(audioService.getPlaylist()) == true)
   					{
   						if (playlist.isCurrentIndex(selection) == true)
   							playlistIsPlaying = true;
   					}
   					
   					// For the playing track, the service seeks to 0 and the saved cache progress
   					// is reset. For any other track only the saved progress is reset, which needs
   					// the cache service. The list redraws only if something changed.
   					if (playlistIsPlaying == true)
   					{
   						audioService.setPlayerType(2);
		      			audioService.setAutoResume(true);
       					audioService.seekTo(0);
		      			
	  	      			if (audioCacheService != null)
		      				audioCacheService.setProgress(playlist.getItemUri(selection), 0);
		      			
		      			changed = true;
   					}
   					else if (audioCacheService != null)
	      			{
   						audioCacheService.setProgress(playlist.getItemUri(selection), 0);
		      			changed = true;
	      			}
   					
		      		if (changed == true)
   					{
	      				BaseAdapter adapter = (BaseAdapter)getListAdapter();
	
	      				if (adapter != null)
	      					adapter.notifyDataSetChanged();
   					}
         		}
   				actionTaken = true;
   				break;
   			case 19: // Delete
   				if (playlist != null)
				{
   					AudioItem selectedItem = playlist.getItem(selection);
				
   					if (selectedItem != null)
   					{
   					 	// Deletes the cached copy through the bound service, or with a DELETE
   					 	// intent when unbound. The cache receiver then shows a toast if the URI is
   					 	// in this playlist.
   					 	if (audioCacheService != null)
   							audioCacheService.deleteCachedFile(selectedItem.getUri());
   					 	else
						{
							Intent intent = new Intent(
									"com.jalrovan.maha.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}
					}
				}
   				
   				actionTaken = true;
   				break;
   		}
   		
   		if (actionTaken == true)
   			processed = true;
   	}
   	
   	if (processed == false)
   		processed = super.onContextItemSelected(item);
   	
      return processed;
  }
   
// onCreate
   
	@Override
 	public void onCreate(Bundle savedInstanceState)
 	{
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.audio_list);
 		
 		// themeId is -1 only on a new instance, so the theme is resolved once per activity object.
 		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
  		
  		// Theme The UI
  		
  		ActionBar ab = getSupportActionBar();

  		if (ab != null)
  		{
    		ActionBarHelper.setupActionBar(ab, false,
   				resourceHelper.resolve(this, "button_grid"));
    		ActionBarHelper.applyTheme(this, ab, themeId);
  		}

  		ListView listView = getListView();
  		// Long presses on rows open the menu built in onCreateContextMenu.
  		registerForContextMenu(listView);
  		
  		backgroundImage = (ImageView)findViewById(R.id.background_image);
  		
  		if (backgroundImage != null)
  			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast13667_background_image);
  		
  		// The frosting view's color is set in code. The value is an ARGB int as taken by
  		// setBackgroundColor.
  		final View backgroundFrosting = findViewById(R.id.background_frosting);
  		
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7F333333);
		
  		boolean changingConfigurations = false;
  		
  		if (savedInstanceState != null)
  		{
  			// An open or pending track-info dialog marks this restore as a configuration change.
  			// That makes the playlist load below pass a max age of 0 instead of one day.
  			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
  			changingConfigurations = showingTrackInfo;
  			
  			trackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
  			
  			if (trackInfoItem != null)
   				changingConfigurations = true;
  			
  			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
   			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
   			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
   			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
   			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
   			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
   			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y,
   					0);
   			
   			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
   			
   			// Restores the status line straight away, before any service broadcast arrives.
   			if (statusText != null)
   				setTrackTitle(statusText);
   			
   			refreshInProgress = savedInstanceState.getBoolean(SAVED_START_REFRESH_PROGRESS);
   			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
   			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
   		}
   		
   		needsListRefresh = false;
   		
   		// When the manager is idle, an expandable playlist is requested from file, and any other
   		// playlist is built at once from the track arrays. When the manager is busy loading or
   		// expanding, this instance waits for its broadcasts.
   		if (Podcast13667_PlaylistManager.isLoadingOrExpanding(this) == false)
   		{
   			// Try to automatically load the correct assets playlist, as it hasn't been loaded
   			
   			playlistExpandable = (Playlist.isExpandable(this,
   	   			R.array.Podcast13667_track_types,
   	   			R.array.Podcast13667_track_files));
   			
   			if (playlistExpandable == true)
   			{
  					// Load The Saved Playlist, Accepting One Up To 24 Hours Old
   				
  					needRefreshAction = true;

  					// Example: a normal start passes DateUtils.DAY_IN_MILLIS (86400000 ms), while
  					// a rotation with the track-info dialog open passes 0.
  					loadPlaylistWithMaxAge(
   						showingTrackInfo == false && changingConfigurations == false
  	   			   			? DateUtils.DAY_IN_MILLIS : 0L);
   			}
   			else
   			{
           		// Non-expandable playlists are built synchronously from the four arrays and shown
           		// without involving the manager.
           		playlist = new PlaylistExpander(this)
        			.setId(Podcast13667.BASE_PLAYLIST_FILENAME)
      				.setTracks(this, R.array.Podcast13667_track_files,
						   	R.array.Podcast13667_track_titles,
						   	R.array.Podcast13667_track_descriptions,
						   	R.array.Podcast13667_track_types)
            			.setExpandMode(ExpandMode.MANUAL).setPlaylistMode(getShuffleMode())
           				.setRepeatMode(RepeatMode.OFF).setOwner(Podcast13667.EPISODE_CLASS_NAME)
           				.build();

           		updateListAdapter(listView);
   			}
   		}
   		else
   		{
   			// Only a fresh start recomputes these flags; on restore the values read from the
   			// bundle above are kept.
   			if (savedInstanceState == null)
	   		{
					playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast13667_track_types,
						R.array.Podcast13667_track_files);
  					needRefreshAction = playlistExpandable;
  				}
   			
   			// Shows the spinner again for an expansion that outlived the previous instance.
   			if (Podcast13667_PlaylistManager.isExpanding(this) == true)
					showRefreshProgress();
   		}
   		
		 	// Makes the hardware volume keys adjust the music stream on this screen.
		 	setVolumeControlStream(AudioManager.STREAM_MUSIC);

   		LinearLayout root = (LinearLayout)findViewById(R.id.contentLayout);
  			ActivityLifecycleHelper.onCreate(this, root);
 			ThemeHelper.apply(this);
  			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
  			
  			// Stores the rotation only when a default display was returned.
  			if (display != null)
  				displayRotation = display.getRotation();
   }
   
// onCreateContextMenu (Called When A List Item Is Selected)
   
   @Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
       	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
       	// The menu items carry info.position, not the playlist index, and onContextItemSelected
       	// adds listOffset again, so both methods must use the same offset.
       	int selection = info.position + listOffset;
       	
		if (playlist != null && playlist.isValidIndex(selection) == true)
		{
			AudioItem selectedItem = playlist.getItem(selection);
			
			if (selectedItem != null)
				menu.setHeaderTitle(selectedItem.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				
			// Without a bound cache service, only the Share item can be added.
			if (audioCacheService != null)
			{
				boolean isStreamableAudio = false;
				
				if (selectedItem != null)
				{
					// A row counts as streamable when it is remote, not stream-only and not yet
					// cached. Such rows get download, stream and player items driven by the cache
					// status. All other rows use the playlist's player state and may also offer
					// delete.
					if (selectedItem.isRemote() == true
							&& selectedItem.isStreamOnly() == false)
					{
						if (audioCacheService.isCached(selectedItem.getUri()) == false)
							isStreamableAudio = true;
					}
				}
				
				if (isStreamableAudio == true)
				{
					if (enableDownloadOption == true)
					{
						// Offer To Download The Track If It's Not Queued, Downloading, Downloaded Or Playing
						
						CacheStatus downloadStatus = audioCacheService.getStatus(selectedItem.getUri());
						
	      				// Example: a QUEUED status offers neither download item. A row with no
	      				// active status offers Download, and also Download and play unless it is
	      				// STREAMING.
	      				if (downloadStatus != CacheStatus.QUEUED
	      						&& downloadStatus != CacheStatus.DOWNLOADING
	      						&& downloadStatus != CacheStatus.DOWNLOADED
	      						&& downloadStatus != CacheStatus.PLAYING)
	      				{
	      					if (audioCacheService.getStatus(selectedItem.getUri()) != CacheStatus.STREAMING)
	      					{
	      						menu.add(11, info.position, 0,
	      								R.string.audio_context_menu_download_and_play);
	      					}
	
	      					menu.add(12, info.position, 0,
	         						R.string.audio_context_menu_download);
	      				}
					}

					// Offer To Cancel A Download If It's In Progress
					
					if (audioCacheService.getStatus(selectedItem.getUri()) == CacheStatus.DOWNLOADING)
					{
		      			menu.add(13, info.position, 0,
		         			R.string.audio_context_menu_cancel_download);
					}
					
					// Offer To Stream The Track
					
					CacheStatus streamStatus = audioCacheService.getStatus(selectedItem.getUri());
					
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					if (streamStatus != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING)
					{
						menu.add(14, info.position, 0,
								R.string.audio_context_menu_stream);
					}
					
					boolean isCurrentTrack = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) == true
							&& playlist.isCurrentIndex(selection) == true);
					
					if (isCurrentTrack == true && audioService.isPlaying() == true)
					{
						// Offer To Pause The Current Track
						
						menu.add(16, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrack == true
							&& (audioService.isPlaying() == true || audioService.isPaused() == true))
					{
						// Offer To Stop The Current Track
						
						menu.add(17, info.position, 0,
								R.string.audio_context_menu_stop);
						
						// For the current track, rewind appears only when the service position is
						// past 0. For other rows it appears when the cache service reports saved
						// progress above 0.
						if (audioService != null && audioService.getPosition() > 0)
						{
							// Offer To Rewind The Current Track
							
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(selectedItem.getUri()) > 0)
					{
						// Offer To Reset The Track Back To The Beginning
						
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrentTrack = (audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) == true
							&& playlist.isCurrentIndex(selection) == true);
					
					PlayerState playerState = playlist.getPlayerState();
					
	      	  		// Play is offered unless this row is the current track and the playlist's
	      	  		// state is Playing. Pause also covers Preparing, and stop covers every state
	      	  		// except Stopped.
	      	  		if (isCurrentTrack == false || playerState != PlayerState.Playing)
	      			{
		      			// Offer To Play The Track
		      				
			      		menu.add(15, info.position, 0,
			         			R.string.audio_context_menu_play);
	      			}
	      				
	      			if (isCurrentTrack == true)
	      			{
	      				if (playerState == PlayerState.Playing
	      						|| playerState == PlayerState.Preparing)
	      				{
	      					// Offer To Pause The Current Track
		      				
	      					menu.add(16, info.position, 0,
	      							R.string.audio_context_menu_pause);
	      				}
		      				
			      		if (playerState != PlayerState.Stopped)
				      	{
		      				// Offer To Stop The Current Track
		      				
		      				menu.add(17, info.position, 0,
		      						R.string.audio_context_menu_stop);
		      			}
		      				
		      			if (audioService != null && audioService.getPosition() > 0)
		      			{
	     					// Offer To Rewind The Current Track
			      				
		      				menu.add(18, info.position, 0,
			         				R.string.audio_context_menu_rewind);
		      			}
	      			}
	      			else if (audioCacheService.getProgress(selectedItem.getUri()) > 0)
		      		{
		      			// Offer To Reset The Track Back To The Beginning
			      				
	      				menu.add(18, info.position, 0,
         					R.string.audio_context_menu_rewind);
		      		}
	
					// Delete is shown only for tracks the cache service reports as cached.
					if (selectedItem != null && audioCacheService.isCached(selectedItem.getUri()) == true)
   				{
   					// Offer To Delete The File From The Cache
	   	      					
   					menu.add(19, info.position, 0,
   							R.string.audio_context_menu_delete);
   				}
				}
			}
			
			if (shareEnabled == true)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}
   
// onCreateDialog
   
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
   		case 0:
				dialog = DialogFactory.create(this);
			break;
   		case DIALOG_TRACK_INFO:
   			AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
   			// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
   			// onSaveInstanceState can read its scroll position.
   			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			infoBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
   					.setPositiveButton(android.R.string.ok, new Podcast13667TrackInfoOkListener(this))
						.setOnCancelListener(new Podcast13667TrackInfoCancelListener(this));
			dialog = infoBuilder.create();
   			break;
   		case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate progress dialog with a cancel listener. Its preparation, not
				// its creation, starts the fetch, so a reused dialog fetches again each time it is
				// shown.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Podcast13667ProgressCancelListener(this));
   			break;
   		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

    	// With sharing off, the share item is removed. Otherwise its provider gets a history file
    	// and an intent built from the state at the time the menu is created. The intent changes
    	// only when the menu is created again.
    	if (shareMenuEnabled == true)
    	{
    		MenuItem actionItem = menu.findItem(R.id.share);
    		
    		if (actionItem != null)
    		{
        		ShareActionProvider actionProvider = (ShareActionProvider)actionItem.getActionProvider();
        		
        		if (actionProvider != null)
				{
					// Set Share History File
        	
					actionProvider.setShareHistoryFileName("share_history.xml");
					
					// Set Share Intent
        			
					actionProvider.setShareIntent(createShareIntent());
				}
    		}
    	}
    	else
    		menu.removeItem(R.id.share);
    	
		ActionBarHelper.addMenuItems(inflater, menu, true);
				
		// The refresh item exists only for expandable playlists. A spinner request that arrived
		// earlier (refreshInProgress) is applied now that the item is found.
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress == true)
				showRefreshProgress();
		}
   	else
   	{
   		refreshMenuItem = null;
   		menu.removeItem(R.id.refresh);
   	}
		
		return super.onCreateOptionsMenu(menu);
	}
	
// onDestroy
   
	@Override
	protected void onDestroy()
	{
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		
     	if (trackLoadTask != null)
     	{
     		// Cancels any running track-info task with interruption and clears the reference,
     		// together with the item and the service below.
     		trackLoadTask.cancel(true);
     		trackLoadTask = null;
     	}
    	
    	trackInfoItem = null;
   	audioService = null;
   	
    	if (backgroundImage != null)
    	{
	  		// Drops both drawables from the background view before releasing it, so the images are
	  		// not held through this view.
	  		backgroundImage.setImageDrawable(null);
	    	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
    	}
	}
	
// onListItemClick
	
	@Override
	protected void onListItemClick(ListView list, View view,
			int position, long id)
	{
		// Opens the episode screen for the tapped playlist index. The playlist itself travels
		// through the manager's static current playlist, and only the index goes in the intent.
		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back stack by clearing
		// whatever sits above it.
		int selection = position + listOffset;
		
		if (selection >= 0)
		{
			Intent intent = new Intent(this, Podcast13667_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", selection);
			Podcast13667_PlaylistManager.setCurrentPlaylist(playlist);
			
			DelayedStart delayedStart = new DelayedStart(this, intent);
			ActivityLifecycleHelper.startDelayed(this, delayedStart);
		}
		
		super.onListItemClick(list, view, position, id);
	}
	
// onOptionsItemSelected - Handle Options Menu Clicks
   
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean actionTaken = false;

   	switch (item.getItemId())
   	{
   		case R.id.stop:
   			if (audioService != null)
   			{
   				Intent intent = new Intent(audioService.getStopAction(),
   						null, this, audioService.getClass());
   				startService(intent);
   			}
   			
   			actionTaken = true;
   			break;
   		case R.id.preferences:
   			startActivity(new Intent(this, PodcastPreferences.class));
	       	actionTaken = true;
   			break;
   		case R.id.refresh:
	      	// The scroll position is saved first, so that the list returns to the same rows when
	      	// the expanded playlist arrives.
	      	savePlaylistPosition();
	      	expandPlaylist();
   			
	      	actionTaken = true;
			break;
   		case R.id.share:
  			startActivity(createShareIntent());
   			
	      	actionTaken = true;
			break;
   		case R.id.shuffle_mode_on:
   		{
   			PlaylistMode shuffleMode = PlaylistMode.SHUFFLE;
   			// The shuffle and repeat items count as handled only when a playlist exists. Otherwise
   			// they fall through to ActionBarHelper and then to super.
   			if (playlist != null)
				{
   				playlist.setPlaylistMode(shuffleMode);
		       	actionTaken = true;
				}
   			break;
   		}
   		case R.id.shuffle_mode_off:
   		{
   			PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
   			if (playlist != null)
				{
   				playlist.setPlaylistMode(shuffleMode);
		       	actionTaken = true;
				}
   			break;
   		}
   		case R.id.repeat_mode_off:
   			if (playlist != null)
				{
   				// Passing null means menu changes show no toast, unlike the repeat button.
   				setRepeatMode(RepeatMode.OFF, null);
		       	actionTaken = true;
				}
   			break;
   		case R.id.repeat_mode_single:
   			if (playlist != null)
				{
		  			setRepeatMode(RepeatMode.ONE_TRACK, null);
		       	actionTaken = true;
				}
   			break;
   		case R.id.repeat_mode_all:
   			if (playlist != null)
				{
		  			setRepeatMode(RepeatMode.ALL_TRACKS, null);
		       	actionTaken = true;
				}
   			break;
   		case R.id.goto_current_track:
   			// Opens the current episode only while the service holds this playlist and the
   			// playlist has a current index; otherwise a toast is shown. This is the same rule
   			// onPrepareOptionsMenu uses for the item's visibility.
   			if (playlist != null && audioService != null)
   			{
   				boolean playlistIsPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
   				int current = playlist.getCurrentIndex();
      			
   				if (playlistIsPlaying == true && current != -1)
   				{
						Intent intent = new Intent(this, Podcast13667_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", current);
      				Podcast13667_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
   				}
   				else
   				{
   					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
   						.show();
   				}
   			}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				}
				
      		actionTaken = true;
   			break;
   	}

   	// Unhandled items go to ActionBarHelper first, then to the default handler.
   	if (actionTaken == true)
    	return true;
   	else
   		if (ActionBarHelper.handleOptionsItem(this, item) == true)
   			return true;
   		else
	   		return super.onOptionsItemSelected(item);
	}
	
// onPause
   
	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The scroll position is written on every pause, so a later updateListAdapter call can
		// restore it, even in a new instance.
		savePlaylistPosition();
   	retainingConfig = false;
	}
	
// onPrepareDialog
   
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
   	{
			// Each of the five optional fields shows its heading, divider line and text when
			// non-empty, and hides all three otherwise. The title always shows, falling back to
			// track_has_no_title.
			if (showingTrackInfo == true && trackInfoView != null)
   		{
   			TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);

   			if (trackInfoTitleView != null)
   			{
  					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
   				trackInfoTitleView.setText(trackInfoTitle);
  					else
   				trackInfoTitleView.setText(getString(R.string.track_has_no_title));
   			}
   			
   			View trackInfoArtistHeading = trackInfoView
   					.findViewById(R.id.artist_heading);
   			View trackInfoArtistLine = trackInfoView
   					.findViewById(R.id.artist_line);
   			TextView trackInfoArtistView = (TextView)trackInfoView
   					.findViewById(R.id.artist_text);
   					
   			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
   			{
   				if (trackInfoArtistHeading != null)
   					trackInfoArtistHeading.setVisibility(View.VISIBLE);

   				if (trackInfoArtistLine != null)
   					trackInfoArtistLine.setVisibility(View.VISIBLE);

   				if (trackInfoArtistView != null)
   				{
   					trackInfoArtistView.setText(
   							trackInfoArtist);
   					trackInfoArtistView.setVisibility(View.VISIBLE);
   				}
   			}
   			else
   			{
   				if (trackInfoArtistHeading != null)
   					trackInfoArtistHeading.setVisibility(View.GONE);

   				if (trackInfoArtistLine != null)
   					trackInfoArtistLine.setVisibility(View.GONE);

   				if (trackInfoArtistView != null)
   					trackInfoArtistView.setVisibility(View.GONE);
   			}

   			View trackInfoAlbumHeading = trackInfoView
   					.findViewById(R.id.album_heading);
   			View trackInfoAlbumLine = trackInfoView
   					.findViewById(R.id.album_line);
   			TextView trackInfoAlbumView = (TextView)trackInfoView
   					.findViewById(R.id.album_text);

   			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
   			{
   				if (trackInfoAlbumHeading != null)
   					trackInfoAlbumHeading.setVisibility(View.VISIBLE);

   				if (trackInfoAlbumLine != null)
   					trackInfoAlbumLine.setVisibility(View.VISIBLE);

   				if (trackInfoAlbumView != null)
   				{
   					trackInfoAlbumView.setText(
   							trackInfoAlbum);
   					trackInfoAlbumView.setVisibility(View.VISIBLE);
   				}
   			}
  				else
  				{
   				if (trackInfoAlbumHeading != null)
   					trackInfoAlbumHeading.setVisibility(View.GONE);

   				if (trackInfoAlbumLine != null)
   					trackInfoAlbumLine.setVisibility(View.GONE);

   				if (trackInfoAlbumView != null)
   					trackInfoAlbumView.setVisibility(View.GONE);
  				}

   			View trackInfoYearHeading = trackInfoView
   					.findViewById(R.id.year_heading);
   			View trackInfoYearLine = trackInfoView
   					.findViewById(R.id.year_line);
   			TextView trackInfoYearView = (TextView)trackInfoView
   					.findViewById(R.id.year_text);

   			if (trackInfoYear != null && trackInfoYear.length() > 0)
   			{
   				if (trackInfoYearHeading != null)
   					trackInfoYearHeading.setVisibility(View.VISIBLE);

   				if (trackInfoYearLine != null)
   					trackInfoYearLine.setVisibility(View.VISIBLE);

   				if (trackInfoYearView != null)
   				{
   					trackInfoYearView.setText(
   							trackInfoYear);
   					trackInfoYearView.setVisibility(View.VISIBLE);
   				}
   			}
   			else
   			{
   				if (trackInfoYearHeading != null)
   					trackInfoYearHeading.setVisibility(View.GONE);

   				if (trackInfoYearLine != null)
   					trackInfoYearLine.setVisibility(View.GONE);

   				if (trackInfoYearView != null)
   					trackInfoYearView.setVisibility(View.GONE);
  				}

   			View trackInfoShoutcastHeading = trackInfoView
   					.findViewById(R.id.shoutcast_heading);
   			View trackInfoShoutcastLine = trackInfoView
   					.findViewById(R.id.shoutcast_line);
   			TextView trackInfoShoutcastView = (TextView)trackInfoView
   					.findViewById(R.id.shoutcast_text);

   			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
   			{
   				if (trackInfoShoutcastHeading != null)
   					trackInfoShoutcastHeading.setVisibility(View.VISIBLE);

   				if (trackInfoShoutcastLine != null)
   					trackInfoShoutcastLine.setVisibility(View.VISIBLE);

   				if (trackInfoShoutcastView != null)
   				{
   					trackInfoShoutcastView.setText(
   							trackInfoShoutcast);
   					trackInfoShoutcastView.setVisibility(View.VISIBLE);
   				}
  				}
   			else
   			{
   				if (trackInfoShoutcastHeading != null)
   					trackInfoShoutcastHeading.setVisibility(View.GONE);

   				if (trackInfoShoutcastLine != null)
   					trackInfoShoutcastLine.setVisibility(View.GONE);

   				if (trackInfoShoutcastView != null)
   					trackInfoShoutcastView.setVisibility(View.GONE);
   			}

   			View trackInfoDescriptionHeading = trackInfoView
   					.findViewById(R.id.description_heading);
   			View trackInfoDescriptionLine = trackInfoView
   					.findViewById(R.id.description_line);
   			TextView trackInfoDescriptionView = (TextView)trackInfoView
   					.findViewById(R.id.description_text);

   			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
   			{
   				if (trackInfoDescriptionHeading != null)
   					trackInfoDescriptionHeading
   	   					.setVisibility(View.VISIBLE);

   				if (trackInfoDescriptionLine != null)
   					trackInfoDescriptionLine.setVisibility(View.VISIBLE);

   				if (trackInfoDescriptionView != null)
   				{
   					trackInfoDescriptionView.setText(
   							trackInfoDescription);
   					trackInfoDescriptionView.setVisibility(View.VISIBLE);

   					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

   					// post defers the scroll runnable until the current UI pass has finished. The
   					// runnable gets this activity as well as the scroll view.
   					if (scrollView != null)
  						scrollView.post(new Podcast13667ScrollRunnable(this, scrollView));
   				}
  				}
   			else
   			{
   				if (trackInfoDescriptionHeading != null)
   					trackInfoDescriptionHeading
   							.setVisibility(View.GONE);

   				if (trackInfoDescriptionLine != null)
   					trackInfoDescriptionLine.setVisibility(View.GONE);

   				if (trackInfoDescriptionView != null)
   					trackInfoDescriptionView.setVisibility(View.GONE);
   			}
  			}
  		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
  		{
			// A new fetch starts each time the progress dialog is prepared. Live streams use
			// LiveStreamTask, assets use AssetInfoTask on an opened file descriptor, and
			// everything else uses RemoteInfoTask, each reporting to a TrackInfoFetchCallback for
			// the item.
			if (trackInfoItem != null)
			{
				final AudioItem selectedTrackInfoItem = trackInfoItem;
				
				if (selectedTrackInfoItem.getTrackType().isLiveStream() == true)
				{
					trackInfoItem = selectedTrackInfoItem;

					TrackInfoFetchCallback fetchCallback = new TrackInfoFetchCallback(this, selectedTrackInfoItem);

					LiveStreamTask streamTask = new LiveStreamTask(fetchCallback);
					trackLoadTask = streamTask;
					streamTask.execute(selectedTrackInfoItem.getUri());
				}
				else
				{
					trackInfoItem = selectedTrackInfoItem;

					TrackInfoFetchCallback infoCallback = new TrackInfoFetchCallback(this, selectedTrackInfoItem);

					if (selectedTrackInfoItem.isAsset() == true)
					{
						AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
						trackLoadTask = infoTask;
						
						try
						{
							String fromUri = selectedTrackInfoItem.getUri();
							// Until the playlist is back (after a rotation), the screen's own folder is used.
							String audioFolder = (playlist != null) ? playlist.getId() : BASE_PLAYLIST_FILENAME;

							// Asset paths are folder plus slash plus URI. Example: with no
							// playlist loaded and URI ep1.mp3, the path is
							// Podcast13667/podcast_playlist_492297_495624_13667/ep1.mp3.
							if (audioFolder != null && "".equals(audioFolder) == false)
								fromUri = audioFolder + "/" + fromUri;
								
							infoTask.execute(getAssets().openFd(fromUri));
						}
						catch (IOException e)
						{
							// When openFd fails, for example for a missing asset, the task and
							// item are cleared so that a rotation does not retry, and the error
							// runnable runs after onPrepareDialog returns.
							e.printStackTrace();
							trackLoadTask = null;
							trackInfoItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new ErrorPostRunnable(this, selectedTrackInfoItem));
							}
						}
					}
					else
					{
						RemoteInfoTask infoTask = new RemoteInfoTask(infoCallback);
						trackLoadTask = infoTask;
						infoTask.execute(selectedTrackInfoItem.getUri());
					}
				}
			}
			else
			{
	            // With no item to look up, for example after a restore without one, a runnable is
	            // posted instead of acting during preparation.
	            if (uiHandler != null)
	            	uiHandler.post(new NoItemPostRunnable(this));
			}
	   	}
	}
	
// onPrepareOptionsMenu - Update the goto current track item
   
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
   	// Runs before each menu display, so the goto item follows the live service state by the same
   	// rule as its handler.
   	MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
   	
  		if (gotoItem != null)
  		{
   		if (playlist != null && audioService != null)
   		{
  				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
  				int current = playlist.getCurrentIndex();
   			
   			gotoItem.setVisible(playlistIsPlaying == true && current != -1);
  			}
   		else
   			gotoItem.setVisible(false);
  		}

   	return super.onPrepareOptionsMenu(menu);
	}

// onRestart
 
	@Override
	protected void onRestart()
	{
    	super.onRestart();

        // Only expandable playlists reload. Status EXPANDED expands again, SAVED reloads a file up
        // to a day old, and other statuses leave the list as it is.
        if (playlistExpandable == true)
        {
        	// Expand or reload the playlist depending on its status
        	
        	ActivityLifecycleHelper.onRestart();

        	PlaylistStatus playlistStatus = Podcast13667_PlaylistManager.getStatus(this);
        	
        	if (playlistStatus == PlaylistStatus.EXPANDED)
        		expandPlaylist();
        	else if (playlistStatus == PlaylistStatus.SAVED)
        		loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
        }
	}
	
// onRestoreInstanceState
 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	   	super.onRestoreInstanceState(savedInstanceState);
		// The list state is held until onResume, where it is applied once and cleared.
		savedListState = savedInstanceState.getParcelable(SAVED_LIST_STATE);
	}
	
// onResume
 
	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs after onRestoreInstanceState, so a rotated list gets its scroll state back here. A
		// fresh start skips this and relies on the preference-based restore in updateListAdapter.
		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}
	
   @Override
	public Object onRetainNonConfigurationInstance()
	{
   	// Marks that the instance is being recreated for a configuration change; onPause clears the
   	// flag again.
   	retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
   
// onSaveInstanceState
 
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
   	super.onSaveInstanceState(outState);
   	
   	// Also kept in the field, although onRestoreInstanceState sets the field again from the
   	// bundle.
   	savedListState = getListView().onSaveInstanceState();
		outState.putParcelable(SAVED_LIST_STATE, savedListState);
		
   	// A pending track-info item is saved, so that onCreate treats the recreation as a
   	// configuration change and the progress dialog can restart its fetch.
   	if (trackInfoItem != null)
   		outState.putParcelable(SAVED_GETTING_TRACK_INFO,
   				trackInfoItem);
  		
  		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
			
   	if (showingTrackInfo == true && trackInfoView != null)
   	{
   		View trackInfoScrollView = trackInfoView
   				.findViewById(R.id.scrollview);
   	
   		if (trackInfoScrollView != null)
   		{
   			// The scroll offset is read from the live dialog view only while the dialog shows.
   			// Otherwise the key is not written, and onCreate reads the default of 0.
   			trackInfoScrollY = trackInfoScrollView.getScrollY();
   			outState.putInt(SAVED_TRACK_INFO_SCROLL_Y,
   					trackInfoScrollY);
   		}
   	}

		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
   	outState.putBoolean(SAVED_START_REFRESH_PROGRESS, refreshInProgress);
   	outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}
	
// onStart
   
	@Override
	protected void onStart()
	{
   	super.onStart();
   	
		ActivityLifecycleHelper.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		// Start and bind audio service
		
		playerSource = PodcastPreferences.getDefaultPlayMode(this);

		// Binding on every start pairs with the unbind in onStop.
		bindAudioService();

		// The request flag is set before bindService, so a second onStart before the connection
		// completes does not bind again.
		if (audioCacheBound == false && audioCacheBindRequested == false)
		{
			audioCacheBindRequested = true;
			Intent intent = new Intent(
				"com.jalrovan.maha.AudioCache.action.START",
				null, this, AudioCacheService.class);
			bindService(intent, audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if its field is null. onStop unregisters
		// all four and sets them to null, so every start registers each receiver once.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
			// With CATEGORY_DEFAULT added, the filter matches broadcasts that have no category or
			// only this one; each filter below does the same.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver =
				new Podcast13667$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrovan.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
   			new Podcast13667$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
   			new Podcast13667$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrovan.maha.Podcast13667.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
   			new Podcast13667$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
	}

// onStop
   
	@Override
	protected void onStop()
	{
   	super.onStop();
		
   	// Saved on every stop unless the manager is already saving or expanding, so that onRestart can
   	// reload it.
   	if (playlistExpandable == true)
   	{
   		// Save the playlist unless it is already being saved or expanded
   		
   		if (Podcast13667_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylistToFile();
   	}
   	
		if (cacheLoadTask != null)
		{
			// Cancelled before unbinding, since the task was built with the service objects that
			// are about to be released.
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		
		// Unbinds when bound or when a bind is still pending, then clears both flags so that
		// onStart binds again.
		if (audioServiceBound == true || audioServiceBinding == true)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		
   	PodcastListAdapter playlistAdapter = (PodcastListAdapter)getListAdapter();
   	
   	if (playlistAdapter != null)
   		playlistAdapter.setAdapterListener(null);
   	
		if (audioCacheBound == true || audioCacheBindRequested == true)
		{
  			unbindService(audioCacheConnection);
  			audioCacheBound = false;
  			audioCacheBindRequested = false;
		}
		
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    	
		// View references are dropped so they are looked up again after a restart, and the
		// progress timer stops ticking while the screen is hidden.
		trackTitleView = null;
		seekBar = null;
		progressTimer.stop();

		// Drops the spinner and any pending spinner request, so neither is carried into the next
		// start.
		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}
	
// onUserLeaveHint
   
	@Override
	protected void onUserLeaveHint()
	{
	}
}
