/*
 * List screen for a fixed radio playlist, driving a bound AudioService. onCreate builds the
 * controls and then gets the playlist one of two ways: for expandable tracks it asks
 * Radio115196_PlaylistManager to load a saved JSON playlist, delivered later by broadcast;
 * otherwise it builds the list directly from string-array resources. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes this; the receivers write shared
 * package-visible fields such as playlist, seekBar and statusText. Playback commands go to the
 * service as started intents with TRACK_INDEX and player type 3. Shuffle and repeat modes are
 * stored in shared preferences, and each row's context menu offers sound, share, info, download
 * and cache actions.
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

public class Radio115196 extends SherlockListActivity implements
		android.view.View.OnClickListener {
	private static boolean sAutoFinish = true;
	/**
	 * Shared by all instances; onCreate uses it to resolve the "button_grid" name for the action
	 * bar.
	 */
	private static ThemeResolver resourceResolver = new ThemeResolver();
	private Radio115196$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheSyncTask loadTask;
	private View trackInfoView;
	/**
	 * Contents and scroll offset of the track-info dialog; onSaveInstanceState saves them and
	 * onCreate restores them, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. The context menu sets it and it is saved as
	 * "GettingTrackInfo", so a recreated screen can resume the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Lookup started by onPrepareDialog(3); onDestroy cancels it.
	 */
	AsyncLoadTask currentTask;
	/**
	 * True when the track resources need expanding by the playlist manager; it selects the load,
	 * refresh and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList with a bound service may start track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	boolean pendingSelectionSync;
	private boolean retainingConfig;
	/**
	 * List scroll state taken in onRestoreInstanceState, applied once in onResume and then
	 * cleared.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a showProgressIndicator call made before the options menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to form playlist indices in the click and context-menu handlers.
	 */
	private int listOffset;
	/**
	 * The screen's playlist; the playlist manager receiver replaces it, and isSamePlaylist
	 * compares it with the service's.
	 */
	Playlist playlist;
	AdapterListener pendingLoad;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view isn't found; the receivers
	 * compare it with no_track and it is saved across recreation.
	 */
	String statusText;
	AudioService audioService;
	private Radio115196$AudioServiceReceiver audioServiceReceiver;
	boolean cacheConnected;
	AudioCacheService audioCacheService;
	private Radio115196$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Stays -1 until onCreate asks ActionBarHelper for the theme id.
	 */
	int theme;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayMode playerMode;
	private Toast toast;
	boolean serviceBound;
	/**
	 * bindRequested marks a bindService call whose connection may still be pending; onStop unbinds
	 * when either flag is set and then clears both.
	 */
	boolean bindRequested;
	/**
	 * The ringtone, notification and alarm context entries start hidden, the share entry is shown,
	 * and the share action provider is off.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	boolean timeHidden;
	/**
	 * Created with the constructing thread's looper; onPrepareDialog posts its error and no-item
	 * actions through it instead of running them inline.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded at the end of onCreate; -1 before that.
	 */
	private int rotation;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Runs Radio115196BlinkTask while playback is paused; the receivers start and stop it.
	 */
	ProgressTimer progressTimer;
	Runnable progressUpdater;

	{
		// These defaults are set before onCreate runs; the service connections and timer tasks
		// each keep a reference to this activity.
		theme = -1;
		playerMode = PlayMode.STREAM;
		toast = null;
		serviceBound = false;
		bindRequested = false;
		ringtoneMenuEnabled = false;
		notificationMenuEnabled = false;
		alarmMenuEnabled = false;
		shareMenuEnabled = true;
		shareActionEnabled = false;
		timeHidden = false;
		handler = new Handler();
		rotation = -1;
		audioConnection = new Radio115196AudioServiceConnection(this);
		cacheConnection = new Radio115196CacheConnection(this);
		progressTimer = new ProgressTimer(new Radio115196BlinkTask(this));
		progressUpdater = new Radio115196ProgressRunnable(this);
	}

	/**
	 * Builds the now-playing line for an item. It starts from the title, adds the non-empty
	 * artist, album and year in parentheses, and appends the URI for remote items. Without a title
	 * it uses the URI alone. For example, title "Song", artist "A" and year "1999" on a local item
	 * give "Song (A, 1999)". The result is always wrapped in the listening_to resource, so a null
	 * item formats an empty string into it.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			if ((text != null) && (text.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum)
							text = text + ", " + album;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear)
							text = text + ", " + year;
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.getUri();
				}
			} else {
				String name = item.getUri();
				if ((name != null) && (name.length() > 0))
					text = item.getUri();
				else
					text = "";
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, new Object[] { text });
	}

	/**
	 * Checks, in this order, that storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that telephony is available; it toasts the
	 * first failure. Otherwise SetRingtoneService receives the item, the playlist id as folder and
	 * the RingtoneManager type, and its outcome broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				// An out-of-range index leaves item null, which leads to the could-not-get-item
				// toast.
				if (this.playlist.isValidIndex(index))
					item = this.playlist.getItem(index);
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String message = getString(
								R.string.unable_to_set_live_stream,
								new Object[] { typeName });
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM",
								item);
						intent
								.putExtra(
										"com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER",
										this.playlist.getId());
						intent
								.putExtra(
										"com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE",
										type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getSoundTypeName throws here for any type other than the three RingtoneManager types
			// the context menu passes.
			String message = getString(R.string.unable_to_set_no_external_storage,
					new Object[] { getSoundTypeName(type) });
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. maxAge is the maximum age in
	 * milliseconds; 86400000 is 24 hours. PlaylistManagerReceiver reacts to the LOADED and
	 * NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.jalrovan.maha.Radio115196.PlaylistManager.action.LOAD",
				null, this, Radio115196_PlaylistManager.class);
		// savePlaylist and expandPlaylist use the same file name, so a load reads what they write.
		intent
				.putExtra(
						"com.jalrovan.maha.PlaylistManager.extra.FILENAME",
						"Radio115196_playlist.json");
		intent
				.putExtra(
						"com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
	 * restores the scroll position that savePreferences stored under "listIndex" and "listTop". It
	 * does nothing when listView is null.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						this.playlist, R.layout.audio_list_row_radio115196);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				// This scrolls getListView rather than the parameter; with no saved values it goes
				// to row 0 at offset 0.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if ((this.pendingSelectionSync) && (this.playlist != null)
					&& (this.audioService != null)) {
				boolean containsServicePlaylist = this.playlist
						.isSamePlaylist(this.audioService.getPlaylist());
				// Starts track 0 if the service is idle, or is stopped on a playlist this one does
				// not contain.
				if ((this.audioService.isStopped())
						|| ((this.audioService.isStopped()) && (!(containsServicePlaylist)))) {
					playTrack(0);
				}
				// The flag is cleared whether or not a track was started, so the sync runs at most
				// once per request.
				this.pendingSelectionSync = false;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's. It then persists the
	 * mode by enum constant name in the shared "com.jalrovan.maha.AudioActivity" file, so
	 * renaming a PlaylistMode constant changes what is stored. A null or empty message shows no
	 * toast.
	 */
	private void setPlaylistMode(PlaylistMode mode,
			String message) {
		if (this.playlist != null)
			this.playlist.setPlaylistMode(mode);
		// The service's playlist can be a different object from this.playlist, so both are given
		// the mode.
		Playlist servicePlaylist = null;
		if (this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.jalrovan.maha.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Applies the repeat mode to the service and to the screen's playlist, and stores it under
	 * "REPEAT_MODE" by constant name in the shared "com.jalrovan.maha.AudioActivity" file. A null
	 * or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (this.playlist != null)
			this.playlist.setRepeatMode(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.jalrovan.maha.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One Toast is reused, so rapid messages replace its text instead of queueing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause ends up visible: pause only when playing is true and the
	 * service holds this screen's playlist. Each button is looked up again while its field is
	 * null.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing) && (isPlayingPlaylist());
		if (this.playButton == null)
			this.playButton = ((ImageButton) findViewById(R.id.play));
		if (this.playButton != null)
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		if (this.pauseButton == null)
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (this.pauseButton != null)
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache path for it
	 * names an existing file.
	 */
	boolean isCached(String uri) {
		return (this.audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
				&& new File(this.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Marks the index current, hands the playlist to the service, and starts the service with a
	 * play intent carrying TRACK_INDEX. If the service isn't bound yet, the same intent is used to
	 * bind; otherwise the display is refreshed at once.
	 */
	void playTrack(int index) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		AudioItem item = (AudioItem) getListAdapter().getItem(
				index);
		if (item != null && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.setPlayerType(3);
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Cleared because updateNowPlaying writes the service's now-playing text only while
			// this reference is null.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	// Keeps the service's current track selected when it is playing from the new playlist
	void syncPlaylistWithService(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service already holds the screen's list, the new list's index is left
				// as it is. When the service holds a list unrelated to both, the method returns
				// without handing the new list over.
				if (!servicePlaylist.isSamePlaylist(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is trusted only if it is not -1 and still points at
					// the service's current item. Otherwise that item is searched in the new list
					// with indexOf and then by URI. For example, if neither search finds it, i
					// stays -1 and the new list's index is left unchanged.
					int i = servicePlaylist.getCurrentIndex();
					if ((i == -1)
							|| (!AudioItem.isSameItem(servicePlaylist.getItem(i),
									this.audioService.getCurrentItem()))) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							i = newPlaylist.indexOf(currentItem);
							if (i == -1)
								i = newPlaylist.indexOfUri(currentItem.getUri());
						} else {
							i = -1;
						}
					}
					if (newPlaylist.isValidIndex(i))
						newPlaylist.setCurrentIndex(i);
				}
				// The new list takes over the service's state, for example Paused.
				newPlaylist.setPlayerState(this.audioService.getPlayerState());
			}
			// When the service held no playlist at all, the new list is handed over directly.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.setPlayerType(3);
		}
	}

	/**
	 * Looks the view up lazily. Unlike seekBar and trackTitleView, onStop does not clear
	 * currentTimeView.
	 */
	void setTimeText(String text) {
		if (this.currentTimeView == null)
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState and the
	 * receivers' no_track comparisons see the latest text.
	 */
	void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}

	/**
	 * Builds a playlist with this screen's id, mode and owner, without tracks set here, and
	 * publishes it as the manager's current playlist. It then asks the manager to fill it from the
	 * four track string arrays and save it to the JSON file. The result returns as
	 * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, and the progress indicator stays up
	 * until then.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.jalrovan.maha.Radio115196.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio115196_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setId("Radio115196/radio_playlist_492297_495624_115196")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			// This is set before startService, so the manager and the receiver find this object
			// through getCurrentPlaylist.
			Radio115196_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent
					.putExtra(
							"com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID",
							R.array.Radio115196_track_files);
			intent
					.putExtra(
							"com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Radio115196_track_titles);
			intent
					.putExtra(
							"com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio115196_track_descriptions);
			intent
					.putExtra(
							"com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio115196_track_types);
			intent
					.putExtra(
							"com.jalrovan.maha.PlaylistManager.extra.FILENAME",
							"Radio115196_playlist.json");
			intent
					.putExtra(
							"com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(intent);
			showProgressIndicator();
		} else {
			// If the builder returns null, the list is redrawn with whatever playlist the screen
			// already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Precedence is: the stored preference (consulted only while no playlist exists), then the
	 * playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		// A list that is not built yet takes the mode that setPlaylistMode stored, if any.
		String stored = this.playlist == null ? getSharedPreferences("com.jalrovan.maha.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null) : null;
		// valueOf throws if the stored name no longer matches a PlaylistMode constant.
		PlaylistMode playlistMode = stored != null ? PlaylistMode.valueOf(stored) : null;
		if (playlistMode == null) {
			if (this.playlist != null)
				playlistMode = this.playlist.getPlaylistMode();
			else if (this.audioService != null)
				playlistMode = this.audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset for refreshList in this activity's private
	 * preferences, plus the player state and current index when a playlist exists. For example,
	 * row 5 scrolled 12 px up is stored as listIndex 5 and listTop -12.
	 */
	private void savePreferences() {
		int listIndex = getListView().getFirstVisiblePosition();
		View firstRow = getListView().getChildAt(0);
		// An empty list has no child row, so an offset of 0 is stored.
		int listTop = firstRow == null ? 0 : firstRow.getTop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences
					.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that the screen's playlist
	 * considers the same. This gates the receivers and the behaviour of next and previous.
	 */
	final boolean isPlayingPlaylist() {
		return (this.audioService != null)
				&& (this.playlist != null)
				&& (this.playlist.isSamePlaylist(this.audioService
						.getPlaylist()));
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The share text comes from the service's current track when it has one, as
	 * listening_to(title) plus the URI for remote items. Failing that it comes from the playlist's
	 * current item, and finally from listening_to with the app name. For example, a remote service
	 * track titled "Song" gives listening_to("Song") followed by a space and the URI.
	 */
	private Intent createShareIntent() {
		String text = "";
		if ((this.audioService != null) && (this.audioService.hasTrack())) {
			String title = this.audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0)
					&& (!(title.equals(getString(R.string.no_track)))))
				text = getString(R.string.listening_to, new Object[] { title });
			AudioItem item = this.audioService.getCurrentItem();
			if ((item != null) && (item.isRemote())) {
				if (text.length() > 0)
					text = text + " ";
				text = text + item.getUri();
			}
		} else if ((this.playlist != null)
				&& (this.playlist.getCurrentIndex() != -1)) {
			text = getNowPlayingText(this.playlist.getCurrentItem());
		}
		// The fallback is reached when the service has no usable title and the playlist gives no
		// current item.
		if (text.length() == 0) {
			text = getString(R.string.listening_to,
					new Object[] { ActionBarHelper.getAppName(this, this.theme) });
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu; before that the request is kept in
	 * progressPending and replayed there.
	 */
	private void showProgressIndicator() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	/**
	 * Clearing progressPending as well stops a menu built later from showing a stale spinner.
	 */
	final void hideProgressIndicator() {
		if (this.refreshMenuItem != null)
			this.refreshMenuItem.setActionView(null);
		this.progressPending = false;
	}

	/**
	 * Refreshes the title, time and play/pause buttons only while the service holds this screen's
	 * playlist. A position of -1 shows 0:00.
	 */
	final void updateNowPlaying() {
		if ((this.audioService != null) && (isPlayingPlaylist())) {
			if (this.audioService.hasTrack()) {
				// The title is written only when the view reference is null, after onStop or
				// playTrack cleared it; at other times the receivers keep it current.
				if (this.trackTitleView == null)
					setTrackTitle(this.audioService.getNowPlayingText());
				int position = this.audioService.getPosition();
				String time;
				if (position != -1)
					time = TimeFormatter.formatTime(position);
				else
					time = "0:00";
				setTimeText(time);
				// While the service is playing, progressUpdater is posted one second later. The
				// time view must already have been found, since it carries the post.
				if ((this.audioService.isPlaying())
						&& (this.currentTimeView != null))
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes this.playlist as the manager's current playlist and asks the manager to write the
	 * JSON file; PlaylistManagerReceiver ignores the resulting PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.jalrovan.maha.Radio115196.PlaylistManager.action.SAVE",
				null, this, Radio115196_PlaylistManager.class);
		intent
				.putExtra(
						"com.jalrovan.maha.PlaylistManager.extra.FILENAME",
						"Radio115196_playlist.json");
		Radio115196_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Routes control-button clicks. Play, pause and stop go to the service as intents. Next and
	 * previous go to the service only when it holds this playlist; otherwise they move the
	 * screen's own current index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.setPlayerType(3);
					Intent playIntent = new Intent(
							this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					int trackIndex;
					// Without a playlist, track 0 is requested.
					if (this.playlist != null)
						trackIndex = this.playlist.getCurrentIndex();
					else
						trackIndex = 0;
					playIntent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", trackIndex);
					playIntent
							.putExtra(
									"com.jalrovan.maha.extra.PLAYER_TYPE",
									3);
					startService(playIntent);
				}
				break;
			case R.id.pause:
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(
							this.audioService.getSkipAction(), null, this,
							this.audioService.getClass());
					startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(
							this.audioService.getRewindAction(), null, this,
							this.audioService.getClass());
					startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.indicator_shuffle_box:
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box:
				// With no playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
				RepeatMode repeatMode = (this.playlist != null) ? this.playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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

	/**
	 * The item id is the row's list position set by onCreateContextMenu; adding listOffset turns
	 * it into a playlist index, and the group id picks the action. Groups 1 to 3 set sounds, 4
	 * shares, 6 opens track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16
	 * and 17 pause and stop, 18 resets progress, and 19 deletes the cached file.
	 */
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		boolean handled = true;
		int i = item.getItemId();
		// An id of -1 carries no row, so the superclass handles it.
		if (i != -1) {
			i = i + this.listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneMenuEnabled)
					setAsSound(i, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (this.notificationMenuEnabled)
					setAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (this.alarmMenuEnabled)
					setAsSound(i, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				if (this.shareMenuEnabled) {
					AudioItem selectedItem = null;
					Intent shareIntent = null;
					if (this.playlist != null) {
						// A share needs both a playlist and an item at the index; either missing
						// shows a toast and starts no activity.
						selectedItem = this.playlist.getItem(i);
						if (selectedItem != null) {
							String text = getNowPlayingText(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										new Object[] { ActionBarHelper.getAppName(this, this.theme) });
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT",
									text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 16:
				if (this.audioService != null)
					if (this.playlist != null) {
						// Pause applies only when the service is playing this list and the row is
						// its current track; other rows are ignored.
						if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
								&& (this.playlist.isCurrentIndex(i))) {
							this.audioService.setPlayerType(3);
							this.audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(
									this.audioService.getPauseAction(), null,
									this, this.audioService.getClass());
							startService(pauseIntent);
						}
					}
				break;
			case 17:
				if (this.audioService != null)
					if (this.playlist != null) {
						if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
								&& (this.playlist.isCurrentIndex(i))) {
							this.audioService.setPlayerType(3);
							this.audioService.setAutoResume(false);
							Intent stopIntent = new Intent(
									this.audioService.getStopAction(), null,
									this, this.audioService.getClass());
							startService(stopIntent);
						}
					}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(i);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						// Stored before showDialog(3), because onPrepareDialog reads it to start
						// the info lookup.
						this.pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(i);
					// Only downloadable items that are not live streams are fetched. With the
					// cache service bound the call is direct; otherwise a DOWNLOAD intent starts
					// the service with AUTOPLAY true.
					if ((selectedItem != null)
							&& (selectedItem.isDownloadable())
							&& (!(selectedItem.getTrackType().isLiveStream())))
						if (this.audioCacheService != null)
							this.audioCacheService.download(
									selectedItem.getUri(), false, true);
						else {
							Intent intent = new Intent(
									"com.jalrovan.maha.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent
									.putExtra(
											"com.jalrovan.maha.extra.FROM_URI",
											selectedItem.getUri());
							intent
									.putExtra(
											"com.jalrovan.maha.extra.AUTOPLAY",
											true);
							startService(intent);
						}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; while it is unbound, nothing happens.
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					AudioItem selectedItem = this.playlist.getItem(i);
					if (selectedItem != null)
						this.audioCacheService.cancelDownload(selectedItem
								.getUri());
				}
				break;
			case 14:
			case 15:
				playTrack(i);
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(i);
					// Same as group 11 but without autoplay, false in both the direct call and the
					// intent.
					if ((selectedItem != null)
							&& (selectedItem.isDownloadable())
							&& (!(selectedItem.getTrackType().isLiveStream())))
						if (this.audioCacheService != null)
							this.audioCacheService.download(
									selectedItem.getUri(), false, false);
						else {
							Intent intent = new Intent(
									"com.jalrovan.maha.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent
									.putExtra(
											"com.jalrovan.maha.extra.FROM_URI",
											selectedItem.getUri());
							intent
									.putExtra(
											"com.jalrovan.maha.extra.AUTOPLAY",
											false);
							startService(intent);
						}
				}
				break;
			case 18:
				if (this.audioService != null)
					if (this.playlist != null) {
						boolean changed = false;
						// For the service's current track, playback also seeks to 0. For any other
						// row only the stored cache progress is reset, which needs the cache
						// service. The rows are redrawn only if something changed.
						if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
								&& (this.playlist.isCurrentIndex(i))) {
							this.audioService.setPlayerType(3);
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getItemUri(i), 0);
							}
							changed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getItemUri(i), 0);
							changed = true;
						}
						if (changed) {
							BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
							if (baseAdapter != null)
								baseAdapter.notifyDataSetChanged();
						}
					}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(i);
					// Deletes through the bound service or, while unbound, through a DELETE
					// intent.
					if (selectedItem != null)
						if (this.audioCacheService != null)
							this.audioCacheService.deleteCachedFile(selectedItem
									.getUri());
						else {
							Intent intent = new Intent(
									"com.jalrovan.maha.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent
									.putExtra(
											"com.jalrovan.maha.extra.FROM_URI",
											selectedItem.getUri());
							startService(intent);
						}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the controls, action bar and background, and restores track-info state. It then takes
	 * one of three playlist paths: load the saved JSON for expandable tracks, build from resources
	 * for the rest, or, while the manager is already loading or expanding, wait for its broadcast.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The controls layout is inflated into the ViewStub. With View.NO_ID the inflated root
			// keeps its own id.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
				controlsStub.setVisibility(View.GONE);
			else {
				TextView titleView = (TextView) controls
						.findViewById(R.id.track_title);
				if (titleView != null)
					try {
						// A parse failure leaves the layout's own text color.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
			}
		}
		if (this.playButton == null)
			this.playButton = ((ImageButton) findViewById(R.id.play));
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		if (this.stopButton == null)
			this.stopButton = ((ImageButton) findViewById(R.id.stop));
		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);
		if (this.theme == -1) {
			this.theme = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					resourceResolver.resolve(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, this.theme);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		this.backgroundImage = ((ImageView) findViewById(R.id.background_image));
		if (this.backgroundImage != null)
			ImageLoader.loadImage(this.backgroundImage, getResources(),
					R.drawable.radio115196_background_image);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(2134061875);
		// set when the track info dialog was showing or loading
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (this.pendingTrackInfoItem != null) || (this.showingTrackInfo);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// The restored status line is shown before any playlist arrives.
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		this.pendingSelectionSync = false;
		if (!Radio115196_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Radio115196_track_types,
							R.array.Radio115196_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old; when track info was
				// open or being fetched, maxAge 0 is passed instead.
				loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable tracks are built at once, and no manager broadcast follows.
				this.playlist = new PlaylistExpander(this)
						.setId("Radio115196/radio_playlist_492297_495624_115196")
						.setTracks(this,
								R.array.Radio115196_track_files,
								R.array.Radio115196_track_titles,
								R.array.Radio115196_track_descriptions,
								R.array.Radio115196_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// A fresh start during a running load still needs to know whether the refresh action
			// belongs in the menu; a restored start read these flags from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio115196_track_types,
								R.array.Radio115196_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the spinner again for an expansion that is already running.
			if (Radio115196_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		}
		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this);
		ThemeHelper.apply(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
	}

	/**
	 * Each entry's item id is the row's list position, which onContextItemSelected offsets back to
	 * a playlist index. Only rows with a valid playlist index get entries, and the track-info
	 * entry also needs a non-null item.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int i = info.position + this.listOffset;
		if ((this.playlist != null) && (this.playlist.isValidIndex(i))) {
			AudioItem selectedItem = this.playlist.getItem(i);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu
						.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.ringtoneMenuEnabled) {
				// The ringtone entry appears only where hasTelephony() is true, matching the
				// refusal in setAsSound.
				if (hasTelephony()) {
					menu.add(1, info.position, 0,
							getString(R.string.audio_context_menu_ringtone));
				}
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, info.position, 0,
						getString(R.string.audio_context_menu_notification_sound));
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, info.position, 0,
						getString(R.string.audio_context_menu_alarm_sound));
			}
			if (this.shareMenuEnabled) {
				menu.add(4, info.position, 0,
						getString(R.string.audio_context_menu_share));
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory. Dialog 2 is the track-info alert, whose inflated view is
	 * kept in trackInfoView for onPrepareDialog. Dialog 3 is the indeterminate "getting track
	 * info" spinner, with Radio115196ProgressCancelListener as its cancel listener.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			android.content.DialogInterface.OnClickListener okListener = new Radio115196TrackInfoOkListener(this);
			android.content.DialogInterface.OnCancelListener cancelListener = new Radio115196TrackInfoCancelListener(
					this);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, okListener)
					.setOnCancelListener(cancelListener).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			android.content.DialogInterface.OnCancelListener progressCancelListener = new Radio115196ProgressCancelListener(
					this);
			progressDialog.setOnCancelListener(progressCancelListener);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share intent is set when the menu is built, so its text reflects the track at that
		// moment.
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu, false);
		// refreshMenuItem is kept only while the refresh action is wanted, and a pending spinner
		// is shown now that the item exists.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
				showProgressIndicator();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info lookup and drops the references to the service and to the
	 * background drawables.
	 */
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	/**
	 * A row tap plays position plus listOffset; negative indices are ignored.
	 */
	protected void onListItemClick(ListView l, View v,
			int position, long id) {
		int i = position + this.listOffset;
		if (i >= 0)
			playTrack(i);
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items return false after applying the mode, so ActionBarHelper and the
	 * superclass still see them; the repeat items do the same when there is no playlist. Refresh
	 * stores the scroll position before expanding again.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent stopIntent = new Intent(
						this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			if (this.playlist != null) {
				AudioService service = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
		}
		return handled || ActionBarHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// The scroll position saved here is restored by refreshList.
		savePreferences();
		this.retainingConfig = false;
	}

	/**
	 * For dialog 2, each field is filled from the trackInfo strings, and an empty field hides its
	 * heading, rule and text together; an empty title shows track_has_no_title. For dialog 3, the
	 * lookup for pendingTrackInfoItem starts: LiveStreamTask for live streams, AssetInfoTask on an
	 * asset file descriptor for bundled assets, and RemoteInfoTask for everything else.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView titleText = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((this.trackInfoTitle == null)
							|| (this.trackInfoTitle.length() <= 0)) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(this.trackInfoTitle);
					}
				}
				View artistHeadingView = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null)
						&& (this.trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = this.trackInfoView
						.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView
						.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null)
						&& (this.trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = this.trackInfoView
						.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView
						.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null)
						&& (this.trackInfoYear.length() > 0)) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null)
						&& (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = this.trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null)
						&& (this.trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView
									.post(new Radio115196ScrollTask(this,
											scrollView));
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					this.pendingTrackInfoItem = item;
					ItemLoadCallback callback = new ItemLoadCallback(this,
							item);
					LiveStreamTask task = new LiveStreamTask(callback);
					// currentTask lets onDestroy cancel the lookup.
					this.currentTask = task;
					task.execute(item.getUri());
				} else {
					this.pendingTrackInfoItem = item;
					ItemLoadListener listener = new ItemLoadListener(
							this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								listener);
						this.currentTask = task;
						try {
							String name = item.getUri();
							String folder = (this.playlist != null) ? this.playlist.getId()
									: "Radio115196/radio_playlist_492297_495624_115196";
							// Folder "F" and name "n.mp3" open "F/n.mp3"; a null or empty folder
							// opens the name alone. Restored before its playlist arrives, the
							// screen's own folder is used.
							String path = (folder != null) && (!("".equals(folder)))
									? folder + "/" + name : name;
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// If the asset can't be opened, the lookup state is cleared and the
							// error action is posted rather than run inside onPrepareDialog.
							e.printStackTrace();
							this.currentTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new ItemLoadErrorAction(
										this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(
								listener);
						this.currentTask = task;
						task.execute(item.getUri());
					}
				}
			} else if (this.handler != null) {
				// With no item to look up, NoItemAction is posted to the handler.
				this.handler.post(new NoItemAction(this));
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expandable playlists are refreshed on return. An EXPANDED status starts a new expansion,
	 * SAVED reloads the file if it is at most a day old, and any other status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Radio115196_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; onResume applies it to the list and clears it.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets the flag.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate and onRestoreInstanceState read back: list state, track-info
	 * fields and scroll, the progress and refresh flags, expandability and the status line.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		this.listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", this.listState);
		if (this.pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					this.pendingTrackInfoItem);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is saved only while the dialog is shown; otherwise onCreate reads the
		// default of 0.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service at most once until onStop, binds the cache service, and registers
	 * the three receivers, created fresh on each start; onStop reverses all of this. The final
	 * updateNowPlaying refreshes the display from a service that is already bound.
	 */
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), this.theme);
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if ((!this.serviceBound) && (!this.bindRequested)) {
			this.bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.jalrovan.maha.audio.action.START", null, this, AudioService.class);
			// The same player type this screen passes in its other service calls.
			serviceIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service loads this screen's cache file once bound.
		if (!this.cacheConnected)
			bindService(new Intent("com.jalrovan.maha.AudioCache.action.START", null, this,
					AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Radio115196$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null)
				registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Radio115196$SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrovan.maha.Radio115196.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Radio115196$PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Has an effect only if audioService is already set and holds this screen's playlist.
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels loadTask, unbinds both services and unregisters the receivers, and finally drops the
	 * cached view references so the next start looks them up again.
	 */
	protected void onStop() {
		super.onStop();
		if ((this.playlistExpandable)
				&& (!(Radio115196_PlaylistManager.isSavingOrExpanding(this))))
			savePlaylist();
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		if ((this.serviceBound) || (this.bindRequested)) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		// onStart bound the cache service, connected by now or still pending.
		unbindService(this.cacheConnection);
		this.cacheConnected = false;
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cleared so that after a restart updateNowPlaying rewrites the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;
		// Hiding also clears progressPending, so no spinner is replayed by a later menu.
		hideProgressIndicator();
		ActivityLifecycleHelper.onStop(this);
	}

	protected void onUserLeaveHint() {
	}
}
