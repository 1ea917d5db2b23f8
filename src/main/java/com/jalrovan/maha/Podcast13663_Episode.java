/*
 * Shows one episode of the current podcast playlist with play and pause buttons, a seek bar, a
 * status line and download, cancel and delete actions for the episode's audio file. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop undoes
 * all of it, so every service call checks its field for null. loadTrack fills the views for the
 * shown track and syncs them with the player's state. startPlayback chooses between playing a
 * local or cached file, streaming, or starting a download. Broadcasts from the player, the
 * downloader and the cache then update the status text, progress and menu items, keyed by the
 * shown track's URI.
 */
package com.jalrovan.maha;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast13663_Episode extends SherlockActivity {

	/**
	 * Static, so every instance shares it; onCreate uses it only to resolve the "button_grid"
	 * resource for the action bar.
	 */
	private static ThemeResolver themeHelper = new ThemeResolver();

	/**
	 * Only read in this class: it gates the download entries of the context menu and the download,
	 * cancel and delete options in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Copied into shareEnabled; while false, onCreateOptionsMenu removes the share item instead of
	 * building a share intent.
	 */
	private static final boolean SHARE_ENABLED = false;

	/**
	 * Name of the cache state file: queued for loading when the cache service connects, saved in
	 * onStop, and matched against LOADED broadcasts so other screens' cache loads are ignored.
	 */
	private static final String CACHE_FILENAME = "Podcast13663_cache.dat";
	/**
	 * These extra keys are written into intents sent to the services and read back from their
	 * broadcasts, so both sides must use the same strings.
	 */
	private static final String BROADCAST_FILENAME_EXTRA = "com.jalrovan.maha.extra.FILENAME";

	private static final String BROADCAST_FROM_URI_EXTRA = "com.jalrovan.maha.extra.FROM_URI";
	private static final String BROADCAST_AUTOPLAY_EXTRA = "com.jalrovan.maha.extra.AUTOPLAY";

	private static final String BROADCAST_PLAYER_TYPE_EXTRA = "com.jalrovan.maha.extra.PLAYER_TYPE";
	private static final String BROADCAST_TRACK_INDEX_EXTRA = "com.jalrovan.maha.extra.TRACK_INDEX";
	private static final String BROADCAST_SEEK_TO_EXTRA = "com.jalrovan.maha.extra.SEEK_TO";

	/**
	 * Bundle key under which onSaveInstanceState stores currentTrack and onCreate reads it back.
	 */
	private static final String TRACK_KEY = "Track";
	/**
	 * Parsed by ColorParser in onCreate; a parse failure is swallowed there and the status text
	 * keeps its layout color.
	 */
	private static final String STATUS_TEXT_COLOR = "#bebebe";

	/**
	 * Sent with every PLAY and START intent, and compared with incoming STATE_CHANGED broadcasts,
	 * so only state changes for this player type drive this screen.
	 */
	private static final int PLAYER_TYPE = 2;

	// context menu item ids
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * -1 means not yet looked up; onCreate resolves it, and a negative result makes the action bar
	 * fall back to app_name.
	 */
	private int titleId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 for none. Many checks compare it with
	 * the service's track index to decide whether the player is on this episode.
	 */
	private int currentTrack = -1;

	/**
	 * These items are set in onCreateOptionsMenu and stay null until the menu exists, so every
	 * visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily on first use and set back to null in onStop, so the next use finds the view
	 * again.
	 */
	private TextView statusView;

	private ProgressBar downloadProgress;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private boolean shareEnabled = SHARE_ENABLED;

	private ImageView backgroundImage;

	/**
	 * Taken from Podcast13663_PlaylistManager when null; loadTrack and getCurrentUri both read
	 * from it.
	 */
	Playlist playlist;
	/**
	 * Non-null only while bound: the disconnect callback and onStop both clear it.
	 */
	AudioService audioService;

	/**
	 * Bound is set by the connection callback and binding by the bindService call. onStart checks
	 * both so it never binds twice while a connection is pending, and onStop unbinds when either
	 * is set.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;

	/**
	 * Non-null only while the cache service is bound; it is cleared in the disconnect callback and
	 * in onStop.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Same bound/binding pairing as the audio service flags, checked by onStart before binding and
	 * by onStop before unbinding.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * STREAM until onStart replaces it with the preference value; the play button and the context
	 * menu's play entry pass it to startPlayback.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Used to post StatusClearRunnable after a deleted-file broadcast.
	 */
	final Handler handler = new Handler();

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Shared view cache: getSeekBar fills it on demand, refreshSeekBar always looks it up again,
	 * and onStop nulls it.
	 */
	SeekBar seekBar;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs after bindService completes. The track is loaded again here because earlier loads
		// had no service, so buttons, status and ticker could not reflect the player state.
		// refreshSeekBar then applies the live position and duration.
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioServiceBound = true;
			audioServiceBinding = false;
			audioService = (AudioService) ((LocalBinder) service).getService();
			if (playlist == null) {
				playlist = Podcast13663_PlaylistManager.getCurrentPlaylist();
				playlist = Podcast13663_PlaylistManager.getCurrentPlaylist();
			}
			if (playlist != null) {
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				} else {
					Intent intent = getIntent();
					if (intent != null) {
						// Plain "TRACK_INDEX" is the key used by the launching intent, not
						// BROADCAST_TRACK_INDEX_EXTRA; -1 means absent and nothing is loaded.
						int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
						if (trackIndex != -1) {
							loadTrack(trackIndex);
						}
					}
				}
			}
			refreshSeekBar();
		}

		// Clearing the fields makes every later check skip calls into the service until it
		// reconnects.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		// After asking the cache service to process CACHE_FILENAME, the status text and saved seek
		// position are refreshed for the shown URI, since both were skipped while
		// audioCacheService was null.
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheServiceBound = true;
			cacheServiceBinding = false;
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.getService();
			audioCacheService.queueCacheOperation(CACHE_FILENAME);
			updateStatusFor(getCurrentUri());
			updateProgress(getCurrentUri());
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
	};

	/**
	 * Posted 4500 ms after a deleted-file broadcast: STOPPED renders as empty text, so the
	 * deletion message disappears, and the menu is recomputed for the now uncached file.
	 */
	private class StatusClearRunnable implements Runnable {
		@Override
		public void run() {
			setStatusText(CacheStatus.STOPPED);
			updateMenuItems();
		}

	}

	/**
	 * Called on each tick of progressTicker; copies the player position to the seek bar and the
	 * current-time label, but only while the service's playlist and track index match this screen.
	 */
	private class TickerCallback implements ProgressTimer.TickListener {
		@Override
		public void onTick() {
			if (audioCacheService != null && isCurrentPlaying() && isCurrentActive()) {
				getSeekBar().setProgress(audioService.getPosition());
				setCurrentTime(TimeFormatter.formatTime(audioService.getPosition()));
			}
		}
	}

	private ProgressTimer progressTicker = new ProgressTimer(new TickerCallback());

	/**
	 * May return null when the layout has no seek bar; callers then use the seekBar field, which
	 * this call has already filled.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing, and stops by not reposting once
	 * playback ends or the seek bar or service is gone. refreshSeekBar starts it.
	 */
	private class SeekUpdateRunnable implements Runnable {
		@Override
		public void run() {
			if (seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}
			if (seekBar != null && audioService != null && audioService.isPlaying()) {
				seekBar.setProgress(audioService.getPosition());
				setCurrentTime(TimeFormatter.formatTime(audioService.getPosition()));
				seekBar.postDelayed(this, 1000);
			}
		}

	}

	Runnable seekUpdater = new SeekUpdateRunnable();

	/**
	 * Uses the cache service's status for url unless it is NONE or the service is unbound, in
	 * which case defaultStatus is returned. Example: with status NONE and default PLAYING the
	 * label reads PLAYING, while a DOWNLOADED status is returned as is.
	 */
	final CacheStatus resolveStatus(String url, CacheStatus defaultStatus) {
		CacheStatus currentStatus = (this.audioCacheService != null)
				? this.audioCacheService.getStatus(url) : CacheStatus.NONE;
		if (currentStatus == CacheStatus.NONE) {
			return defaultStatus;
		}
		return currentStatus;
	}

	/**
	 * Does nothing when playlist is null or has no item at track (for example -1), so currentTrack
	 * only ever takes indexes the playlist resolved. Otherwise it fills the views, restores status
	 * and progress from the cache, then matches buttons, ticker and status to the service's state.
	 */
	private void loadTrack(final int track) {
		if (playlist != null) {
			AudioItem audioPlayItem = playlist.getItem(track);
			if (audioPlayItem != null) {
				currentTrack = track;
				String title = audioPlayItem.getTitle();
				String desc = audioPlayItem.getDescription();
				String date = "";
				// A parsable date is shown as a span relative to now at minute resolution with
				// abbreviated month and relative words; an unparsable one is shown raw; an empty
				// or missing one hides the date view.
				if (audioPlayItem.getDate() != null && audioPlayItem.getDate().length() > 0) {
					Date parsed = DateParser.parse(audioPlayItem.getDate());
					final Date now = new Date();
					if (parsed != null) {
						date = DateUtils.getRelativeTimeSpanString(parsed.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH
										| DateUtils.FORMAT_ABBREV_RELATIVE)
								.toString();
					} else {
						date = audioPlayItem.getDate();
					}
				}

				final TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				final TextView trackView = (TextView) findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// x_of_y gets a 1-based position: currentTrack 0 in a 12-item playlist passes
					// 1 and 12.
					String trackInfo = getString(R.string.x_of_y, currentTrack + 1,
							playlist.size());
					if (trackView != null) {
						trackView.setText(trackInfo);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				final TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				final TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (desc != null) {
						descriptionView.setText(desc);
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				// A null artist is treated as empty, and empty hides the heading, the divider line
				// and the text together.
				String artistName = (audioPlayItem.getArtist() != null) ? audioPlayItem.getArtist() : "";
				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistName);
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

				updateStatusFor(audioPlayItem.getUri());
				updateProgress(audioPlayItem.getUri());

				// A nonpositive duration leaves the total time and the seek bar max unchanged.
				// Otherwise the max is the duration times 1000, so 90 gives 90000.
				if (audioPlayItem.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatDuration(audioPlayItem.getDuration()));

					if (getSeekBar() != null) {
						seekBar.setMax(audioPlayItem.getDuration() * 1000);
					}
				}

				updateGotoMenuItem();
				updateMenuItems();

				// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so both must change
				// together. Preparing shows the buffering text only for a downloadable item that
				// is not yet cached.
				if (audioService != null) {
					setPlayButtons(audioService.isPlaying());
					PlayerState state = audioService.getPlayerState();
					if (state == PlayerState.Playing) {
						refreshSeekBar();
						startTicker();
						setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						stopTicker();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						startTicker();
						setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						startTicker();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrack);
							if (item != null && item.isDownloadable()) {
								if (!(audioCacheService != null && audioCacheService
										.isCached(item.getUri()))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}
				String screenTitle = "Podcast (" + ActionBarHelper.getAppName(this, titleId) + ")";
			}
		}
	}

	/**
	 * startService delivers the intent's action to the service. The bind happens only when not yet
	 * bound, because onServiceConnected refreshes the seek bar itself; when already bound the
	 * refresh is done here.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Skips ids already in the menu, because several branches of onCreateContextMenu can add the
	 * same id, such as pause and stop.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuId,
			final int menuTitleId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, menuTitleId);
		}
	}

	/**
	 * Installed on the play button and, by setPlayButtons, on the buttons container while nothing
	 * plays.
	 */
	private class PlayClickListener implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);
		}
	}

	/**
	 * Installed on the pause button and, by setPlayButtons, on the buttons container while
	 * playing, so a tap on the container toggles playback.
	 */
	private class PauseClickListener implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * STOPPED and READY both blank the line; every other status shows its label from getLabel.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Needs a URI, the cache service and a playlist. With the audio service bound, its position is
	 * recorded along with the status. Unbound gives -1 and a plain setStatus.
	 */
	private void updateCacheStatus(String fileUri, CacheStatus status) {
		if (fileUri != null && audioCacheService != null && playlist != null) {
			int position = (audioService != null) ? audioService.getPosition() : -1;
			if (position != -1) {
				audioCacheService.setProgressStatus(fileUri, position, status);
			} else {
				audioCacheService.setStatus(fileUri, status);
			}
		}
	}

	/**
	 * Needs a valid currentTrack. The service gets the playlist before any PLAY intent so the
	 * intent's track index refers to it. Local files and assets always play. Items that are
	 * downloadable and not stream-only play from cache, stream in STREAM mode, or else start a
	 * download. Other items do nothing here.
	 */
	private void startPlayback(final PlayMode itemPlayMode) {

		if (playlist != null && playlist.isValidIndex(currentTrack)) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(PLAYER_TYPE);
				audioService.setAutoResume(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {

				if (item.isLocalFile() || item.isAsset()) {

					Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					intent.putExtra(BROADCAST_TRACK_INDEX_EXTRA, currentTrack);
					intent.putExtra(BROADCAST_PLAYER_TYPE_EXTRA, PLAYER_TYPE);
					// The seek bar position (0 without a seek bar) goes both into the intent as
					// the start point and into the cache as the saved progress for this URI.
					int seekPos = getSeekPosition();
					intent.putExtra(BROADCAST_SEEK_TO_EXTRA, seekPos);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.getUri(), seekPos);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(intent);

				} else if (!item.isStreamOnly() && item.isDownloadable()) {

					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.getUri())) {
							Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra(BROADCAST_TRACK_INDEX_EXTRA, currentTrack);
							intent.putExtra(BROADCAST_PLAYER_TYPE_EXTRA, PLAYER_TYPE);
							int seekPos = getSeekPosition();
							intent.putExtra(BROADCAST_SEEK_TO_EXTRA, seekPos);
							audioCacheService.setProgress(item.getUri(), seekPos);
							// If the service's current item is already this file and is streaming,
							// the label says STREAMING even though a cached copy exists; otherwise
							// PLAYING.
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().getUri())
									&& audioService.isStreaming()) {
								setStatusText(CacheStatus.STREAMING);
							} else {
								setStatusText(CacheStatus.PLAYING);
							}
							startAudioService(intent);
						} else if (itemPlayMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra(BROADCAST_TRACK_INDEX_EXTRA, currentTrack);
							intent.putExtra(BROADCAST_PLAYER_TYPE_EXTRA, PLAYER_TYPE);
							int seekPos = getSeekPosition();
							intent.putExtra(BROADCAST_SEEK_TO_EXTRA, seekPos);
							audioCacheService.setProgress(item.getUri(), seekPos);
							// The reverse case: if the service already plays this file from the
							// cache, the label says PLAYING rather than STREAMING.
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().getUri())
									&& audioService.isPlayingFromCache()) {
								setStatusText(CacheStatus.PLAYING);
							} else {
								setStatusText(CacheStatus.STREAMING);
							}
							startAudioService(intent);
						} else if (isDownloadable(item.getUri())) {
							final String fileUri = item.getUri();
							if (fileUri != null && fileUri.length() > 0) {
								// The saved position is stored before the download starts. The
								// download call uses the same arguments as the download-and-play
								// menu entry, and a false result shows the error toast.
								if (NetworkUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.getUri(), getSeekPosition());
									if (!audioCacheService.download(fileUri, false, true)) {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Unlike the menu handlers, this path has no intent fallback: without a
						// bound cache service it only shows the error.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Receives the player's broadcasts between onStart and onStop; the state, position and track
	 * extras it reads come from the service.
	 */
	private class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.jalrovan.maha.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.jalrovan.maha.extra.STATE");
				final int playerType = intent.getIntExtra(
						BROADCAST_PLAYER_TYPE_EXTRA, 0);
				AudioItem item = intent.getParcelableExtra("com.jalrovan.maha.extra.CURRENT_ITEM");
				// The state applies only when the broadcast's player type matches PLAYER_TYPE, the
				// playlist's current index is the shown track, and the broadcast item is the
				// playlist's current item. Otherwise the service is on some other item, so the
				// controls reset to idle.
				if (playerType == PLAYER_TYPE && playlist != null
						&& item != null && playlist.getCurrentIndex() == currentTrack
						&& item.isSameItem(playlist.getCurrentItem())) {
					// stateStr must be the exact name of a PlayerState constant for valueOf to
					// resolve it.
					PlayerState state = PlayerState.valueOf(stateStr);
					setPlayButtons(state == PlayerState.Playing);
					if (state == PlayerState.Playing) {
						refreshSeekBar();
						startTicker();
						setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						stopTicker();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						startTicker();
						setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						startTicker();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(currentTrack);
							if (trackItem != null && trackItem.isDownloadable()) {
								if (!(audioCacheService != null && audioCacheService
										.isCached(trackItem.getUri()))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
					// The go-to-current-track item is re-evaluated only when playback starts.
					if (PlayerState.valueOf(stateStr) == PlayerState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					setPlayButtons(false);
					stopTicker();
				}
			} else if ("com.jalrovan.maha.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changes for other files are ignored; for the shown file the seek bar
				// moves and the cache stores the position as saved progress.
				final String fromUri = intent.getStringExtra("com.jalrovan.maha.extra.FILE");
				if (isCurrentFile(fromUri)) {
					final int seekPos = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, seekPos);
					}
				}
			} else if ("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// now playing text is not shown on this screen
			} else if ("com.jalrovan.maha.broadcast.TRACK_CHANGED".equals(action)) {
				// A change to the shown index is ignored; -1 from a missing extra reaches
				// loadTrack, which ignores indexes the playlist cannot resolve.
				int trackIndex = intent.getIntExtra(BROADCAST_TRACK_INDEX_EXTRA, -1);
				if (trackIndex != currentTrack) {
					loadTrack(trackIndex);
				}
			} else if ("com.jalrovan.maha.broadcast.ERROR".equals(action)) {
				// Errors are shown only while bound to the audio service.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Every branch first checks that the broadcast's URI is the shown episode's URI, so downloads
	 * of other episodes never touch this screen.
	 */
	private class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					long currentBytes = intent.getLongExtra(
							"com.jalrovan.maha.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra(
							"com.jalrovan.maha.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows bytes done of the total and the progress
					// bar runs in kilobytes, hiding once progress reaches max. With a total of 0,
					// only the bytes done are shown and the bar is left untouched.
					if (totalBytes > 0) {
						showStatus(TimeFormatter.formatBytes(context, currentBytes,
								totalBytes, context
										.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toKilobytes(currentBytes);
						int max = TimeFormatter.toKilobytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							if (progress < max) {
								downloadProgress.setVisibility(View.VISIBLE);
							} else {
								downloadProgress.setVisibility(View.GONE);
							}
						}
					} else {
						showStatus(TimeFormatter.formatBytes(context, currentBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download hides the progress bar and recomputes menus, because
				// download becomes possible again.
				final String fromUri = intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setStatusText(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			} else if ("com.jalrovan.maha.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// A non-empty error message from the broadcast is shown; otherwise the generic
					// ERROR label.
					String errMessage = intent
							.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
					if (errMessage != null && errMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Every branch except LOADED acts only when the broadcast's URI is the shown episode's URI.
	 */
	private class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.jalrovan.maha.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(BROADCAST_FILENAME_EXTRA);
				// Only the load of this screen's cache file matters; the menu is recomputed
				// because cached state may now differ.
				if (filename != null && filename.equals(CACHE_FILENAME)) {
					updateMenuItems();
				}
			} else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri= intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri= intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
					final boolean autoplay = intent.getBooleanExtra(BROADCAST_AUTOPLAY_EXTRA, false);
					if (autoplay) {
						Intent playIntent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						setStatusText(CacheStatus.PLAYING);
						updateCacheStatus(fromUri, CacheStatus.PLAYING);
						playIntent.putExtra(BROADCAST_TRACK_INDEX_EXTRA, currentTrack);
						playIntent.putExtra(BROADCAST_PLAYER_TYPE_EXTRA, PLAYER_TYPE);
						startAudioService(playIntent);
					} else {
						setStatusText(CacheStatus.DOWNLOADED);
						updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.jalrovan.maha.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri= intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					showStatus(context.getString(R.string.status_deleted));
					// The deletion message stays for 4500 ms before StatusClearRunnable blanks it,
					// and a toast confirms the deletion.
					if (handler != null) {
						handler.postDelayed(new StatusClearRunnable(), 4500);
					}
					Toast.makeText(Podcast13663_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
			} else if ("com.jalrovan.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri= intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.jalrovan.maha.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri= intent.getStringExtra(BROADCAST_FROM_URI_EXTRA);
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errMessage = intent
							.getStringExtra("com.jalrovan.maha.extra.ERROR_MESSAGE");
					if (errMessage != null && errMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast uses the FILE extra rather than FROM_URI; its STATUS extra must
				// be the exact name of a CacheStatus constant.
				String fromUri= intent.getStringExtra("com.jalrovan.maha.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String statusText = intent
							.getStringExtra("com.jalrovan.maha.extra.STATUS");
					if (statusText != null) {
						CacheStatus status = CacheStatus.valueOf(statusText);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * A null or empty URI never matches, so broadcasts without a file never act on this screen,
	 * even when getCurrentUri returns an empty string.
	 */
	final boolean isCurrentFile(final String fromUri) {
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
	}

	/**
	 * Sends PAUSE only when the service's playlist and track are this screen's. The cache status
	 * is set to PAUSED first, and the action is delivered with startService, which needs no
	 * binding.
	 */
	final void pausePlayback() {
		if (audioService != null && isCurrentPlaying() && isCurrentActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.jalrovan.maha.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Writes free text such as byte counts or error messages, unlike setStatusText, which renders
	 * a CacheStatus.
	 */
	final void showStatus(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Returns the seek bar progress, which startPlayback uses as the start point; 0 without a seek
	 * bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * False while the cache service is unbound. Statuses QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING also give false; any other status, such as NONE, CANCELLED or ERROR, gives true.
	 */
	private boolean isDownloadable(String fileUri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileUri);
			if (status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING
					|| status == CacheStatus.DOWNLOADED
					|| status == CacheStatus.PLAYING) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the service uses this screen's playlist, whatever track it is on and whether or
	 * not it is actually playing; isCurrentActive adds the track check.
	 */
	private boolean isCurrentPlaying() {
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylistId())) {
			return true;
		}
		return false;
	}

	/**
	 * False while the cache service is unbound; used to offer cancel for a queued download as well
	 * as a running one.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileUri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}

	boolean isCurrentActive() {
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylistId())
				&& audioService.getTrackIndex() == currentTrack) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing while the cache service is unbound; the cache connection callback calls it
	 * again once bound.
	 */
	final void updateStatusFor(String navUri) {
		if (audioCacheService != null) {
			final CacheStatus status = audioCacheService.getStatus(navUri);
			setStatusText(status);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no track at currentTrack, which
	 * isCurrentFile never treats as a match.
	 */
	final String getCurrentUri() {
		return (playlist != null && playlist.isValidIndex(currentTrack)) ? playlist.getItem(currentTrack).getUri() : "";
	}

	/**
	 * A saved progress of 0 leaves the seek bar and time label as they are.
	 */
	final void updateProgress(String navUri) {
		if (audioCacheService != null) {
			final int progress = audioCacheService.getProgress(navUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Visible only when the service is bound, a track is shown, the service uses this playlist,
	 * and the playlist's current index is not the shown track. The menu is invalidated only when
	 * visibility actually flips; onPrepareOptionsMenu applies its own check when the menu is
	 * rebuilt.
	 */
	final void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			final boolean current = gotoTrackItem.isVisible();
			final boolean needed = audioService != null && currentTrack != -1
					&& isCurrentPlaying()
					&& !(playlist != null && playlist.getCurrentIndex() == currentTrack);
			if (current != needed) {
				gotoTrackItem.setVisible(needed);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Collects visibility flips and invalidates the menu once at the end. Download needs a
	 * downloadable, uncached item in a status that allows downloading. Cancel needs a DOWNLOADING
	 * status. Delete needs a cached file. Without the cache service or a playlist, all three are
	 * hidden.
	 */
	final void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = item != null && item.isDownloadable()
					&& !(audioCacheService.isCached(fileUri));
			if (downloadItem != null) {
				boolean current = downloadItem.isVisible();
				boolean needed = downloadable && isDownloadable(fileUri);
				if (current != needed) {
					downloadItem.setVisible(needed);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean current = cancelDownloadItem.isVisible();
				boolean needed = downloadable
						&& (audioCacheService != null && audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING);
				if (current != needed) {
					cancelDownloadItem.setVisible(needed);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean current = deleteItem.isVisible();
				boolean needed = audioCacheService.isCached(getCurrentUri());
				if (current != needed) {
					deleteItem.setVisible(needed);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the container's click listener is the opposite
	 * action, so a tap on it pauses while playing and plays otherwise.
	 */
	private void setPlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looks the label up once; startTicker depends on this lookup having happened.
	 */
	final void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the seek bar and current-time label back to zero without touching the max or the saved
	 * cache progress.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again each time. When the service is prepared on this playlist and
	 * track, it uses the live duration and position and starts seekUpdater while playing.
	 * Otherwise it restores the cache's saved progress and leaves the max from loadTrack. Listener
	 * and button state are set in both cases.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean thisActive = playlist != null
					&& playlist.matches(audioService.getPlaylistId())
					&& audioService.getTrackIndex() == currentTrack;
			// Example: the service is on track 3 of this playlist while the screen shows track 2,
			// so thisActive is false and track 2's saved progress is shown instead.
			if (audioService.isPrepared() && thisActive) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
				if (audioCacheService == null || item == null) {
					seekBar.setProgress(0);
				} else {
					int progress = audioCacheService.getProgress(item.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			// A fresh listener is installed on every refresh, and it gets this activity so seeks
			// can reach the service.
			seekBar.setOnSeekBarChangeListener(new Podcast13663_EpisodeSeekBarListener(this));
			setPlayButtons(audioService.isPlaying() && thisActive);
		}
	}

	/**
	 * Stopping is safe to repeat; onStop calls it even when the ticker never started.
	 */
	final void stopTicker() {
		if (progressTicker != null) {
			progressTicker.stop();
		}
	}

	/**
	 * Starts nothing until setCurrentTime has found currentTimeView, since both the ticker and the
	 * label change depend on it.
	 */
	final void startTicker() {
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lets ActivityLifecycleHelper react first, then closes this screen instead of taking the
	 * default back handling.
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);
		finish();
	}

	/**
	 * Download, download-and-play and delete call the bound cache service directly, or else start
	 * AudioCacheService with the URI, plus an autoplay flag for downloads. Rewind seeks the player
	 * to 0 and clears the saved progress of the playlist's current item. The seek bar is reset
	 * only if the player is on the shown track.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_DOWNLOAD_AND_PLAY:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);
			} else {
				Intent downloadAudio = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadAudio.putExtra(BROADCAST_FROM_URI_EXTRA, getCurrentUri());
				downloadAudio.putExtra(BROADCAST_AUTOPLAY_EXTRA, true);
				startService(downloadAudio);
			}
			break;
		case CONTEXT_DOWNLOAD:
			if (audioCacheService != null) {

				audioCacheService.download(getCurrentUri(), false, false);

			} 
			else {
				Intent downloadAudio = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadAudio.putExtra(BROADCAST_FROM_URI_EXTRA, getCurrentUri());
				downloadAudio.putExtra(BROADCAST_AUTOPLAY_EXTRA, false);
				startService(downloadAudio);
			}
			break;
		case CONTEXT_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case CONTEXT_STREAM:
			startPlayback(PlayMode.STREAM);
			break;
		case CONTEXT_PLAY:
			startPlayback(playbackMode);
			break;
		case CONTEXT_PAUSE:
			if (isCurrentActive()) {
				pausePlayback();
			}
			break;
		case CONTEXT_STOP:
			if (isCurrentPlaying()) {
				Intent intent = new Intent("com.jalrovan.maha.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			break;
		case CONTEXT_REWIND:
			if (isCurrentPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case CONTEXT_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent deleteFile = new Intent("com.jalrovan.maha.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteFile.putExtra(BROADCAST_FROM_URI_EXTRA, getCurrentUri());
				startService(deleteFile);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the layout, action bar and background, then takes the track from saved state or from
	 * the launching intent. The services are not bound here; onStart does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast13663);

		final TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				statusTextView.setTextColor(ColorParser.parse(STATUS_TEXT_COLOR));
			} catch (IllegalArgumentException e) {
				// Ignore exception
			}
		}
		// Both buttons and their container are registered for the context menu, so a long press on
		// any of them opens the playback menu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The lookup runs only once per instance; a negative result means the action bar shows
		// app_name instead.
		if (titleId == -1) {
			titleId = ActionBarHelper.getTitleIndex(this, "com.jalrovan.maha.Podcast13663");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.resolve(this, "button_grid"));
			if (titleId >= 0) {
				ActionBarHelper.setTitle(actionBar,
						ActionBarHelper.getAppName(this, titleId));
			} else {
				ActionBarHelper.setTitle(actionBar,
						getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast13663_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		// If the activity is restarting, recover the track from the previously
		// saved state
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt(TRACK_KEY);
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}

		// With no saved track, the playlist and TRACK_INDEX come from the launching intent; a
		// missing index is -1, which loadTrack ignores.
		if (playlist == null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast13663_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		ActivityLifecycleHelper.onCreate(this);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Rebuilt on every long press. A downloadable, uncached item gets download, cancel, stream,
	 * pause and stop entries as they apply; other items get play, pause and stop. Rewind is added
	 * when the seek bar is past 0, and delete when the file is cached. Nothing beyond the header
	 * is added without the cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isDownloadable()
						&& !(audioCacheService.isCached(getCurrentUri()))) {
					if (downloadsEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_DOWNLOAD,
								R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD,
								R.string.audio_context_menu_cancel_download);
					}
					String fileUri = getCurrentUri();
					CacheStatus status;
					boolean streamable = false;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(fileUri);
						// Streaming is offered unless the file is already streaming, downloading,
						// downloaded, playing or paused; a QUEUED file can still be streamed.
						streamable = (status != CacheStatus.STREAMING)
								&& (status != CacheStatus.DOWNLOADING)
								&& (status != CacheStatus.DOWNLOADED)
								&& (status != CacheStatus.PLAYING)
								&& (status != CacheStatus.PAUSED);
					}
					if (streamable) {
						addMenuItem(menu, CONTEXT_STREAM,
								R.string.audio_context_menu_stream);
					}
					if (isCurrentActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_PAUSE,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentActive()
							&& (audioService.isPlaying() || audioService.isActive())) {
						addMenuItem(menu, CONTEXT_STOP,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!(isCurrentActive() && audioService.isPlaying())) {
							addMenuItem(menu, CONTEXT_PLAY,
									R.string.audio_context_menu_play);
						}
						if (isCurrentActive() && audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_PAUSE,
									R.string.audio_context_menu_pause);
						}
						if (isCurrentActive()
								&& (audioService.isPlaying() || audioService.isActive())) {
							addMenuItem(menu, CONTEXT_STOP,
									R.string.audio_context_menu_stop);
						}
					} else {
						if (!(isCurrentActive() && audioService.isPlaying())) {
							addMenuItem(menu, CONTEXT_PLAY,
									R.string.audio_context_menu_play);
						}
					}
				}
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, CONTEXT_REWIND,
							R.string.audio_context_menu_rewind);
				}
				if (audioCacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, CONTEXT_DELETE,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 comes from DialogFactory; other ids go to the default handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items, so later state changes can
	 * toggle their visibility without a new inflate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String activityTitle = getTitle().toString();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(currentTrack);
						if (currentItem != null) {
							final String itemTitle = currentItem.getTitle();
							final String artist = currentItem.getArtist();
							final String album = currentItem.getAlbum();
							final String date = currentItem.getDate();

							boolean hasArtist = (artist != null && artist.length() > 0);
							boolean hasAlbum = (album != null && album.length() > 0);
							boolean hasDate = (date != null && date.length() > 0);

							// Builds text of the form "title (artist, album, date)" with whichever
							// parts exist, the date abbreviated and an unparsable date left out.
							// Example: artist A, no album, a parsable date gives "T (A, date)".
							// With none of the three it is just the title, and the item URI is
							// appended in both cases.
							if (hasArtist || hasAlbum || hasDate) {
								String extra = itemTitle + " (";
								if (hasArtist) {
									extra += artist;
									if (hasAlbum) {
										extra += ", " + album;
									}
									if (hasDate) {
										Date dateTime = DateParser.parse(date);
										if (dateTime != null) {
											extra += ", "
													+ DateUtils.formatDateTime(
															this,
															dateTime.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasAlbum) {
									extra += album;
									if (hasDate) {
										Date dateTime = DateParser.parse(date);
										if (dateTime != null) {
											extra += ", "
													+ DateUtils.formatDateTime(
															this,
															dateTime.getTime(),
															DateUtils.FORMAT_ABBREV_ALL
																	| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasDate) {
									Date dateTime = DateParser.parse(date);
									if (dateTime != null) {
										extra += DateUtils.formatDateTime(
												this,
												dateTime.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE);
									}
								}
								extra += ")";
								shareText = extra;
							} else {
								shareText = itemTitle;
							}
							shareText += " " + currentItem.getUri();
						}
					} else {
						// Without a playlist, the share text falls back to the activity title.
						shareText = activityTitle;
					}
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, shareText));
					shareProvider.setShareIntent(sharingIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Adds the shared action-bar items to the menu after this screen's own items.
		ActionBarHelper.addMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears both drawables of the background image and drops the reference once the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * setIntent makes later getIntent calls, such as the reload in onStart, see the new
	 * TRACK_INDEX. The old playlist is kept if the manager returns null, and -1 leaves the shown
	 * track alone.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist current = Podcast13663_PlaylistManager.getCurrentPlaylist();
			if (current != null) {
				playlist = current;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Stop, download, cancel, rewind and delete behave as their context-menu counterparts; the
	 * go-to item loads the playlist's current index or toasts when there is none. Unhandled ids go
	 * to ActionBarHelper first, then to the default.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (isCurrentPlaying()) {
				Intent intent = new Intent("com.jalrovan.maha.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent downloadAudio = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadAudio.putExtra(BROADCAST_FROM_URI_EXTRA, getCurrentUri());
				downloadAudio.putExtra(BROADCAST_AUTOPLAY_EXTRA, false);
				startService(downloadAudio);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int current = playlist.getCurrentIndex();
				if (current != -1) {
					loadTrack(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isCurrentPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent deleteFile = new Intent("com.jalrovan.maha.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteFile.putExtra(BROADCAST_FROM_URI_EXTRA, getCurrentUri());
				startService(deleteFile);
			}
			break;
		default:
			if (!ActionBarHelper.handleOptionsItem(this, item)) {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Sets visibilities directly on each menu preparation. Go-to needs this playlist in the
	 * service and a current index other than the shown track. Cancel appears for queued as well as
	 * downloading files. Everything download-related is hidden when downloads are off or a service
	 * or the playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean current = playlist.matches(audioService.getPlaylistId());
				int currentIndex = playlist.getCurrentIndex();
				boolean visible = current && (currentIndex != -1) && currentIndex != currentTrack;
				gotoTrackItem.setVisible(visible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = item != null && item.isDownloadable()
					&& !(audioCacheService.isCached(fileUri));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Only the track index is saved; the playlist is fetched again from the manager after a
	 * restart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current track
		outState.putInt(TRACK_KEY, currentTrack);

	}

	/**
	 * Reloads the track, reads the play mode preference, binds both services unless bound or
	 * pending, and registers the receivers. onStop unregisters the receivers and nulls them, so
	 * each start registers each receiver once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);

		if (playlist == null) {
			playlist = Podcast13663_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast13663_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences takes effect when this
		// screen returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START action carries PLAYER_TYPE so the service knows which player is binding; the
		// track load in onServiceConnected runs once the bind completes.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.jalrovan.maha.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra(BROADCAST_PLAYER_TYPE_EXTRA, PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent("com.jalrovan.maha.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.jalrovan.maha.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			registerReceiver(audioReceiver, audioServiceFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.jalrovan.maha.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheReceiverFilter = new IntentFilter("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
			cacheReceiverFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
			cacheReceiverFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheReceiverFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
			cacheReceiverFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
			cacheReceiverFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
			cacheReceiverFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
			cacheReceiverFilter.addAction("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING");
			cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheReceiverFilter);
		}

		refreshSeekBar();
	}

	/**
	 * Saves the cache state under CACHE_FILENAME, directly or by a SAVE_CACHE intent when unbound.
	 * It then unbinds both services, unregisters the receivers and drops the cached views, leaving
	 * onStart to rebuild all of it.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent saveCache = new Intent("com.jalrovan.maha.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveCache.putExtra(BROADCAST_FILENAME_EXTRA, CACHE_FILENAME);
			startService(saveCache);
		}
		// The service connection restarts the ticker when it reloads the track after the next
		// start.
		stopTicker();
		// Unbinds even while a bind is still pending. The fields are cleared by hand because
		// Android does not call onServiceDisconnected for an explicit unbind.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The views are dropped so they are looked up again after the next start.
		statusView = null;
		seekBar = null;
		ActivityLifecycleHelper.onStop(this);
	}
}
