/*
 * Bound and started playback service driven by a Playlist. Intents pass through onStartCommand to
 * playFromIntent, pausePlayback, stopPlayback, skipTrack or rewindTrack. playTrack moves the
 * playlist's index and announces it, and play builds a fresh AudioPlayer and prepares it
 * asynchronously. onPrepared then seeks, starts and posts the foreground notification. Every
 * transition goes through setState, which drives the player, the position timer and the audio
 * focus and broadcasts STATE_CHANGED. onCompletion advances automatically and stops past the end,
 * and errors stop with an ERROR broadcast.
 */
package com.jalrovan.maha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist: a bundled asset from the playlist's folder, a file the cache
 * has downloaded, a remote file or a live stream. Screens bind it to hand over the playlist and
 * read its state, and start it with the actions its getters name; it reports through the
 * com.jalrovan.maha.broadcast.* broadcasts. While a track plays it holds the audio focus and shows
 * a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * A fixed id, so each refreshNotification replaces the same foreground notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set by a bound screen; playFromIntent, skipTrack, rewindTrack and onCompletion's advance do
	 * nothing while it is null.
	 */
	Playlist playlist;

	/**
	 * Changed only through setState, which also copies it to the playlist.
	 */
	PlayerState state = PlayerState.Stopped;

	/**
	 * The player of the current track; null while stopped.
	 */
	AudioPlayer player;

	AudioFocusHelper audioFocus;

	AudioFocus focusState = AudioFocus.NoFocus;

	/**
	 * Sent as PLAYER_TYPE with every state change; the screens act only on their own type.
	 */
	int playerType = getTypeId();

	/**
	 * With this set, playback that another app's audio paused goes on when the focus comes back.
	 */
	boolean autoResume;
	/**
	 * Set on a focus loss only when autoResume is on and a track was playing, and cleared at the
	 * next gain whether or not playback resumed.
	 */
	boolean resumeOnFocusGain;

	/**
	 * The track being played, and where its sound comes from.
	 */
	AudioItem currentItem;
	/**
	 * Both are recomputed by setDataSource for every track; the getters report them only while
	 * active.
	 */
	boolean streaming;
	boolean fromCache;

	/**
	 * Where the track starts once it is prepared, in milliseconds.
	 */
	int pendingSeek;

	/**
	 * Set by showNotification and read only when refreshNotification builds the notification.
	 */
	String notificationText;

	/**
	 * The screen the notification opens.
	 */
	String screenClassName;

	/**
	 * Broadcasts the position once a second while playing.
	 */
	final ProgressTimer positionTimer = new ProgressTimer(new Runnable() {
		public void run() {
			// getPosition gives -1 when not prepared; setState stops this timer in every state
			// other than Playing.
			broadcastPosition(getPosition());
		}
	});

	/**
	 * The cache's file for the uri once it has been downloaded, else null. A download becomes
	 * this file only when it is complete.
	 */
	static String getCachedPath(String uri) {
		// A fresh map is used only for createPath, so the path depends on the uri alone and
		// matches the name the cache downloads into. A file that exists counts as downloaded.
		File file = new File(new AudioCacheMap().createPath(uri));
		return file.exists() ? file.getPath() : null;
	}

	// ========================================================================================
	// Actions
	// ========================================================================================

	public String getPlayAction() {
		// These strings must match the ones onStartCommand compares against; changing one means
		// changing both.
		return "com.jalrovan.maha.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.jalrovan.maha.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.jalrovan.maha.audio.action.STOP";
	}

	/**
	 * The next-track action, which SoundboardService calls SKIP.
	 */
	public String getSkipAction() {
		return "com.jalrovan.maha.audio.action.NEXT";
	}

	/**
	 * The previous-track action, which SoundboardService calls REWIND.
	 */
	public String getRewindAction() {
		return "com.jalrovan.maha.audio.action.PREVIOUS";
	}

	/**
	 * The player type of the podcast screens; the radio screens set the other one.
	 */
	int getTypeId() {
		// Default for playerType, sent unchanged in every STATE_CHANGED until an extra or
		// setPlayerType replaces it.
		return 2;
	}

	int getOtherTypeId() {
		return 3;
	}

	// ========================================================================================
	// Playlist and settings
	// ========================================================================================

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public String getPlaylistId() {
		return playlist != null ? playlist.getId() : null;
	}

	public PlaylistMode getPlaylistMode() {
		// With no playlist, SEQUENTIAL is reported.
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * The repeat mode is the playlist's, which decides what follows the end of a track.
	 */
	public void setRepeatMode(RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, not kept for a later one.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public void setPlayerType(int type) {
		playerType = type;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * The class name of the screen that plays, which the notification opens.
	 */
	public void setKey(String screenClassName) {
		this.screenClassName = screenClassName;
	}

	// ========================================================================================
	// State
	// ========================================================================================

	/**
	 * The track played last, or an empty item before any.
	 */
	public AudioItem getCurrentItem() {
		// Never null, so callers read title and uri without checks; the empty item's uri is null.
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public String getCurrentUri() {
		return currentItem != null ? currentItem.getUri() : null;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/**
	 * The index of the track in the playlist; -1 for none.
	 */
	public int getTrackIndex() {
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	/**
	 * The title of the track, or the no_track text.
	 */
	public String getNowPlayingText() {
		// currentItem is replaced only by play and never cleared by stopping, so the last title
		// stays after a stop.
		return currentItem != null ? currentItem.getTitle() : getString(R.string.no_track);
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/**
	 * Preparing, playing or paused.
	 */
	public boolean isActive() {
		// Preparing counts, so isStreaming and isPlayingFromCache already answer for a track that
		// is still being prepared.
		return state != PlayerState.Stopped;
	}

	/**
	 * Playing or paused: the position and duration are known.
	 */
	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/**
	 * The current track comes over the network.
	 */
	public boolean isStreaming() {
		return isActive() && streaming;
	}

	/**
	 * The current track comes from the file the cache downloaded.
	 */
	public boolean isPlayingFromCache() {
		return isActive() && fromCache;
	}

	/**
	 * In milliseconds; -1 while unknown.
	 */
	public int getPosition() {
		// player is null while stopped and not yet usable while preparing, so both give -1.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 while unknown.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	// ========================================================================================
	// Playback
	// ========================================================================================

	/**
	 * Plays TRACK_INDEX of the playlist (its current index without one) from SEEK_TO. The track
	 * that is already playing or paused goes on from where it is, or from SEEK_TO when given.
	 */
	void playFromIntent(Intent intent) {
		// When present, the extra replaces the stored type for this and every later broadcast.
		playerType = intent.getIntExtra("com.jalrovan.maha.extra.PLAYER_TYPE", playerType);
		if (playlist != null) {
			// Defaults to the current index, so a plain PLAY goes back to whatever track the
			// playlist points at.
			int index = intent.getIntExtra("com.jalrovan.maha.extra.TRACK_INDEX", playlist.getCurrentIndex());
			int seekTo = intent.getIntExtra("com.jalrovan.maha.extra.SEEK_TO", 0);
			// Goes on with the current player only when it is prepared, the index is the current
			// one and it really holds that item. Example: paused at index 2, an intent with
			// TRACK_INDEX 2 and no SEEK_TO just plays on, while TRACK_INDEX 3 goes to playTrack(3,
			// 0).
			if (isPrepared() && index == playlist.getCurrentIndex()
					&& AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
				// hasExtra rather than seekTo > 0, so an explicit SEEK_TO of 0 goes back to the
				// start.
				if (intent.hasExtra("com.jalrovan.maha.extra.SEEK_TO")) {
					seekTo(seekTo);
				}
				// A track that is already playing is left as it is.
				if (state == PlayerState.Paused) {
					setState(PlayerState.Playing);
				}
			} else {
				// While Preparing, isPrepared is false, so a repeated PLAY here prepares the track
				// again from scratch.
				playTrack(index, seekTo);
			}
		}
	}

	/**
	 * Makes the item at index the playlist's current one and plays it. An index outside the
	 * playlist does nothing.
	 */
	final void playTrack(int index, int seekTo) {
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			// The index is set and TRACK_CHANGED sent before play, so listeners learn the new
			// index before the NOW_PLAYING_TEXT and state broadcasts.
			playlist.setCurrentIndex(index);
			Intent intent = newBroadcast("com.jalrovan.maha.broadcast.TRACK_CHANGED");
			intent.putExtra("com.jalrovan.maha.extra.TRACK_INDEX", index);
			sendBroadcast(intent);
			play(item, seekTo);
		}
	}

	/**
	 * Prepares a new player for the item; onPrepared starts it. A source that cannot be opened
	 * stops playback with an ERROR broadcast.
	 */
	final void play(AudioItem item, int seekTo) {
		// The old player is released first, and onPlaybackReleased runs for it before the new
		// track is announced.
		releasePlayer();
		currentItem = item;
		pendingSeek = seekTo;
		Intent intent = newBroadcast("com.jalrovan.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.jalrovan.maha.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
		// A positive seek picks the position-taking hook; zero or less picks the plain one.
		if (seekTo > 0) {
			onFileSelectedAt(item.getUri(), seekTo);
		} else {
			onFileSelected(item.getUri());
		}

		player = new AudioPlayer();
		// Live streams cannot seek, which turns seekTo and the pending seek into no-ops.
		player.seekable = !item.getTrackType().isLiveStream();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU running while the track plays with the screen off.
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(item);
			// The state becomes Preparing only after the source is set, and before prepareAsync,
			// so onPrepared always finds Preparing.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// Both kinds of failure end the same way: stopWithError releases the half-built player
			// and broadcasts ERROR naming the item.
			stopWithError();
		} catch (RuntimeException e) {
			stopWithError();
		}
	}

	private void setDataSource(AudioItem item) throws IOException {
		String path = null;
		if (item.isAsset()) {
			// Assets live in a folder named by the playlist id; example: id "p" and uri "ep1.mp3"
			// open "p/ep1.mp3".
			AssetFileDescriptor descriptor = getAssets().openFd(playlist.getId() + "/" + item.getUri());
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
		} else {
			if (item.isDownloadable()) {
				path = getCachedPath(item.getUri());
			}
			// For a downloadable item a finished cache file takes precedence over the network;
			// otherwise the uri itself is the source, a file path or a URL.
			player.setDataSource(path != null ? path : item.getUri());
		}
		// Example: a remote item with its cache file gives fromCache true and streaming false;
		// without the file, fromCache false and streaming true; an asset or local file is neither.
		fromCache = path != null;
		streaming = !fromCache && item.isRemote();
	}

	/**
	 * Streams the URL extra.
	 */
	void playUrl(Intent intent) {
		String url = intent.getStringExtra("com.jalrovan.maha.extra.URL");
		if (url != null) {
			// The url doubles as the title; play is called directly, so the playlist's index is
			// left alone and no TRACK_CHANGED is sent.
			play(new AudioItem(TrackType.REMOTE, url, url, null, null, null, null, 0), 0);
		}
	}

	/**
	 * Moves the state on and the player with it: Playing starts it (with the audio focus),
	 * Paused pauses it. Every change is broadcast.
	 */
	void setState(PlayerState newState) {
		// Playing and Paused both call into player, so they need one; Preparing and Stopped do not
		// touch it.
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		if (newState == PlayerState.Playing) {
			// Focus is asked for on every start, and the player starts even when it is refused;
			// focusState then just stays as it was.
			requestAudioFocus();
			player.start();
			positionTimer.start();
		} else {
			positionTimer.stop();
			if (newState == PlayerState.Paused) {
				player.pause();
			}
		}
		Intent intent = newBroadcast("com.jalrovan.maha.broadcast.STATE_CHANGED");
		intent.putExtra("com.jalrovan.maha.extra.STATE", newState.name());
		intent.putExtra("com.jalrovan.maha.extra.PLAYER_TYPE", playerType);
		// Null before any track has been played.
		intent.putExtra("com.jalrovan.maha.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/**
	 * Pauses while playing; with toggle set, a paused track plays on.
	 */
	void pausePlayback(boolean toggle) {
		if (state == PlayerState.Playing) {
			setState(PlayerState.Paused);
			// The hook runs only on a real pause, not when toggling back to playing.
			onPlaybackPaused();
		} else if (toggle && state == PlayerState.Paused) {
			setState(PlayerState.Playing);
		}
	}

	void pauseIfPlaying() {
		pausePlayback(false);
	}

	void playIfPaused(Intent intent) {
		if (state == PlayerState.Paused) {
			// Only a paused track reacts; stopped, preparing or playing ones ignore the request.
			playFromIntent(intent);
		}
	}

	void stopPlayback() {
		// Releasing first means setState(Stopped) runs with no player, which it never touches in
		// that state.
		releasePlayer();
		setState(PlayerState.Stopped);
		// Also removes the notification that refreshNotification posted.
		stopForeground(true);
		audioFocus.abandonFocus();
		focusState = AudioFocus.NoFocus;
		onPlaybackStopped();
	}

	private void stopWithError() {
		// Read before stopping; play sets currentItem before any path that can fail here.
		String title = currentItem.getTitle();
		stopPlayback();
		Intent intent = newBroadcast("com.jalrovan.maha.broadcast.ERROR");
		// The track's title fills the placeholder of error_unable_to_play.
		intent.putExtra("com.jalrovan.maha.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Null marks that nothing is held, so a second call skips both the release and the
			// hook.
			player = null;
			onPlaybackReleased();
		}
	}

	/**
	 * Plays the next track by the playlist's repeat and playlist modes.
	 */
	void skipTrack() {
		if (playlist != null) {
			int index = playlist.getCurrentIndex();
			// Playback restarts only when moveToNext changed the index; if it stays the same, the
			// current track goes on untouched.
			playlist.moveToNext(AdvanceMode.MANUAL);
			if (playlist.getCurrentIndex() != index) {
				playTrack(playlist.getCurrentIndex(), 0);
			}
		}
	}

	/**
	 * Plays the previous track by the playlist's repeat mode.
	 */
	void rewindTrack() {
		if (playlist != null) {
			int index = playlist.getCurrentIndex();
			// As in skipTrack, an unchanged index leaves the current track playing.
			playlist.moveToPrevious();
			if (playlist.getCurrentIndex() != index) {
				playTrack(playlist.getCurrentIndex(), 0);
			}
		}
	}

	public void seekTo(int millisecs) {
		// Ignored while preparing or stopped and for live streams; a seek that happens is
		// broadcast at once instead of waiting for the timer.
		if (isPrepared() && player.supports(PlayerFeature.SEEK_TO)) {
			player.seekTo(millisecs);
			broadcastPosition(millisecs);
		}
	}

	final void broadcastPosition(int millisecs) {
		Intent intent = newBroadcast("com.jalrovan.maha.broadcast.POSITION_CHANGED");
		// The uri, or null with no track, tells receivers which track the position belongs to.
		intent.putExtra("com.jalrovan.maha.extra.FILE", getCurrentUri());
		intent.putExtra("com.jalrovan.maha.extra.SEEK_POSITION", millisecs);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Every broadcast this service sends is built here, so all carry the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	// ========================================================================================
	// Audio focus and notification
	// ========================================================================================

	void requestAudioFocus() {
		if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
			// A refused request leaves focusState unchanged.
			focusState = AudioFocus.Focused;
		}
	}

	/**
	 * Another app took the audio focus (playback pauses) or gave it back.
	 */
	void onFocusChange(boolean gained) {
		if (gained) {
			focusState = AudioFocus.Focused;
			// Resumes only when the earlier loss paused it with autoResume on and the track is
			// still paused; the flag is cleared either way so no later gain resumes it.
			if (resumeOnFocusGain && state == PlayerState.Paused) {
				setState(PlayerState.Playing);
			}
			resumeOnFocusGain = false;
		} else {
			focusState = AudioFocus.NoFocus;
			// Worked out before pausing, because pauseIfPlaying turns Playing into Paused.
			// Example: autoResume on and playing gives true, then pauses; already paused gives
			// false.
			resumeOnFocusGain = autoResume && state == PlayerState.Playing;
			pauseIfPlaying();
		}
	}

	/**
	 * Sets the text of the notification; refreshNotification shows it.
	 */
	void showNotification(String text) {
		notificationText = text;
	}

	void refreshNotification() {
		Notification.Builder builder;
		// Android O and later require a channel, created here with low importance on each refresh
		// before building.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("playback",
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "playback");
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true);
		if (screenClassName != null) {
			// Tapping opens a screen only once setKey has named one; FLAG_UPDATE_CURRENT makes the
			// single request code 0 carry the latest class name.
			builder.setContentIntent(PendingIntent.getActivity(this, 0,
					new Intent().setClassName(this, screenClassName), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Also puts the service in the foreground; onPrepared calls this for every track that
		// starts.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	// ========================================================================================
	// Hooks for subclasses; this service does nothing in them.
	// ========================================================================================

	protected void onFileSelected(String fileName) {
	}

	protected void onFileSelectedAt(String fileName, long positionMillisecs) {
	}

	protected void onPlaybackPrepared() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackReleased() {
	}

	// ========================================================================================
	// Service and player event handlers
	// ========================================================================================

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder per bind, wrapping this service; AudioConnection takes the service back out
		// with getService.
		return new LocalBinder(this);
	}

	@Override
	public void onCreate() {
		// Must exist before any playback, since setState and stopPlayback use audioFocus.
		audioFocus = new AudioFocusHelper(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.jalrovan.maha.audio.action.PLAY".equals(action)) {
				playFromIntent(intent);
			} else if ("com.jalrovan.maha.audio.action.PAUSE".equals(action)) {
				pausePlayback(true);
			} else if ("com.jalrovan.maha.audio.action.STOP".equals(action)) {
				stopPlayback();
			} else if ("com.jalrovan.maha.audio.action.NEXT".equals(action)) {
				skipTrack();
			} else if ("com.jalrovan.maha.audio.action.PREVIOUS".equals(action)) {
				rewindTrack();
			}
		}
		// The service is not restarted with a null intent after being killed; playback needs a new
		// start intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The seek comes before the start, so the track begins at the requested point.
		if (pendingSeek > 0 && player.supports(PlayerFeature.SEEK_TO)) {
			player.seekTo(pendingSeek);
		}
		setState(PlayerState.Playing);
		// The text pairs the track title with the playing string.
		showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
		onPlaybackPrepared();
	}

	/**
	 * The next track follows by the playlist's modes; past the end, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null) {
			playlist.moveToNext(AdvanceMode.AUTOMATIC);
			// An invalid index after advancing means the playlist has run out, which falls through
			// to stopping.
			if (playlist.isValidIndex(playlist.getCurrentIndex())) {
				playTrack(playlist.getCurrentIndex(), 0);
				return;
			}
		}
		stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		stopWithError();
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onDestroy() {
		// The timer stops first, so it does not broadcast while the player is being released.
		positionTimer.stop();
		releasePlayer();
		audioFocus.abandonFocus();
		stopForeground(true);
	}
}
