/*
 * Runs a list screen that plays one fixed radio playlist through a bound audio service and keeps a
 * per-screen audio cache in step with it. onStart binds the audio and cache services and registers
 * four broadcast receivers; onStop saves the playlist, cancels the cache sync and undoes those
 * bindings and registrations. The playlist is either built directly from resource arrays or, when
 * expandable, loaded from or expanded into a JSON file by a playlist manager service, whose
 * broadcasts hand the result back. Taps, context menu items and buttons become intents to the
 * audio, cache or ringtone services. Track info is fetched in a background task behind a progress
 * dialog and then shown in a second dialog that survives recreation through the saved state.
 */
package com.jalrovan.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.os.IBinder;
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

/**
 * The play, pause and stop buttons from onCreate, and the other control ids handled in onClick,
 * all route to this one click handler.
 */
public class Radio115197 extends SherlockListActivity implements View.OnClickListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; onCreate uses it to resolve the action bar's button_grid resource.
	 */
	private static ThemeResolver themeHelper = new ThemeResolver();

	/**
	 * -1 means not read yet. onCreate fills it once from ActionBarHelper, and it is reused for the
	 * action bar and the app name in share text.
	 */
	int themeId = -1;

	/**
	 * Overwritten with the podcast preferences' default play mode on every onStart.
	 */
	private PlayMode sourceType = PlayMode.STREAM;

	/**
	 * A single toast is reused, so quick mode changes replace its text rather than queueing new
	 * toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Null until onCreate builds it or the playlist manager receiver delivers it, which is why
	 * almost every use checks it first.
	 */
	Playlist playlist;
	/**
	 * True only between the cache service's connection and its disconnection or onStop. onStart
	 * binds the cache service again only while this is false.
	 */
	boolean audioCacheEnabled;
	/**
	 * Set in onServiceConnected; cleared on disconnection and in onDestroy.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;

	private Radio115197$AudioServiceReceiver audioServiceReceiver;
	private Radio115197$SetRingtoneReceiver setRingtoneReceiver;
	private Radio115197$PlaylistManagerReceiver playlistReceiver;
	private Radio115197$AudioCacheServiceReceiver cacheReceiver;

	/**
	 * The list's scroll state, captured in onSaveInstanceState, applied once in onResume and then
	 * dropped.
	 */
	private Parcelable listState;
	AdapterListener expandTask;
	/**
	 * Created by the cache receiver once this screen's cache file has loaded; cancelled and
	 * cleared in onStop.
	 */
	CacheSyncTask loadTask;

	private View trackInfoView;
	/**
	 * The track info dialog's contents and scroll offset. They are copied into the saved state so
	 * dialog 2 can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView trackTitleText;

	/**
	 * The last text given to setTrackTitle. The receivers and the ticker compare it with the
	 * no-track string, and it is saved across recreation.
	 */
	String statusText;

	/**
	 * Null until an options menu keeps the refresh item, and null when no refresh action is
	 * needed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * bindRequested covers the gap between bindService and onServiceConnected, so onStart does not
	 * bind twice and onStop still unbinds a pending connection.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean configRetained;
	/**
	 * True when the playlist comes from the playlist manager's load or expansion rather than being
	 * built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the audio service connects. bindListAdapter consumes it once, when both the service
	 * and the playlist exist.
	 */
	boolean initialSyncPending;

	/**
	 * Each flag both adds its entry to the context menu and gates its handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareProviderEnabled = false;

	boolean timeHidden = false;
	/**
	 * Decides whether the options menu keeps the refresh item. It is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner that was requested before the refresh item existed; onCreateOptionsMenu
	 * shows it once the item is there.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True while track info dialog 2 is showing. pendingTrackInfoItem is the item whose info is
	 * being fetched behind progress dialog 3, and trackInfoTask is that fetch, kept so a cancel
	 * can stop it.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	AsyncLoadTask trackInfoTask;

	/**
	 * Created with the activity on the UI thread, so posts from the info listeners change dialogs
	 * and fields on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * The display rotation, read at the end of onCreate.
	 */
	private int lastRotation = -1;
	// Added to list positions to get the playlist index
	private int listOffset;

	/**
	 * On connection the service is stored and the initial sync is marked pending. The adapter is
	 * then rebound so bindListAdapter can run that sync at once if the playlist already exists.
	 * The cast expects the service to return a LocalBinder.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bindRequested = false;
			serviceBound = true;
			audioService = (AudioService) ((LocalBinder) service).getService();
			initialSyncPending = true;
			bindListAdapter(getListView());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both flags are cleared here, so the next onStart binds again.
			audioService = null;
			bindRequested = false;
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the cache service to return a LocalBinder as well.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
			audioCacheEnabled = true;
			// The service loads this screen's cache file; its LOADED broadcast starts loadTask.
			audioCacheService.queueCacheOperation("Radio115197_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheEnabled = false;
			audioCacheService = null;
		}
	};

	/**
	 * The tick only posts progressUpdater to the time view, so the service's position is read on
	 * the UI thread. It posts while this playlist plays, or while the title shows the no-track
	 * placeholder.
	 */
	ProgressTimer progressTicker = new ProgressTimer(new Runnable() {
		public void run() {
			AudioService service;
			if (audioService != null
					&& (isPlayingThisPlaylist() || (statusText != null && statusText.equals(getString(R.string
							.no_track))))) {
				service = audioService;
			} else {
				service = null;
			}
			if (service != null) {
				if (currentTimeText != null) {
					currentTimeText.post(progressUpdater);
				}
			}
		}
	});

	/**
	 * A position of -1 leaves the time text as it is.
	 */
	Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && currentTimeText != null) {
				int posMsec = audioService.getPosition();
				if (posMsec != -1) {
					setTimeText(TimeFormatter.formatTime(posMsec));
				}
			}
		}
	};

	/**
	 * Builds the listening_to text for an item: the title, then any non-empty album, year and
	 * artist in parentheses joined by ", ", then the URI for remote items. Example: title "Song",
	 * empty album, year "1999", artist "Band" gives "Song (1999, Band)". An item without a title
	 * gives just its URI, or empty text if the URI is empty too. A null item also yields empty
	 * text inside the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String album = item.getAlbum();
				String year = item.getDate();
				String artist = item.getArtist();
				boolean haveAlbum = false;
				boolean haveYear = false;
				boolean haveArtist = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (haveAlbum || haveYear || haveArtist) {
					text += " (";
					if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
						if (haveArtist) {
							text += ", " + artist;
						}
					} else if (haveYear) {
						text += year;
						if (haveArtist) {
							text += ", " + artist;
						}
					} else if (haveArtist) {
						text += artist;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				String urlString = item.getUri();
				if (urlString == null || urlString.length() <= 0) {
					text = "";
				} else {
					text = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone is only set on a
	 * voice-capable device. Each failure shows a long toast. Otherwise the item, the playlist id
	 * and the type go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int posn, int type) {
		boolean isExternalStoragePresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!isExternalStoragePresent) {
			Toast.makeText(
					Radio115197.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(posn)) {
					item = playlist.getItem(posn);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
								Radio115197.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio115197.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio115197.this, SetRingtoneService.class);
						intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jalrovan.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						intent.putExtra("com.jalrovan.maha.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio115197.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio115197.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean isVoiceCapable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as voice capable; only PHONE_TYPE_NONE counts as not
		// capable.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the playlist manager to load this screen's JSON file, passing maxAge as its
	 * MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.jalrovan.maha.Radio115197.PlaylistManager.action.LOAD", null, this,
				Radio115197_PlaylistManager.class);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Radio115197_playlist.json");
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.jalrovan.maha.Radio115197.PlaylistManager.action.SAVE", null, this,
				Radio115197_PlaylistManager.class);
		intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Radio115197_playlist.json");
		// The list goes to the manager through its static current playlist, not in the intent, so
		// it has to be set before the service starts.
		Radio115197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	final PlaylistMode getPlaylistMode() {
		// A list that is not built yet takes the mode that setPlaylistMode stored, if any.
		String stored = playlist == null ? getSharedPreferences("com.jalrovan.maha.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null) : null;
		// A stored string that is not a PlaylistMode name makes valueOf throw. Without a stored
		// value, the order is the playlist's mode, then the service's mode, then SEQUENTIAL.
		PlaylistMode playlistMode = stored != null ? PlaylistMode.valueOf(stored) : null;
		if (playlistMode == null) {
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
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the list position that savePlaybackState wrote under listIndex and listTop. Both service
	 * connection and playlist arrival call it, so whichever comes last runs the pending initial
	 * sync.
	 */
	void bindListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio115197));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (initialSyncPending && playlist != null && audioService != null) {
				// A stopped service starts this playlist from track 0. The flag is cleared whether
				// or not playback starts, so this happens at most once per connection.
				boolean serviceIsPlayingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isStopped() && !serviceIsPlayingOurPlaylist)) {
					playTrack(0);
				}
				initialSyncPending = false;
			}
		}
	}

	/**
	 * Applies the mode to the screen's list and to the service's list, then commits it under
	 * PLAYLIST_MODE in the same preferences getPlaylistMode reads. A null or empty message shows
	 * no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.jalrovan.maha.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Works like setPlaylistMode for repeat, stored under REPEAT_MODE. The playlist manager
	 * receiver resets a newly loaded list to OFF.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.jalrovan.maha.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created on first use with empty text and then only has its text
			// replaced.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	boolean isCached(String uri) {
		// Returns false without touching the file system when the cache service is not connected
		// or the URI is null or empty; otherwise true only if the cache path for the URI exists as
		// a file.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The helper classes reach the screen's state through these.
	 */
	static void clearTrackInfoTask(Radio115197 radio) {
		// Dropping the reference means a later cancel has no finished task to act on.
		radio.trackInfoTask = null;
	}

	static void resetTrackInfoState(Radio115197 radio) {
		radio.pendingTrackInfoItem = null;
	}

	// New track info starts at the top of the dialog.
	static void fillTrackInfoFields(Radio115197 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void clearCacheConnection(Radio115197 radio) {
		radio.audioCacheService = null;
	}

	static void setTimeText(Radio115197 radio, String text) {
		// Gives the static callers the same lazy time-view lookup as the instance method.
		radio.setTimeText(text);
	}

	static String formatTime(int position) {
		return TimeFormatter.formatTime(position);
	}

	// The screen's own name, the owner its playlists are built with.
	static String getPlaylistKey() {
		return Radio115197.class.getName();
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is set only while its
	 * view has not been looked up yet. Time comes from the position, or 0:00 when the position is
	 * -1 or there is no track. While playing, a single progressUpdater post runs after 1000 ms,
	 * and the buttons follow isPlaying.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int posMsec = audioService.getPosition();
				if (posMsec != -1) {
					setTimeText(TimeFormatter.formatTime(posMsec));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeText != null) {
						currentTimeText.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The share text is chosen in this order: the service's now-playing text, unless it is the
	 * placeholder, plus the URI of a remote current item; else the screen's current item through
	 * describeItem; else listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String headerText = "";
		if (audioService != null && audioService.hasTrack()) {
			String currentTrack = audioService.getNowPlayingText();
			if (currentTrack != null && currentTrack.length() > 0
					&& !currentTrack.equals(getString(R.string.no_track))) {
				headerText = getString(R.string.listening_to, currentTrack);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (headerText.length() > 0) {
					headerText += " ";
				}
				headerText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			headerText = describeItem(playlist.getCurrentItem());
		}
		if (headerText.length() == 0) {
			String appName = ActionBarHelper.getAppName(this, themeId);
			headerText = getString(R.string.listening_to, appName);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, headerText);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before the default back handling finishes the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(3);
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL is treated as on, so the next tap turns shuffle
				// off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step. No playlist counts as OFF.
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (mode) {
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
		boolean handled = false;
		int posn = -1;
		if ((posn = item.getItemId()) != -1) {
			posn += listOffset;
			switch (item.getGroupId()) {
				case 17:
					// Stop and pause act only when the chosen row is the current track of the
					// playlist the service is playing, and they turn auto-resume off first.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posn)) {
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posn)) {
						audioService.setPlayerType(3);
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 15:
					playTrack(posn);
					break;
				case 14:
					playTrack(posn);
					break;
				case 13:
					// Cancels the download of the row's URI; nothing happens without a connected
					// cache service.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(posn);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				case 12:
					if (playlist != null) {
						// Groups 12 and 11 differ only in the autoplay flag, false here and true
						// below. Without a connected cache service the request goes as a DOWNLOAD
						// intent, which starts the cache service.
						AudioItem selectedItem = playlist.getItem(posn);
						if (selectedItem != null && selectedItem.isDownloadable()
								&& !selectedItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(posn);
						if (selectedItem != null && selectedItem.isDownloadable()
								&& !selectedItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(posn);
						if (selectedItem != null) {
							selectedItem.getTrackType().isLiveStream();
							// The item is kept for onPrepareDialog, which starts the fetch when
							// progress dialog 3 opens.
							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				case 18:
					// Resets the stored progress of the row's URI to 0. If that row is the
					// service's current track, playback also seeks to 0. The rows are redrawn only
					// when one of these happened.
					if (audioService != null && playlist != null) {
						boolean playlistChanged = false;
						boolean trackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(posn);
						if (trackIsPlaying) {
							audioService.setPlayerType(3);
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String fileName = playlist.getItemUri(posn);
								audioCacheService.setProgress(fileName, 0);
							}
							playlistChanged = true;
						} else {
							if (audioCacheService != null) {
								String fileName = playlist.getItemUri(posn);
								audioCacheService.setProgress(fileName, 0);
								playlistChanged = true;
							}
						}
						if (playlistChanged) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						// Deletes the row's cached file directly, or through a DELETE intent when
						// the cache service is not connected.
						AudioItem selectedItem = playlist.getItem(posn);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.getUri());
							} else {
								Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrovan.maha.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				case 1:
					// The flag is checked again here because the handler does not depend on which
					// entries the menu offered.
					if (ringtoneMenuEnabled) {
						setAsRingtone(posn, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						setAsRingtone(posn, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						setAsRingtone(posn, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					// Shares only the chosen row's description. A missing playlist or item shows a
					// toast, and no activity starts.
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(posn);
							if (selectedItem != null) {
								String headerText = describeItem(selectedItem);
								if (headerText.length() == 0) {
									String appName = ActionBarHelper.getAppName(this, themeId);
									headerText = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, headerText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflateResult = controlsStub.inflate();
			if (inflateResult == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView track_title = ((TextView) inflateResult.findViewById(R.id.track_title));
				if (track_title != null) {
					try {
						// If the color string does not parse, the title keeps its default color.
						int c = ColorParser.parse("#bebebe");
						track_title.setTextColor(c);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio115197_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True if a fetch or the info dialog was active when the state was saved.
			trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// Only a later service connection should run the initial sync, so the flag starts cleared.
		initialSyncPending = false;
		// When the manager is not already loading or expanding for this screen, either a load
		// starts or the list is built in place. Otherwise the screen waits for the manager's
		// broadcast and only recomputes expandability on a fresh start.
		if (!Radio115197_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio115197_track_types, R.array.Radio115197_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable list is built here from the four resource arrays, with repeat
				// OFF and this class's name as owner, and is bound at once.
				playlist = new PlaylistExpander(this)
						.setId("Radio115197/radio_playlist_492297_495624_115197")
						.setTracks(this, R.array.Radio115197_track_files, R.array.Radio115197_track_titles, R.array
								.Radio115197_track_descriptions, R.array.Radio115197_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				bindListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio115197_track_types, R.array.Radio115197_track_files);
			}
			if (Radio115197_PlaylistManager.isExpanding(this)) {
				// The spinner is requested now; if the refresh item does not exist yet,
				// onCreateOptionsMenu shows it later.
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this);
		ThemeHelper.apply(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo listInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int posn = listInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(posn)) {
			AudioItem selectedItem = playlist.getItem(posn);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				// Track info is offered only when the row's item exists; the other entries depend
				// on their flags.
				menu.add(6, listInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (isVoiceCapable()) {
					menu.add(1, listInfo.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, listInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, listInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, listInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
								}
								pendingTrackInfoItem = null;
								trackInfoTask = null;
							}
						})
						.create();
				break;
			case 3:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
						}
						pendingTrackInfoItem = null;
						trackInfoTask = null;
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu, false);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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
		// A running fetch is cancelled, and the service and background drawables are released,
		// after the helper and the superclass have run.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int which, long id) {
		// The row index is shifted by listOffset; a negative result plays nothing.
		int posn = listOffset + which;
		if (posn >= 0) {
			playTrack(posn);
		}
		super.onListItemClick(l, v, which, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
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
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		// Items not handled in the switch go to ActionBarHelper first, then to the superclass.
		return handled ? handled : ActionBarHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// Saves the list position and playback state whenever the screen loses the foreground.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				{
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout. It returns to the
								// saved offset, or to the top when that offset is 0.
								scrollView.post(new Runnable() {
									public void run() {
										if (trackInfoScrollY != 0) {
											scrollView.scrollTo(0, trackInfoScrollY);
										} else {
											scrollView.fullScroll(ScrollView.FOCUS_UP);
										}
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					pendingTrackInfoItem = item;
					TrackInfoListener infoListener = new TrackInfoListener() {
						public void trackInfoReady(AudioItem item, final TrackInfo trackInfo) {
							if (trackInfoTask instanceof LiveStreamTask) {
								trackInfoTask = null;
							}
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										// Removing dialog 3 discards the cached progress dialog,
										// so the next fetch goes through onPrepareDialog again.
										// The fields are set before showDialog(2) fills the dialog
										// from them.
										removeDialog(3);
										showingTrackInfo = true;
										trackInfoTitle = trackInfo.getTitle();
										trackInfoAlbum = trackInfo.getAlbum();
										trackInfoArtist = trackInfo.getArtist();
										trackInfoYear = trackInfo.getYear();
										trackInfoShoutcast = trackInfo.getShoutcastMetadata();
										trackInfoDescription = trackInfo.getDescription();
										trackInfoScrollY = 0;
										pendingTrackInfoItem = null;
										showDialog(2);
									}
								});
							}
						}
					};
					LiveStreamTask liveStreamTask = new LiveStreamTask(infoListener);
					trackInfoTask = liveStreamTask;
					liveStreamTask.execute(item.getUri());
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener infoListener = new TrackInfoListener() {
						public void trackInfoReady(AudioItem item, final TrackInfo trackInfo) {
							// Here a result is used only while trackInfoTask is still an asset or
							// remote task. After a cancel sets it to null, a late result is
							// dropped.
							if (trackInfoTask instanceof AssetInfoTask
									|| trackInfoTask instanceof RemoteInfoTask) {
								trackInfoTask = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											showingTrackInfo = true;
											trackInfoTitle = trackInfo.getTitle();
											trackInfoAlbum = trackInfo.getAlbum();
											trackInfoArtist = trackInfo.getArtist();
											trackInfoYear = trackInfo.getYear();
											trackInfoShoutcast = trackInfo.getShoutcastMetadata();
											trackInfoDescription = trackInfo.getDescription();
											trackInfoScrollY = 0;
											pendingTrackInfoItem = null;
											showDialog(2);
										}
									});
								}
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.getUri();
							String folderName = (playlist != null) ? playlist.getId()
									: "Radio115197/radio_playlist_492297_495624_115197";
							// A playlist folder is prefixed to the asset name. Example: folder
							// "audio" and URI "a.mp3" give "audio/a.mp3". Restored before its
							// playlist arrives, the screen's own folder is used.
							if (folderName != null && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							// If the asset cannot be opened, the pending fetch is cleared and the
							// progress dialog is closed with a toast.
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio115197.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, which can happen after recreation, the progress dialog
				// closes with a toast.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio115197.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a list from the playlist manager is refreshed. An EXPANDED status triggers a new
		// expansion, a SAVED status triggers a reload that accepts a file up to one day old, and
		// any other status changes nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Radio115197_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void savePlaybackState() {
		// Saves the first visible row and its top offset, which bindListAdapter reads back. An
		// empty list has no child 0, so the top becomes 0.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only kept here; onResume applies it to the list.
		listState = savedInstanceState.getParcelable("listState");
	}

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
		// Only the flag is recorded; nothing extra is handed to the next instance.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing; otherwise the last known value
		// is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewBase = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewBase != null) {
				trackInfoScrollY = scrollViewBase.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		sourceType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.jalrovan.maha.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheEnabled) {
			bindService(new Intent("com.jalrovan.maha.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio115197$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrovan.maha.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio115197$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrovan.maha.Radio115197.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio115197$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Radio115197$AudioCacheServiceReceiver(this);
			registerReceiver(cacheReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Radio115197_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// onStart bound the cache service, connected by now or still pending.
		unbindService(cacheServiceConnection);
		audioCacheEnabled = false;
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these views makes the next use look them up again.
		trackTitleText = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	final void expandPlaylist() {
		// Builds a playlist with the screen's id, mode and owner, repeat OFF and no tracks set,
		// and publishes it as the manager's current playlist. The intent carries the resource
		// array ids, the file name and SAVE_AFTER_EXPANDING true. If the build returns null, a
		// toast is shown and the existing list is rebound.
		Intent intent = new Intent("com.jalrovan.maha.Radio115197.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio115197_PlaylistManager.class);
		Playlist newList = new PlaylistExpander(this)
				.setId("Radio115197/radio_playlist_492297_495624_115197")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (newList != null) {
			Radio115197_PlaylistManager.setCurrentPlaylist(newList);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio115197_track_files);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio115197_track_titles);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio115197_track_descriptions);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio115197_track_types);
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.FILENAME", "Radio115197_playlist.json");
			intent.putExtra("com.jalrovan.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(Radio115197.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also cancels a spinner that was still waiting for the refresh item.
		startProgressWhenReady = false;
	}

	final boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(int posn) {
		if (playlist != null) {
			// The index is set before the service gets the playlist, so the service starts from
			// that track. The item is read from the adapter, which therefore must already be
			// bound.
			playlist.setCurrentIndex(posn);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(posn);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(3);
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", posn);
				startService(intent);
				trackTitleText = null; // Look the title view up again on the next refresh
				if (!serviceBound) {
					bindRequested = true;
					// When not bound, the play intent is also used to bind, and the refresh waits
					// for the connection.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping its current track when it plays the same playlist
	void syncServicePlaylist(Playlist newPlaylist) {
		// If the service plays a list that matches neither the screen's list nor the new one, the
		// method returns and leaves the service as it is. If the service's list matches the
		// screen's list, only the player state is copied. Otherwise the current track is kept when
		// the service's index still points at the service's current item; if not, that item is
		// looked up in the new list by item and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.getEmptyPlaylist();
				if (!currentList.matches(playlist)) {
					if (!currentList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = currentList.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.isSameItem(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(3);
		}
	}

	void startProgressTicker() {
		// Without a time view the ticker is not started; when it starts, the time view is also
		// made visible.
		if (progressTicker != null && currentTimeText != null) {
			progressTicker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	void stopProgressTicker() {
		if (progressTicker != null) {
			progressTicker.stop();
		}
	}

	void resetProgress() {
		if (seekBar == null) {
			// Looks the seek bar up lazily because onStop clears it.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	void setTrackTitle(String text) {
		// The text is stored even when the title view is missing, so it is still saved and
		// compared later.
		statusText = text;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	void setTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service plays this playlist; otherwise
		// play shows.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private String getRingtoneTypeLabel(int type) {
		String typeString = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Without the refresh item, the request is remembered for onCreateOptionsMenu.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
}
