/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel and delete it. onStart fetches the playlist, loads the track into the
 * views, binds the audio and cache services and registers three broadcast receivers. onStop saves
 * the cache, stops the progress timer, unbinds both services, unregisters the receivers and drops
 * its stored views. The receivers, service connections, click listeners and timer task are built
 * with this activity and call back into its package-visible members, with currentTrack, playlist,
 * audioService and audioCache as the shared state. Most UI helpers look views up lazily and skip
 * work when a view or service is missing, and menu visibility follows the cache status of
 * getCurrentUri().
 */
package com.jalrovan.maha;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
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

public class Podcast13666_Episode extends SherlockActivity {
	/**
	 * Static switch; while true, the options and context menus may offer download entries, and
	 * when false both menus leave them out.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * -1 until onCreate resolves it; a negative result from ActionBarHelper.getTitleIndex makes
	 * the action bar show app_name instead.
	 */
	int titleIndex = -1;

	/**
	 * Index of the shown playlist item, -1 when none. loadTrack sets it only for an index the
	 * playlist has an item for, onSaveInstanceState saves it under "Track", and the receivers
	 * compare against it.
	 */
	int currentTrack = -1;
	Playlist playlist;

	private TextView statusText;
	/**
	 * Looked up lazily by the receivers, which show it during downloads and hide it on completion,
	 * cancel or error.
	 */
	ProgressBar downloadProgress;
	private ImageView backgroundImage;

	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * null while the audio service is not bound; onStop clears it when unbinding.
	 */
	AudioService audioService;

	AudioCacheService audioCache;

	/**
	 * A bound flag is true once its connection is up, and the matching binding flag is raised
	 * before bindService so that onStart does not bind again while a connection is pending. onStop
	 * unbinds when either flag is set and clears both.
	 */
	boolean audioServiceBound;
	boolean cacheServiceBound;
	boolean cacheServiceConnected;
	
	boolean audioServiceBinding;
	boolean cacheServiceBinding;

	private Podcast13666_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast13666_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast13666_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	private static ThemeResolver styleHelper = new ThemeResolver();

	/**
	 * Read again from PodcastPreferences on every onStart; the Play context item passes it to
	 * playTrack.
	 */
	PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Created with the activity on its thread; the cache receiver posts the delayed deleted-status
	 * reset on it.
	 */
	final Handler handler = new Handler();

	private EpisodePlayClickListener playClickListener = new EpisodePlayClickListener(this);

	private EpisodePauseClickListener pauseClickListener = new EpisodePauseClickListener(this);

	private ServiceConnection audioServiceConnection = new EpisodeAudioServiceConnection(this);

	private ServiceConnection cacheServiceConnection = new EpisodeCacheServiceConnection(this);

	/**
	 * Looks the seek bar up only while the field is null; onStop clears the field so the next use
	 * finds the view again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Example: if the cache holds DOWNLOADED for url, DOWNLOADED is returned; if it holds NONE or
	 * is not bound, defaultStatus is returned.
	 */
	final CacheStatus getStatusOrDefault(String url, CacheStatus defaultStatus) {
		CacheStatus status = CacheStatus.NONE;

		if (audioCache != null) {
			status = audioCache.getStatus(url);
		}

		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * Fills every episode view from playlist item trackNumber. With no playlist, or no item at
	 * that index, nothing changes, currentTrack included. Parts that need the cache or the audio
	 * service are skipped while those are not bound.
	 */
	void loadTrack(int trackNumber) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackNumber);

			if (item != null) {
				currentTrack = trackNumber;

				String title = item.getTitle();

				String description = item.getDescription();

				String pubDate = "";

				// The minimum resolution is one minute, so the relative date is never shown
				// finer than minutes. A date that DateParser cannot read is shown as the raw feed
				// text.
				if ((item.getDate() != null) && (item.getDate().length() > 0)) {
					Date parsedDate = DateParser.parse(item.getDate());
					Date now = new Date();

					if (parsedDate != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					} else {
						pubDate = item.getDate();
					}
				} else {
					pubDate = "";
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				TextView trackNumberTextView = (TextView) findViewById(R.id.track_text);

				if ((currentTrack != -1) && (playlist != null)) {
					// Example: currentTrack 0 in a playlist of 12 fills x_of_y with 1 and 12,
					// since the index is zero-based.
					String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist
							.size());

					if (trackNumberTextView != null) {
						trackNumberTextView.setText(trackText);
						trackNumberTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackNumberTextView != null) {
						trackNumberTextView.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);

				// An empty date hides the date view rather than leaving a blank line.
				if ((pubDate != null) && (pubDate.length() > 0)) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

				if (descriptionTextView != null) {
					if (description != null) {
						descriptionTextView.setText(description);
					} else {
						// Only a null description gets the no_description text; an empty one is
						// shown as is.
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				// A null artist counts as empty, and an empty artist hides the heading, divider
				// line and text together.
				String artist = (item.getArtist() != null) ? item.getArtist() : "";

				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Status is taken from the cache before the seek bar is restored from the stored
				// position; both steps need the cache and do nothing without it.
				refreshStatus(item.getUri());
				syncProgressFromCache(item.getUri());

				// Only a positive duration changes the total time and seek bar range. The max is
				// the duration times 1000, so 90 gives 90000; a zero duration leaves the previous
				// track's values in place.
				if (item.getDuration() > 0) {
					String durationText = TimeFormatter
							.formatDuration(item.getDuration());
					setTotalTimeText(durationText);

					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				updateGotoMenuItem();
				updateDownloadMenuItems();

				// Without a bound audio service, the buttons and timer keep their current state.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					PlayerState playerState = audioService.getPlayerState();

					// Same state handling as the STATE_CHANGED broadcast, so a freshly loaded
					// track looks the same as one updated by a broadcast. Only Paused stops the
					// timer; the other states start it.
					if (playerState == PlayerState.Playing) {
						updateProgressDisplay();
						startProgressTimer();

						setStatusText(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						pauseProgressTimer();

						setStatusText(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetProgress();
						startProgressTimer();

						setStatusText(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						startProgressTimer();

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);

							if ((currentItem != null) && (currentItem.isRemote())
									&& ((audioCache == null) || (!audioCache.isCached(currentItem
											.getUri())))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				String screenTitle = "Podcast (" + ActionBarHelper.getAppName(this, titleIndex)
						+ ")";
			}
		}
	}

	/**
	 * startService keeps the service running apart from this binding. bindService is called only
	 * when not already bound, after raising audioServiceBinding so that onStart skips its own
	 * bind. When already bound, the display is refreshed directly.
	 */
	void startAndBind(Intent startIntent) {
		startService(startIntent);

		if (!audioServiceBound) {
			audioServiceBinding = true;

			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateProgressDisplay();
		}
	}

	/**
	 * Keeps the same id from appearing twice when the menu already holds it.
	 */
	private static void addMenuItemIfMissing(ContextMenu contextMenu, int id, int title) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if ((status != CacheStatus.STOPPED) && (status != CacheStatus.READY)) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Starts playback of the shown track in the way its source allows, and does nothing without a
	 * playlist or with an invalid index. Local files and assets play directly. Remote items play
	 * from the cache when cached, stream when playerMode is STREAM, and are otherwise queued for
	 * download if their status allows it. Each playing path passes the seek bar position as
	 * SEEK_TO and stores it in the cache first.
	 */
	void playTrack(PlayMode playerMode) {
		if ((playlist != null) && (playlist.isValidIndex(currentTrack))) {
			if (audioService != null) {
				// The bound service is handed this playlist and player type 2 before any play
				// intent; with no service bound these steps are skipped.
				audioService.setPlaylist(playlist);

				audioService.setPlayerType(2);

				audioService.setAutoResume(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (item.isLocalFile() || (item.isAsset())) {
					Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);

					int seekProgress = getSeekProgress();
					intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekProgress);

					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), seekProgress);
					}

					setStatusText(CacheStatus.PLAYING);

					startAndBind(intent);
				} else if (item.isStreamOnly()) {
				} else if (item.isRemote()) {
					if (audioCache != null) {
						if (audioCache.isCached(item.getUri())) {
							Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);

							// Pass the seek-to position
							int seekProgress = getSeekProgress();
							intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekProgress);

							audioCache.setProgress(item.getUri(), seekProgress);

							// The label follows the service: STREAMING while it is still streaming
							// this same file, PLAYING otherwise.
							if ((audioService != null)
									&& (isCurrentFile(audioService.getCurrentItem().getUri()))
									&& (audioService.isStreaming())) {
								setStatusText(CacheStatus.STREAMING);
							} else {
								setStatusText(CacheStatus.PLAYING);
							}

							startAndBind(intent);
						} else {
							if (playerMode == PlayMode.STREAM) {
								// Stream the file from the web
								Intent intent = new Intent("com.jalrovan.maha.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);

								// Pass the seek-to position
								int seekProgress = getSeekProgress();
								intent.putExtra("com.jalrovan.maha.extra.SEEK_TO", seekProgress);

								audioCache.setProgress(item.getUri(), seekProgress);

								// PLAYING when the service is already playing this file from the
								// cache, STREAMING otherwise.
								if ((audioService != null)
										&& (isCurrentFile(audioService.getCurrentItem().getUri()))
										&& (audioService.isPlayingFromCache())) {
									setStatusText(CacheStatus.PLAYING);
								} else {
									setStatusText(CacheStatus.STREAMING);
								}

								startAndBind(intent);
							} else if (isDownloadable(item.getUri())) {
								// Download the file
								String fileToDownload = item.getUri();

								// This path only queues the file, and playback waits for the
								// cache's DOWNLOADED broadcast. A cache that refuses the download,
								// or missing external storage, shows a toast instead.
								if ((fileToDownload != null) && (fileToDownload.length() > 0)) {
									if (NetworkUtils.isStorageAvailable()) {
										audioCache
												.setProgress(item.getUri(), getSeekProgress());
										// The third argument true matches the download-and-play
										// context item, whose fallback intent sets AUTOPLAY.
										if (!audioCache.download(fileToDownload, false, true)) {
											Toast.makeText(
													this,
															R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
														R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// Remote items need the cache service, so without it only a toast is
						// shown.
						Toast.makeText(this,
										R.string.error_unable_to_access_cache,
										Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A tap on the shared buttons view triggers the
	 * opposite of the current state: pause while playing, play otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a cache. Otherwise true for any status except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean isDownloadable(String trackName) {
		boolean downloadable = false;

		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(trackName);
			if ((cacheStatus != CacheStatus.QUEUED)
					&& (cacheStatus != CacheStatus.DOWNLOADING)
					&& (cacheStatus != CacheStatus.DOWNLOADED)
					&& (cacheStatus != CacheStatus.PLAYING)) {
				downloadable = true;
			}
		}

		return downloadable;
	}

	/**
	 * True when the service's playlist is this one, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService
				.getPlaylist())));
	}

	/**
	 * Narrower than isPlaylistPlaying: the service must also be on the shown track.
	 */
	boolean isCurrentTrackActive() {
		return ((audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == currentTrack));
	}

	/**
	 * Null or empty names never match, so an empty broadcast extra cannot match the "" from
	 * getCurrentUri().
	 */
	final boolean isCurrentFile(String filename) {
		return (filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()));
	}

	private boolean isQueuedOrDownloading(String trackName) {
		boolean queuedOrDownloading = false;

		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(trackName);
			if ((cacheStatus == CacheStatus.QUEUED)
					|| (cacheStatus == CacheStatus.DOWNLOADING)) {
				queuedOrDownloading = true;
			}
		}

		return queuedOrDownloading;
	}

	/**
	 * Marks the shown track PAUSED in the cache before asking the service to pause, and does
	 * nothing unless the service is on this track.
	 */
	final void pauseIfCurrent() {
		if ((audioService != null) && (playlist != null) && (isCurrentTrackActive())) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.jalrovan.maha.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * 0 when the seek bar is missing, so SEEK_TO is then 0.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	final void refreshStatus(String url) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(url);
			setStatusText(status);
		}
	}

	/**
	 * Returns "" when there is no playlist or no track at currentTrack. isCurrentFile rejects empty
	 * names, so this value never matches a broadcast.
	 */
	final String getCurrentUri() {
		return (((playlist != null) && playlist.isValidIndex(currentTrack)) ? (playlist.getItem(currentTrack).getUri()) : ("")); 
	}

	/**
	 * Only a positive stored position is applied; 0 leaves the seek bar and time text as they are.
	 */
	final void syncProgressFromCache(String url) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(url);

			if ((progress > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(progress);

				setCurrentTimeText(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Stopped on Paused and when a broadcast for another track resets the screen, and started on
	 * every other player state.
	 */
	private ProgressTimer progressTimer = new ProgressTimer(new EpisodeTimerTask(this));

	final void pauseProgressTimer() {
		if (progressTimer != null) {
			progressTimer.stop();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up. When it runs, the time label is made
	 * visible as the timer starts.
	 */
	final void startProgressTimer() {
		if ((progressTimer != null) && (currentTimeText != null)) {
			progressTimer.start();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the goto item while the service plays this playlist on a track other than the shown
	 * one. The menu is invalidated only when the visibility actually changes.
	 */
	final void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean showItem = false;

			boolean currentlyVisible = gotoTrackItem.isVisible();

			if ((audioService != null) && (currentTrack != -1) && (isPlaylistPlaying())
					&& ((playlist == null) || (playlist.getCurrentIndex() != currentTrack))) {
				showItem = true;
			}

			if (currentlyVisible != showItem) {
				gotoTrackItem.setVisible(showItem);

				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	final void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Zeroes the seek bar and shows "0:00" as the current time.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing unless the seek bar is in the layout and the audio service is bound. When the
	 * service is prepared on the shown track, range, position and total time come from the
	 * service, and progressUpdater is posted after 1000 ms while it plays. Otherwise the position
	 * comes from the cache. The seek listener and play/pause buttons are set on every call.
	 */
	final void updateProgressDisplay() {
		// Looked up on every call instead of reusing the field, so the view is found again after
		// onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Current time
			if (audioService != null) {
				boolean isCurrentTrack = false;

				if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (audioService.getTrackIndex() == currentTrack)) {
					isCurrentTrack = true;
				}

				if (audioService.isPrepared() && isCurrentTrack) {
					// Total duration
					seekBar.setMax(audioService.getDuration());

					int progress = audioService.getPosition();

					if (progress > 0) {
						seekBar.setProgress(progress);

						setCurrentTimeText(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration > 0) {
						setTotalTimeText(TimeFormatter.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Update progress every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Ensure reset to 0
					AudioItem item = null;
					// If the service is on another track or not prepared, the stored cache
					// position is shown, or zero when none is stored.
					if (playlist != null) {
						item = playlist.getItem(currentTrack);
					}

					if ((audioCache != null) && (item != null)) {
						int progress = audioCache.getProgress(item.getUri());

						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					} else {
						// Without a cache or item, only the bar is zeroed; the time text keeps its
						// previous value.
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

				// The pause button shows only when the service is playing the shown track.
				updatePlayPauseButtons((audioService.isPlaying() && (isCurrentTrack)));
			}
		}
	}

	/**
	 * Posted by updateProgressDisplay one second ahead while the service plays the shown track.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater(this);

	/**
	 * Sets the download, cancel and delete items from the cache state of the shown track. The
	 * options menu is invalidated only if some visibility changed, so repeated receiver calls do
	 * not rebuild it needlessly. Without a cache or playlist, all three items are hidden.
	 */
	final void updateDownloadMenuItems() {
		boolean visibleChanged = false;

		if ((audioCache != null) && (playlist != null)) {
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(currentTrack);
			// Downloading applies only to remote items the cache does not already hold.
			boolean audioUrlIsDownloadable = ((item != null) && (item.isRemote()) && (!audioCache
					.isCached(uri)));

			// Update Download menu item
			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean showItem = ((audioUrlIsDownloadable) && (isDownloadable(uri)));
				if (currentlyVisible != showItem) {
					downloadItem.setVisible(showItem);

					visibleChanged = true;
				}
			}

			// Update Cancel Download menu item
			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				// Cancel is offered here only for a DOWNLOADING status; onPrepareOptionsMenu also
				// offers it for QUEUED.
				boolean showItem = ((audioUrlIsDownloadable) && (audioCache.getStatus(uri) == CacheStatus.DOWNLOADING));
				if (currentlyVisible != showItem) {
					cancelDownloadItem.setVisible(showItem);

					visibleChanged = true;
				}
			}

			// Update Delete menu item
			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				boolean showItem = audioCache.isCached(getCurrentUri());
				if (currentlyVisible != showItem) {
					deleteItem.setVisible(showItem);

					visibleChanged = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);

					visibleChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);

					visibleChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);

					visibleChanged = true;
				}
			}
		}

		if (visibleChanged) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Recomputes the goto and download items each time the menu is prepared, setting visibility
	 * outright instead of only on change.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlayingPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist());

				int playingTrackNumber = playlist.getCurrentIndex();
				// Example: a playlist current index of 5 while track 3 is shown makes the goto
				// item visible; an index of -1 or 3 hides it.
				gotoTrackItem.setVisible((isPlayingPlaylistTrack)
						&& (playingTrackNumber != -1) && (playingTrackNumber != currentTrack));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download items need downloadEnabled, the cache and a playlist; otherwise all three are
		// hidden.
		if ((downloadEnabled) && (audioCache != null)
				&& (playlist != null)) {
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(currentTrack);
			boolean audioUrlIsDownloadable = ((item != null) && (item.isRemote()) && (!audioCache
					.isCached(uri)));

			// Update Download menu item
			if (downloadItem != null) {
				boolean showItem = ((audioUrlIsDownloadable) && (isDownloadable(uri)));
				downloadItem.setVisible(showItem);
			}

			// Update Cancel Download menu item
			if (cancelDownloadItem != null) {
				boolean showItem = ((audioUrlIsDownloadable) && (isQueuedOrDownloading(uri)));
				cancelDownloadItem.setVisible(showItem);
			}

			// Update Delete menu item
			if (deleteItem != null) {
				boolean showItem = audioCache.isCached(getCurrentUri());
				deleteItem.setVisible(showItem);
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

	/**
	 * Runs the shared back handling and then finishes, so back closes this screen.
	 */
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);

		finish();
	}

	/**
	 * Sets up the layout, buttons, action bar and background, then picks the track to show from
	 * the saved state or the launching intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast13666);

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				// A color that ColorParser rejects with IllegalArgumentException leaves the
				// layout's text color.
				statusTextView.setTextColor(ColorParser.parse("#bebebe"));
			} catch (IllegalArgumentException ex) { }
		}


		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Registering for the context menu makes a long press on the play, pause and buttons views
		// open the menu built in onCreateContextMenu.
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

		if (titleIndex == -1) {
			titleIndex = ActionBarHelper.getTitleIndex(this,
					"com.jalrovan.maha.Podcast13666");
		}

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			ActionBarHelper
					.setupActionBar(
							supportActionBar,
							true,
							styleHelper
									.resolve(this, "button_grid"));
			
			if (titleIndex >= 0) {
				ActionBarHelper.setTitle(supportActionBar,
						ActionBarHelper.getAppName(this, titleIndex));
			} else {
				ActionBarHelper.setTitle(supportActionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast13666_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		// A restored currentTrack is shown in onStart, which fetches the playlist and loads
		// currentTrack.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");

			if ((playlist != null) && (currentTrack != -1)) {
				loadTrack(currentTrack);
			}
		}

		// With no restored track, the playlist is fetched and the intent's TRACK_INDEX is loaded;
		// a missing extra gives -1.
		if ((playlist == null) && (currentTrack == -1)) {
			Intent intent = getIntent();

			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast13666_PlaylistManager.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}

		ActivityLifecycleHelper.onCreate(this);

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the long-press menu from the shown track's state. Local or cached items get play,
	 * pause, stop and rewind; remote uncached items get download, cancel, stream, pause, stop and
	 * rewind, and any cached item also gets delete. The ids 11 to 19 are the cases handled in
	 * onContextItemSelected, and nothing is added without both a cache and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);

		if (contextMenu != null) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			if ((audioCache != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(currentTrack);

				if ((item == null) || (!item.isRemote()) || (audioCache.isCached(getCurrentUri()))) {
					if (audioService != null) {
						// Play is offered unless the service is playing the shown track; pause
						// only while it is; stop while it is playing or paused.
						if (!isCurrentTrackActive() || (!audioService.isPlaying())) {
							addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
						}

						if ((isCurrentTrackActive()) && (audioService.isPlaying())) {
							addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
						}

						if ((isCurrentTrackActive())
								&& (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
						}
					} else if (!isCurrentTrackActive() || (!audioService.isPlaying())) {
						addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
					}

					// Rewind appears only when the position is past zero.
					if (seekBar != null && seekBar.getProgress() > 0) {
						addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
					}
				} else {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
					}

					String uri = getCurrentUri();
					boolean isStreamable = false;
					if (audioCache != null) {
						CacheStatus cacheStatus = audioCache.getStatus(uri);
						// Streaming is offered only when the track is not already streaming,
						// downloading, downloaded, playing or paused, for example with NONE or
						// ERROR.
						isStreamable = (cacheStatus != CacheStatus.STREAMING)
								&& (cacheStatus != CacheStatus.DOWNLOADING)
								&& (cacheStatus != CacheStatus.DOWNLOADED)
								&& (cacheStatus != CacheStatus.PLAYING)
								&& (cacheStatus != CacheStatus.PAUSED);
					}
					if (isStreamable) {
						addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
					}

					if ((isCurrentTrackActive()) && (audioService.isPlaying())) {
						addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
					}

					if ((isCurrentTrackActive())
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
					}

					if (seekBar != null && seekBar.getProgress() > 0) {
						addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
					}
				}

				if (audioCache.isCached(getCurrentUri())) {
					addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel
	 * download, 14 stream, 15 play in playerMode, 16 pause, 17 stop, 18 rewind, 19 delete. While
	 * the cache service is unbound, download and delete fall back to an intent to that service,
	 * and cancel does nothing. Other ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {
		case 13: {
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		}
		case 19: {
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentUri());
			} else {
				Intent deleteRequestIntent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				deleteRequestIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());

				startService(deleteRequestIntent);
			}
			break;
		}
		// The two download cases differ only in the third download argument and the AUTOPLAY
		// extra: true for 11, false for 12.
		case 11: {
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
				Intent downloadRequestIntent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadRequestIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
				downloadRequestIntent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", true);

				startService(downloadRequestIntent);
			}
			break;
		}
		case 12: {
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent downloadRequestIntent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadRequestIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
				downloadRequestIntent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);

				startService(downloadRequestIntent);
			}
			break;
		}
		case 14: {
			playTrack(PlayMode.STREAM);
			break;
		}
		case 15: {
			playTrack(playerMode);
			break;
		}
		case 16: {
			if (isCurrentTrackActive()) {
				pauseIfCurrent();
			}
			break;
		}
		// Stop is sent whenever the service plays this playlist, even on a track other than the
		// shown one.
		case 17: {
			if ((isPlaylistPlaying())) {
				startService(new Intent("com.jalrovan.maha.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;
		}
		// Rewinds the service and zeroes the stored position of the playlist's current item. The
		// seek bar is zeroed only when that item is the shown track.
		case 18: {
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (audioCache != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.setProgress(currentItem.getUri(), 0);
						}
					}
				}

				if ((getSeekBar() != null) && (isCurrentTrackActive())) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		default:
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Inflates the options menu and keeps the goto, download, cancel and delete items, so later
	 * updates can change their visibility outside menu creation. Share is set up only while
	 * shareVisible is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (provider != null) {

					provider.setShareHistoryFileName("share_history.xml");

					String label = "";

					String podcastName = getTitle().toString();

					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							String trackName = item.getTitle();
							String trackAuthor = item.getArtist();
							String trackArtist = item.getArtist();
							String trackPubDate = item
									.getDate();

							boolean hasTrackAuthor = ((trackAuthor != null) && (trackAuthor
									.length() > 0));
							boolean hasTrackArtist = ((trackArtist != null) && (trackArtist
									.length() > 0));
							boolean hasTrackPubDate = ((trackPubDate != null) && (trackPubDate
									.length() > 0));
							// The share label is the track title, followed by artist and date in
							// parentheses when either exists, then a space and the item URI. A
							// date DateParser cannot read is left out, and with no playlist the
							// activity title is used.
							if (hasTrackAuthor || hasTrackArtist
									|| hasTrackPubDate) {
								label = trackName + " (";

								if (hasTrackAuthor) {
									label += trackAuthor;
									if (hasTrackArtist) {
										label += ", " + trackArtist;
									}

									if (hasTrackPubDate) {
										Date releaseDate = DateParser
												.parse(trackPubDate);
										if (releaseDate != null) {
											label += ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	releaseDate
																			.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasTrackArtist) {
									label += trackArtist;

									if (hasTrackPubDate) {
										Date releaseDate = DateParser
												.parse(trackPubDate);
										if (releaseDate != null) {
											label += ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	releaseDate
																			.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasTrackPubDate) {
									Date releaseDate = DateParser
											.parse(trackPubDate);
									if (releaseDate != null) {
										label += DateUtils.formatDateTime(
												this,
												releaseDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								label += ")";
							} else {
								label = trackName;
							}

							label += " " + item.getUri();
						}
					} else {
						label = podcastName;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, label));

					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The shared items are added after this screen's own items.
		ActionBarHelper.addMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		// Dialog id 0 comes from DialogFactory; other ids go to the superclass.
		case 0: {
			result = DialogFactory
					.create(this);

			break;
		}
		default: {
			result = super.onCreateDialog(id);
		}
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Drops the background image drawables and the view reference once the activity is destroyed,
	 * so the loaded image is no longer held.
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
	 * Runs when the activity receives a new launch intent. A null playlist from the manager keeps
	 * the old one, and the track is reloaded only when TRACK_INDEX is present.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast13666_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Options-menu counterpart of the context menu actions; Download from here never autoplays.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.stop: {
			if ((isPlaylistPlaying())) {
				startService(new Intent("com.jalrovan.maha.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;
		}
		case R.id.rewind: {
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				if (audioCache != null) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.setProgress(currentItem.getUri(), 0);
						}
					}
				}

				if ((getSeekBar() != null) && (isCurrentTrackActive())) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		case R.id.download: {
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent downloadRequestIntent = new Intent("com.jalrovan.maha.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadRequestIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());
				downloadRequestIntent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", false);

				startService(downloadRequestIntent);
			}
			break;
		}
		case R.id.cancel_download: {
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		}
		case R.id.delete: {
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentUri());
			} else {
				Intent deleteRequestIntent = new Intent("com.jalrovan.maha.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				deleteRequestIntent.putExtra("com.jalrovan.maha.extra.FROM_URI", getCurrentUri());

				startService(deleteRequestIntent);
			}
			break;
		}
		// Jumps to the playlist's current track; an index of -1 means there is none and shows a
		// toast.
		case R.id.goto_current_track: {
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			break;
		}
		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));

			break;
		}
		// Items that ActionBarHelper does not handle go to the superclass.
		default: {
			if (!ActionBarHelper.handleOptionsItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);

		super.onPause();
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate to restore the shown track.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * onStop unbinds the services and unregisters the receivers, so each start binds and registers
	 * them again after restoring the playlist, track and play mode.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		if (playlist == null) {
			playlist = Podcast13666_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast13666_PlaylistManager.getCurrentPlaylist();
		}

		// loadTrack runs here before the services are bound again, so its cache and player-state
		// parts are skipped; the text views are still filled.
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

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started, so the START action and player type 2
		// reach it only through the bind intent.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent startIntent = new Intent("com.jalrovan.maha.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", 2);

			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.jalrovan.maha.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and clears it, so there is at most one registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrovan.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast13666_Episode$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast13666_Episode$FileDownloaderReceiver(this);

			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
			filter.addAction("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new Podcast13666_Episode$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		updateProgressDisplay();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the cache to the same file name the LOADED broadcast check uses; while the cache
		// service is unbound, the save is requested by intent instead.
		if (audioCache != null) {
			audioCache.saveCache("Podcast13666_cache.dat");
		} else {
			Intent saveCacheRequestIntent = new Intent("com.jalrovan.maha.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			saveCacheRequestIntent.putExtra("com.jalrovan.maha.extra.FILENAME",
					"Podcast13666_cache.dat");
			startService(saveCacheRequestIntent);
		}

		// The service connection starts the progress timer again when it reloads the track after
		// the next start.
		pauseProgressTimer();

		// Unbinds when a connection is up or pending; resetting the flags and the service
		// reference lets the next onStart bind afresh.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the lazy lookups find the views again after the next start.
		statusText = null;

		seekBar = null;

		ActivityLifecycleHelper.onStop(this);
	}
}
