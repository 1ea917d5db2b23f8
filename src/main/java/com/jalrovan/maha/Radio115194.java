package com.jalrovan.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class Radio115194 extends SherlockListActivity
	implements View.OnClickListener
{
	private static final int ID_CONTEXT_MENU_RINGTONE       = R.string.audio_context_menu_ringtone;
	private static final int ID_CONTEXT_MENU_NOTIFICATION   = R.string.audio_context_menu_notification_sound;
	private static final int ID_CONTEXT_MENU_ALARM          = R.string.audio_context_menu_alarm_sound;
	private static final int ID_CONTEXT_MENU_SHARE          = R.string.audio_context_menu_share;
	private static final int ID_CONTEXT_MENU_TRACK_INFO     = R.string.audio_context_menu_track_info;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_INFO   = 3;

	private static boolean firstLaunch = true;

	// For communicating with the background service.
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheConnected;
	boolean serviceConnected = false;
	boolean bindingRequested = false;

	// The current status text.
	String statusText;

	// Progress UI elements.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	TextView timeText;
	SeekBar seekBar;

	// Timer for the time display.
	ProgressTimer progressTimer = new ProgressTimer(new Radio115194BlinkTask(this));

	// The list of tracks.
	Playlist playlist;
	private int listOffset;

	// The background image.
	private ImageView backgroundImage;

	// Indicates which actions should appear in the context menu for tracks.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	// Flag and data used for track info.
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private boolean showShareAction = false;

	// Background task that retrieves the track info.
	AudioItem trackInfoItem;
	AsyncLoadTask currentTask;

	// Receivers for messages from the services.
	private Radio115194$AudioServiceReceiver audioReceiver;
	private Radio115194$SetRingtoneReceiver ringtoneReceiver;
	private Radio115194$PlaylistManagerReceiver playlistReceiver;

	boolean timeHidden = false;

	// Whether to start playing once the list has been refreshed.
	boolean pendingAutoPlay;

	// Background work.
	AdapterListener playlistLoader;
	private CacheSyncTask loadTask;

	// Whether the Refresh action is shown.
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	// For indicating Expand progress.
	private boolean showProgress;

	// Whether the playlist can be expanded.
	private boolean playlistExpandable;

	// For preserving the scroll position.
	private Parcelable listState;

	// For theme support.
	int themeId = -1;
	private static ThemeResolver themeResolver =
			new ThemeResolver();

	// The preferred play mode.
	private PlayMode playerMode = PlayMode.STREAM;

	// For the current orientation.
	private int rotation = -1;

	// Re-used for short messages.
	private Toast toast = null;

	// Posts work to the UI thread.
	private final Handler handler = new Handler();

	/**
	 * Builds a "listening to" description of the track.
	 *
	 * @param item The item.
	 *
	 * @return A description of the item.
	 */
	private String describeItem(AudioItem item)
	{
		// Builds the text for sharing one track. With title "A", artist "B" and year "Y" the text
		// is "A (B, Y)". An untitled item falls back to its URI, with no details. The result is
		// always wrapped in R.string.listening_to, even when the text is empty.
		String text;
		if (item != null)
		{
			text = item.getTitle();
			if ((text != null) && (text.length() > 0))
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Append the details in parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder buffer = new StringBuilder(text);
					buffer.append(" (");
					if (hasArtist)
					{
						buffer.append(artist);
						if (hasAlbum)
							buffer.append(", ").append(album);
						if (hasYear)
							buffer.append(", ").append(year);
					}
					else if (hasAlbum)
					{
						buffer.append(album);
						if (hasYear)
							buffer.append(", ").append(year);
					}
					else if (hasYear)
					{
						buffer.append(year);
					}
					buffer.append(")");
					text = buffer.toString();
				}

				// The URI is appended only to titled items, because an untitled item already shows
				// its URI.
				if (item.isRemote())
				{
					StringBuilder buffer = new StringBuilder(text);
					if (buffer.length() > 0)
						buffer.append(" ");
					buffer.append(item.getUri());
					text = buffer.toString();
				}
			}
			else
			{
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0))
					text = item.getUri();
				else
					text = "";
			}
		}
		else
			text = "";

		return getString(R.string.listening_to, text);
	}

	/**
	 * Instructs the service to set a ringtone.
	 *
	 * @param offset The track offset.
	 * @param type The ringtone type.
	 */
	private void setRingtoneFor(int offset, int type)
	{
		// Make sure we can save the ringtone.
		String state = Environment.getExternalStorageState();
		// The checks run in this order, and each failure shows a long toast and returns without
		// starting the service. Because the toasts call ringtoneTypeName(), type must be one of
		// RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, or the call throws.
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure we have a playlist.
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Find the track.
		AudioItem track = null;
		if (playlist.isValidIndex(offset))
			track = playlist.getItem(offset);
		if (track != null)
		{
			// Check for live stream.
			if (track.getTrackType().isLiveStream())
			{
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Only the ringtone type needs a phone. Notification and alarm sounds are allowed
			// without telephony, and hasTelephony() answers true when it cannot tell.
			if (!hasTelephony() &&
				(type == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			// The service does the work. Its outcome comes back as a RINGTONE_SET or ERROR
			// broadcast to SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra(
				"com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra(
				"com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER",
				playlist.getId());
			intent.putExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE",
			                type);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the locale-sensitive name of a ringtone type.
	 *
	 * @param ringtoneType One of the ringtone types from
	 *        {@code RingtoneManager}.
	 *
	 * @return A name such as "Alarm sound".
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String name;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			// Any other value is a caller error, for example an unknown type passed to
			// setRingtoneFor().
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Loads the JSON object containing the playlist.
	 *
	 * @param maxAge Ignore old data. Give in milliseconds.
	 */
	private void loadPlaylist(final long maxAge)
	{
		// Asks Radio115194_PlaylistManager to read the saved playlist file. The answer arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. The filename must
		// match the one used by expandPlaylist() and savePlaylist().
		Intent managerIntent = new Intent(
				"com.jalrovan.maha.Radio115194.PlaylistManager.action.LOAD",
				null,
				this,
				Radio115194_PlaylistManager.class);
		managerIntent.putExtra(
				"com.jalrovan.maha.PlaylistManager.extra.FILENAME",
				"Radio115194_playlist.json");
		managerIntent.putExtra(
				"com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Sets the playlist mode.
	 *
	 * @param mode The mode.
	 * @param message A message to display on the screen. (Optional.)
	 */
	private void setPlaylistMode(final PlaylistMode mode, final String message)
	{
		// The activity and the service can hold different Playlist objects, so the mode is set on
		// both.
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);

		// Save the mode.
		SharedPreferences settings = getSharedPreferences(
				"com.jalrovan.maha.AudioActivity",
				Context.MODE_PRIVATE);
		// Stored in the shared "AudioActivity" preferences, not in this activity's private
		// preferences. commit() writes synchronously on the UI thread.
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Sets the repeat mode.
	 *
	 * @param mode The mode.
	 * @param message A message to display on the screen. (Optional.)
	 */
	private void setRepeatMode(final RepeatMode mode, final String message)
	{
		// Like setPlaylistMode(): both copies are updated and the mode is persisted under
		// "REPEAT_MODE". An empty or null message shows no toast.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);

		// Save the mode.
		SharedPreferences settings = getSharedPreferences(
				"com.jalrovan.maha.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}


		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Displays a message, re-using an existing {@code Toast} if possible.
	 *
	 * @param message The message to display.
	 */
	private void showToast(final String message)
	{
		// One Toast is reused, so quick repeated toggles replace the text instead of queueing
		// several toasts. A null or empty message shows nothing.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows or hides the play/pause controls,
	 * according to the current playback state.
	 *
	 * @param showPauseButton {@code true} if we should be playing audio.
	 */
	void updatePlayButtons(final boolean showPauseButton)
	{
		// If we are stopped, pretend we are paused.
		final boolean playing = showPauseButton && isPlaybackActive();

		// Find the play button.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Exactly one of play and pause is visible. Pause appears only if it was requested and the
		// service is playing this activity's playlist. Otherwise the screen shows play, as if
		// paused.
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Find the pause button.
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Starts playing a track.
	 *
	 * @param offset The index of the track.
	 */
	void playTrack(final int offset)
	{
		// The index is set on the activity's playlist before that same object is handed to the
		// service, so the service starts at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(offset);

		// Play the selected track.
		AudioItem track = (AudioItem) getListAdapter().getItem(offset);
		// The track is read from the adapter, so offset must be a valid adapter position. Without
		// a connected service nothing plays, and only the selection moves.
		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(3);
			audioService.setAutoResume(false);
			// The service is started as well as bound, so it keeps playing after onStop() unbinds.
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX",
			                       offset);
			startService(serviceIntent);

			// Let refreshPlaybackUi() set the title again.
			trackTitleView = null;

			// bindingRequested is set before binding so that onStart() does not issue a second
			// bind while this one is pending.
			if (!serviceConnected)
			{
				bindingRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Looks in the service's playlist for the current track. If it finds
	 * it, selects it in the new playlist.
	 *
	 * @param activity The enclosing activity.
	 * @param newPlaylist The new playlist.
	 */
	static void applyPlaylist(final Radio115194 activity,
			final Playlist newPlaylist)
	{
		// Keeps the service on the same track when a reloaded or expanded playlist replaces the
		// one it is playing. If either the service or the new playlist is missing, nothing
		// changes.
		if ((activity.audioService != null) &&
		    (newPlaylist != null))
		{
			// Adjust the new playlist to match the old one.
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// Remapping happens only when the service's list is not the activity's current
				// list. An incompatible list leaves the service untouched.
				if (!oldPlaylist.matches(activity.playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					    // Incompatible.
						return;

					// Can we find the original track?
					int index = oldPlaylist.getCurrentIndex();
					// -1 means no current track. The stored index is also distrusted if it does
					// not point at the item actually playing. In both cases the track is looked up
					// in the new list, first as an item and then by URI.
					if ((index == -1) ||
					    !AudioItem.isSameItem(oldPlaylist.getItem(index),
					            activity.audioService.getCurrentItem()))
					{
						AudioItem track = activity.audioService.getCurrentItem();
						if (track != null)
						{
							index = newPlaylist.indexOf(track);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(track.getUri());
							}
						}
						else
							index = -1;
					}

					// Make sure the new playlist has the same track
					// selected.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Get the original settings.
				newPlaylist.setPlayerState(activity.audioService.getPlayerState());
			}

			// Apply the new playlist.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.setPlayerType(3);
		}
	}

	/**
	 * Sets the text displayed to the left of the seek bar.
	 *
	 * @param position The currently playing time.
	 */
	void setTimeText(final String position)
	{
		if (timeText == null)
			timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setText(position);
	}

	// Updates the progress bar as the audio plays.
	Runnable positionUpdater = new PositionUpdater(this);

	/**
	 * Sets the current track title.
	 *
	 * @param title The title to display.
	 */
	void setTrackTitle(final String title)
	{
		// statusText is kept even when the view is missing, so onSaveInstanceState() can still
		// store the title.
		statusText = title;

		// Find the UI element.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Refreshes the list view.
	 *
	 * @param view The list view.
	 */
	void refreshList(final ListView view)
	{
		// The adapter is created once. Later calls only swap in the current playlist, so the list
		// keeps its adapter across reloads.
		if (view != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist,
				               R.layout.audio_list_row_radio115194));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restores the position written by savePlaybackState(). Without saved values the list
			// goes to the top, at 0 and 0.
			SharedPreferences settings = getPreferences(
					Context.MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Start playing if requested.
			if (pendingAutoPlay && (playlist != null) && (audioService != null))
			{
				// The pendingAutoPlay request is consumed once, whether or not playback starts.
				// Track 0 auto-plays only when the service is idle, or when it is stopped on a
				// different playlist.
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isStopped() && !same))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Expands the list.
	 */
	final void expandPlaylist()
	{
		// Start a background task to expand the playlist.
		Intent managerIntent = new Intent(
				"com.jalrovan.maha.Radio115194.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio115194_PlaylistManager.class);

		// The playlist is built synchronously here. It reaches the manager through the static
		// setCurrentPlaylist(), not as an intent extra, and the result returns as
		// PLAYLIST_EXPANDED.
		Playlist result = new PlaylistExpander(this)
			.setId("Radio115194/radio_playlist_492297_495624_115194")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (result != null)
		{
			// This must happen before startService(), because the manager service takes the
			// playlist from this static slot.
			Radio115194_PlaylistManager.setCurrentPlaylist(result);

			// Save with screen-specific data.
			managerIntent.putExtra(
					"com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio115194_track_files);
			managerIntent.putExtra(
					"com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio115194_track_titles);
			managerIntent.putExtra(
					"com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio115194_track_descriptions);
			managerIntent.putExtra(
					"com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio115194_track_types);
			managerIntent.putExtra(
					"com.jalrovan.maha.PlaylistManager.extra.FILENAME",
					"Radio115194_playlist.json");
			managerIntent.putExtra(
					"com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(managerIntent);
			showRefreshSpinner();
		}
		else
		{
			// On failure the existing playlist stays and the list is redrawn from it.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Returns the current playlist mode.
	 *
	 * @return The mode.
	 */
	final PlaylistMode getPlaylistMode()
	{
		// A list that is not built yet takes the mode that setPlaylistMode stored, if any.
		String stored = (playlist == null) ? getSharedPreferences("com.jalrovan.maha.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null) : null;
		PlaylistMode result = (stored != null) ? PlaylistMode.valueOf(stored) : null;

		// Fall back to the playlist or the service.
		if (result == null)
		{
			if (playlist != null)
				result = playlist.getPlaylistMode();
			else if (audioService != null)
				result = audioService.getPlaylistMode();
			else
				result = PlaylistMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Shows the progress spinner in place of the Refresh action, or
	 * remembers to do so once the action is ready.
	 */
	private void showRefreshSpinner()
	{
		// The Refresh item exists only after onCreateOptionsMenu(). Until then showProgress
		// records the request, and onCreateOptionsMenu() calls this again. The flag is also kept
		// across recreation.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(
			        R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		}
		else
			showProgress = true;
	}

	/**
	 * Restores the Refresh action.
	 */
	final void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		showProgress = false;
	}

	/**
	 * Displays track information.
	 */
	final void refreshPlaybackUi()
	{
		// Does nothing unless the service is playing this activity's playlist. A null
		// trackTitleView means the title needs resetting, and playTrack() and onStop() clear it
		// for that reason.
		if ((audioService != null) && isPlaybackActive())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				// -1 means the service has no position yet, which is shown as 0:00.
				if (position != -1)
				{
					setTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// positionUpdater is scheduled one second ahead, and only while playing.
				if (audioService.isPlaying() && (timeText != null))
				{
					timeText.postDelayed(positionUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the playlist in the background.
	 */
	final void savePlaylist()
	{
		// Only the filename travels in the intent. The playlist itself goes through the manager's
		// static slot below.
		Intent managerIntent = new Intent(
				"com.jalrovan.maha.Radio115194.PlaylistManager.action.SAVE",
				null,
				this,
				Radio115194_PlaylistManager.class);
		managerIntent.putExtra(
				"com.jalrovan.maha.PlaylistManager.extra.FILENAME",
				"Radio115194_playlist.json");
		Radio115194_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}


	// Connection to the audio service.
	private ServiceConnection audioConnection =
			new AudioConnection(this);

	// Connection to the cache service.
	private ServiceConnection cacheConnection =
		new CacheConnection(this);

	/**
	 * Saves the list position and the playback state.
	 */
	private void savePlaybackState()
	{
		// The pixel offset of the first visible row is kept as well, 0 when no row is laid out.
		// This lets refreshList() restore the exact scroll position.
		int listIndex = getListView().getFirstVisiblePosition();
		View listEntry = getListView().getChildAt(0);
		int listTop = listEntry == null ? 0 : listEntry.getTop();

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Save the list position.
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop",   listTop);

				// Save the playlist status.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Indicates whether the service is playing our playlist.
	 *
	 * @return true if we should be displaying playback controls.
	 */
	final boolean isPlaybackActive()
	{
		// Many UI paths depend on this check. It is false whenever the service is not bound or
		// either side has no playlist.
		boolean result = false;

		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSamePlaylist(servicePlaylist);
		}

		return result;
	}

	/**
	 * Indicates whether a track has been cached.
	 *
	 * @param uri The track's URI.
	 *
	 * @return true if the cached file exists.
	 */
	boolean isCached(final String uri)
	{
		// Answers false while the cache service is not connected, even if the cached file exists.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Indicates whether this is a phone.
	 *
	 * @return `true` if the device has telephony support or if we can't tell.
	 */
	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available, so ringtone actions stay offered
		// in that case.
		boolean result = true;

		TelephonyManager manager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}

		return result;
	}

	/**
	 * @return An intent suitable for starting a share activity
	 * in order to share what we're listening to.
	 */
	private Intent createShareIntent()
	{
		// The sources are tried in order: the service's current track, then the activity's current
		// item, then the app name. The placeholder R.string.no_track is never shared as a title.
		String text = "";
		if ((audioService != null) && audioService.hasTrack())
		{
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) &&
			    !title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}

			AudioItem track = audioService.getCurrentItem();
			if ((track != null) && track.isRemote())
			{
				StringBuilder buffer = new StringBuilder(text);
				if (buffer.length() > 0)
					buffer.append(" ");
				buffer.append(track.getUri());
				text = buffer.toString();
			}
		}
		else if (playlist != null)
		{
			int index = playlist.getCurrentIndex();
			if (index != -1)
			{
				AudioItem track = playlist.getCurrentItem();
				text = describeItem(track);
			}
		}

		if (text.length() == 0)
			text = getString(R.string.listening_to,
			                 ActionBarHelper.getAppName(this, themeId));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	// Lifecycle callbacks

	// For the current track title.
	static final String STATUS_KEY = "StatusText";

	// For the contents of the track info dialog, or when it is being shown.
	static final String SHOWING_TRACK_INFO_KEY =
			"ShowingTrackInfo";
	/**
	 * These keys are written in onSaveInstanceState() and read back in onCreate(), so both sides
	 * must use the same constants.
	 */
	static final String TRACK_TITLE_KEY = "TrackInfoTitle";
	static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
	static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
	static final String TRACK_YEAR_KEY = "TrackInfoYear";
	static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
	static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
	static final String TRACK_SCROLL_Y_KEY = "TrackInfoScrollY";

	// For the currently selected track while its info is being fetched.
	static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	static final String SHOW_PROGRESS_KEY = "StartProgressWhenActionReady";
	static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
	static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the playback controls.
	 *
	 * @param view The clicked view.
	 */
	@Override
	public void onClick(View view)
	{
		// Play resends the playlist's current index, or 0 without a playlist, together with player
		// type 3. Pause and stop only forward the action to the service.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(3);
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					serviceIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// A true isPlaybackActive() implies audioService is non-null. When the service is
				// not playing this list, only the local selection moves and the list is redrawn.
				if (isPlaybackActive())
					startService(new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
					startService(new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles between the two modes and shows which one is now on.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (mode)
				{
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

	/**
	 * Prepares the context menu for a track.
	 *
	 * @param menu The menu being created.
	 * @param v The view being long-clicked.
	 * @param menuInfo The context menu info.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo)
	{
		// Each item's id is the raw list position, without listOffset, and its group id selects
		// the action. onContextItemSelected() adds listOffset back, so the group numbers here must
		// match its switch.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		// A position outside the playlist gets no menu items at all.
		int offset = info.position + listOffset;

		if ((playlist != null) && playlist.isValidIndex(offset))
		{
			AudioItem track = playlist.getItem(offset);
			if (track != null)
			{
				String title = track.getTitle();
				menu.setHeaderTitle(title);
				// Track info is offered only when the item exists. The other actions appear even
				// without an item, and their handlers report the failure.
				menu.add(6, info.position, 0, ID_CONTEXT_MENU_TRACK_INFO);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, info.position, 0, ID_CONTEXT_MENU_RINGTONE);
			if (notificationEnabled)
				menu.add(2, info.position, 0, ID_CONTEXT_MENU_NOTIFICATION);
			if (alarmEnabled)
				menu.add(3, info.position, 0, ID_CONTEXT_MENU_ALARM);
			if (shareEnabled)
				menu.add(4, info.position, 0, ID_CONTEXT_MENU_SHARE);
		}
	}

	/**
	 * Responds to a context menu selection.
	 *
	 * @param item The menu item.
	 *
	 * @return `true` if we handled the command.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The enabled flags are checked again here, so an action turned off after the menu was
		// built does nothing. Group ids not listed fall through to the base class.
		boolean result = true;

		// What was selected?
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			int groupId = item.getGroupId();
			int index = listOffset + itemIndex;

			// Invoke the appropriate handler.
			switch (groupId)
			{
				case 1:
					if (ringtoneEnabled)
						setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					if (notificationEnabled)
						setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					if (alarmEnabled)
						setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					break;

				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								String text = describeItem(track);
								if (text.length() == 0)
									text = getString(
									        R.string.listening_to,
									        ActionBarHelper.getAppName(this, themeId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this,
								        R.string.error_could_not_get_selected_item,
								        Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this,
							        R.string.error_no_playlist,
							        Toast.LENGTH_LONG).show();

						// Start an activity to share the text.
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							// The track type decides how onPrepareDialog()
							// fetches the info.
							track.getTrackType().isLiveStream();
							// Must be set before showDialog(), because onPrepareDialog() reads
							// trackInfoItem to choose and start the fetch task.
							trackInfoItem = track;
							showDialog(DIALOG_GET_INFO);
						}
					}
					break;

				// Groups 11 and 12 differ only in the autoplay flag. It is passed directly to the
				// bound cache service, or as an intent extra when that service is not connected.
				case 11:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isDownloadable() &&
						    !track.getTrackType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(track.getUri(),
								                    false, true);
							}
							else
							{
								Intent intent = new Intent(
										"com.jalrovan.maha.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.jalrovan.maha.extra.FROM_URI",
										track.getUri());
								intent.putExtra(
										"com.jalrovan.maha.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if ((track != null) && track.isDownloadable() &&
						    !track.getTrackType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(track.getUri(),
								                    false,
													false);
							}
							else
							{
								Intent intent = new Intent(
										"com.jalrovan.maha.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.jalrovan.maha.extra.FROM_URI",
										track.getUri());
								intent.putExtra(
										"com.jalrovan.maha.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							cacheService.cancelDownload(track.getUri());
						}
					}
					break;

				case 14:
					playTrack(index);
					break;

				case 15:
					playTrack(index);
					break;

				case 16:
					if ((audioService != null) && (playlist != null) &&
					    playlist.isSamePlaylist(audioService.getPlaylist()) &&
					    playlist.isCurrentIndex(index))
					{
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null) &&
					    playlist.isSamePlaylist(audioService.getPlaylist()) &&
					    playlist.isCurrentIndex(index))
					{
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;

				case 18:
					if ((audioService != null) && (playlist != null))
					{
						// "changed" triggers a redraw only when something was reset. If the track
						// is not current and no cache service is bound, nothing happens.
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						    playlist.isCurrentIndex(index))
						{
							audioService.setPlayerType(3);
							audioService.setAutoResume(false);
							// Seeking to 0 and clearing the saved progress together make the track
							// restart and show as unstarted.
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						else
							changed = false;

						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(track.getUri());
							}
							else
							{
								Intent intent = new Intent(
										"com.jalrovan.maha.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.jalrovan.maha.extra.FROM_URI",
										track.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * Builds the UI and restores the state.
	 *
	 * @param savedState The state to restore.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		// The order matters: the layout and controls come first, then the theme and list, then
		// state restoration. After that comes loading the playlist, which may call refreshList()
		// on the list view just created.
		super.onCreate(savedState);

		setContentView(R.layout.audio_list);

		// Add the playback controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView title = (TextView) controls.findViewById(R.id.track_title);
				if (title != null)
				{
					try
					{
						// The colour string is fixed, and the catch only keeps the default colour
						// if the parser rejects it.
						title.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch(IllegalArgumentException e)
					{
						// NOP
					}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Enable theme support.
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			ActionBarHelper.setupActionBar(bar, false,
					themeResolver.resolve(this, "button_grid"));
			ActionBarHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();

		// Context menu
		registerForContextMenu(listView);

		// Add the frosted glass effect.
		backgroundImage = (ImageView) findViewById(
				R.id.background_image);
		if (backgroundImage != null)
		{
			int resID = R.drawable.radio115194_background_image;
			ImageLoader.loadImage(backgroundImage,
					getResources(), resID);
		}

		View frostView = findViewById(R.id.background_frosting);
		if (frostView != null)
		{
			final int FROST = 0x7f333333;
			frostView.setBackgroundColor(FROST);
		}

		// Restore the state.
		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was showing or a fetch was under way
		// before recreation.
		if (savedState != null)
		{
			// Restore the track info.
			showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO_KEY);
			trackInfoItem = savedState.getParcelable(GETTING_TRACK_INFO_KEY);
			trackInfoPending = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedState.getString(TRACK_TITLE_KEY);
			trackInfoAlbum = savedState.getString(TRACK_ALBUM_KEY);
			trackInfoArtist = savedState.getString(TRACK_ARTIST_KEY);
			trackInfoYear = savedState.getString(TRACK_YEAR_KEY);
			trackInfoShoutcast = savedState.getString(TRACK_SHOUTCAST_KEY);
			trackInfoDescription = savedState.getString(TRACK_DESCRIPTION_KEY);
			trackInfoScrollY = savedState.getInt(TRACK_SCROLL_Y_KEY, 0);

			// Make sure any existing progress indicators keep working.
			statusText = savedState.getString(STATUS_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
			showProgress = savedState.getBoolean(SHOW_PROGRESS_KEY);
			refreshNeeded = savedState.getBoolean(REFRESH_NEEDED_KEY);
			playlistExpandable = savedState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}
		else
			trackInfoPending = false;

		// Ensure we have a playlist.
		pendingAutoPlay = false;
		// If the manager is already loading or expanding, no second request is sent. The result
		// arrives later through PlaylistManagerReceiver, which onStart() registers.
		if (!Radio115194_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio115194_track_types,
					R.array.Radio115194_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day. While track info is showing or
				// pending, 0 is passed instead.
				boolean freshData = (!showingTrackInfo && !trackInfoPending);
				// Accept data up to one day old.
				loadPlaylist(freshData ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built directly from the resource arrays
				// and never goes through the manager.
				playlist = new PlaylistExpander(this)
						.setId("Radio115194/radio_playlist_492297_495624_115194")
						.setTracks(this,
						R.array.Radio115194_track_files,
						R.array.Radio115194_track_titles,
						R.array.Radio115194_track_descriptions,
						R.array.Radio115194_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		}
		else
		{
			// On recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio115194_track_types,
						R.array.Radio115194_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio115194_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this);

		ThemeHelper.apply(this);

		// Remember the current orientation.
		Display display = ((WindowManager) getSystemService(
		        Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}

	/**
	 * Prepares dialogs.
	 *
	 * @param id The dialog ID.
	 *
	 * @return The dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog id 0 comes from DialogFactory. The progress dialog's cancel listener and the info
		// dialog's OK and cancel listeners get the activity so they can reset its state.
		Dialog dialog;

		DialogInterface.OnClickListener buttonListener;
		switch (id)
		{
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case DIALOG_GET_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
				        getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
				        new Radio115194ProgressCancelListener(this));
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				buttonListener = new Radio115194TrackInfoOkListener(this);
				DialogInterface.OnCancelListener cancelListener =
						new Radio115194TrackInfoCancelListener(this);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setOnCancelListener(cancelListener)
				.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Creates the options menu.
	 *
	 * @param menu The menu.
	 *
	 * @return The result of the base class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider =
						(ShareActionProvider) shareItem.getActionProvider();
				if (provider != null)
				{
					// The history file is set on the provider before the intent.
					provider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu, false);

		// refreshMenuItem is kept only when Refresh is shown. A spinner requested before the menu
		// existed is displayed now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clean up.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancelling the info task and dropping the service reference keep late callbacks from
		// touching this instance. Unbinding happens in onStop(), not here.
		ActivityLifecycleHelper.onDestroy(this);

		super.onDestroy();

		// Cancel the track info task.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		// Both drawables are released so the large background image is not held after destruction.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Starts a track.
	 *
	 * @param listView The list.
	 * @param itemView The click target.
	 * @param position The position of the target.
	 * @param itemId Ignored for now.
	 */
	@Override
	protected void onListItemClick(ListView listView, View itemView,
	                               int position, long itemId)
	{
		// A negative offset starts nothing, but the base class still sees the click.
		int offset = position + listOffset;
		if (offset >= 0)
			playTrack(offset);

		super.onListItemClick(listView, itemView, position, itemId);
	}

	/**
	 * Responds to options menu selections.
	 *
	 * @param item The selected item.
	 *
	 * @return `true` if we handled it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave result false are passed on to ActionBarHelper.handleMenuItem() and then
		// to the base class.
		boolean result = true;

		// What was selected?
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.refresh:
				// The list position is saved first, because expandPlaylist() can end in
				// refreshList(), which restores the position from preferences.
				savePlaybackState();
				expandPlaylist();
				break;

			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				// Returning false lets the shared helpers also react to the shuffle items.
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
					result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
					result = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
					result = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			default:
				result = false;
				break;
		}

		if (!result)
		{
			if (!ActionBarHelper.handleOptionsItem(this, item))
				result = super.onOptionsItemSelected(item);
			else
				result = true;
		}

		return result;
	}

	/**
	 * Saves the playback state when the activity is paused.
	 */
	@Override
	protected void onPause()
	{
		ActivityLifecycleHelper.onPause(this);

		super.onPause();

		// Saves the list position on every pause, since refreshList() reads it back.
		// onRetainNonConfigurationInstance() sets retainedConfig again during a configuration
		// change.
		savePlaybackState();
		retainedConfig = false;
	}

	/**
	 * Prepares dialogs.
	 *
	 * @param id The dialog ID.
	 * @param dialog The dialog to be prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For track info, each field's heading, divider line and text are shown or hidden
		// together, depending on whether the field is non-empty.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Set the text.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if ((trackInfoTitle == null) ||
							(trackInfoTitle.length() <= 0))
					{
						title.setText(getString(R.string.track_has_no_title));
					}
					else
						title.setText(trackInfoTitle);
				}

				// Display the track info that we have.
				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
						R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = trackInfoView.findViewById(
						R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(
				        R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
				        R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if ((trackInfoDescription != null) &&
				    (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)
						        trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after the dialog is laid out, when the content
						// height is known.
						if (scrollView != null)
							scrollView.post(new Radio115194ScrollTask(
							        this, scrollView));
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_INFO)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				// The fetch task depends on the item: live streams read stream metadata, assets
				// are opened through a file descriptor, and other items are read from their URI.
				// currentTask is kept so onDestroy() can cancel it.
				if (item.getTrackType().isLiveStream())
				{
					trackInfoItem = item;

					// Start a background task to read the stream's metadata.
					Radio115194StreamStatusCallback callback =
					        new Radio115194StreamStatusCallback(this, item);
					LiveStreamTask task = new LiveStreamTask(callback);
					currentTask = task;
					task.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;

					// Start a background task to read the file's tags.
					Radio115194TrackInfoCallback callback = new Radio115194TrackInfoCallback(this,
							item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try
						{
							String filename = item.getUri();
							String folder = (playlist != null) ? playlist.getId()
									: "Radio115194/radio_playlist_492297_495624_115194";
							// Asset names are relative to the playlist folder when it is
							// non-empty. Restored before its playlist arrives, the screen's own
							// folder is used.
							if ((folder != null) && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor descriptor =
									getAssets().openFd(filename);
							task.execute(descriptor);
						}
						catch(IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							// The state is cleared so nothing waits for a result. The error is
							// posted rather than shown during dialog preparation.
							if (handler != null)
								handler.post(new TrackInfoErrorPoster(this,
										item));
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no item, for example when none survived recreation, nothing is fetched and
				// the error is posted.
				if (handler != null)
					handler.post(new Radio115194ToastErrorTask(this));
			}
		}
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads or re-expands the playlist when needed.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed. EXPANDED re-expands, SAVED reloads anything up
		// to one day old, and any other status does nothing.
		if (playlistExpandable)
		{
			ActivityLifecycleHelper.onRestart();

			PlaylistStatus status =
				Radio115194_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				// Accept data up to one day old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Restores the list state.
	 *
	 * @param savedInstanceState The saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Applied in onResume() once the list exists, then cleared so it is applied only once.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Restores the list position.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// listState is null unless onRestoreInstanceState() ran first.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}

	/**
	 * Notes that the activity is being recreated.
	 *
	 * @return The retained instance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause() resets
		// the mark.
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Called back by the system when our activity is being destroyed and
	 * later recreated. Use this to save the current state of the activity.
	 *
	 * @param savedInstanceState The state to save.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The scroll position is stored only while the info dialog is showing. trackInfoItem is
		// stored only when non-null, so onCreate() reads null otherwise.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Save the track info.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_DESCRIPTION_KEY, trackInfoDescription);

		// Make sure any existing progress indicators keep working.
		savedInstanceState.putBoolean(SHOW_PROGRESS_KEY, showProgress);
		savedInstanceState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_KEY, statusText);
	}

	/**
	 * Connects to the background service and registers the receivers.
	 */
	@Override
	protected void onStart()
	{
		// Each receiver is registered here and unregistered in onStop(). The null checks prevent a
		// double registration.
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		// Restore the theme.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// Set the play mode.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		if (!serviceConnected && !bindingRequested)
		{
			// Bound with player type 3, like every play request from this screen.
			bindingRequested = true;
			Intent serviceIntent = new Intent(
					"com.jalrovan.maha.audio.action.START",
					null,
					this,
					AudioService.class);
			serviceIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service, which then loads this screen's cache file.
		if (!cacheConnected)
			bindService(new Intent("com.jalrovan.maha.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// refreshPlaybackUi() at the end does nothing until the service connection delivers
		// audioService.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio115194$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio115194$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrovan.maha.Radio115194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio115194$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Update the playback controls.
		refreshPlaybackUi();
	}

	/**
	 * Called when we stop. Disconnects from the service and
	 * saves the playlist.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// No save is started while the manager is already saving or expanding, so two writes of
		// the same file do not overlap.
		if (playlistExpandable)
		{
			if (!Radio115194_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		// Both flags are reset only after an actual unbind, so the next onStart() binds again.
		if (serviceConnected || bindingRequested)
		{
			unbindService(audioConnection);
			serviceConnected = false;
			bindingRequested = false;
		}
		// onStart bound the cache service, connected by now or still pending.
		unbindService(cacheConnection);
		cacheConnected = false;

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on the next start. The spinner is also taken down, which
		// clears showProgress.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean retainedConfig;
}
