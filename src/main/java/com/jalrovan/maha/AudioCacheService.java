/*
 * Keeps a map from audio URIs to cached files and drives three helper services: FileDownloader
 * fetches files, AudioCacheSaver writes the map to a named file, and AudioCacheLoader reads one
 * back. Requests arrive as onStartCommand actions or as direct calls through the binder that
 * onBind returns. Work is handed off with startService, and the results come back as broadcasts to
 * the three receivers registered in onCreate. Those receivers update the shared state fields, and
 * the service re-announces each outcome under its own AudioCache actions. The AdapterListener
 * methods delegate to cache and return a fixed fallback when cache is null, as it is after
 * onDestroy.
 */
package com.jalrovan.maha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AdapterListener{

	private AudioCacheService$AudioCacheSaverReceiver saverReceiver = null;
	boolean saving = false;
	/**
	 * Name of the file being saved. The saver receiver accepts only replies with this name, and
	 * saveCache refuses a second save of it. onCreate sets it to empty.
	 */
	String savingFile;

	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver = null;
	boolean loading = false;
	/**
	 * Name of the file being loaded. The loader receiver accepts only replies with this name, and
	 * loadCache refuses to start it twice.
	 */
	String loadingFile;

	private AudioCacheService$FileDownloaderReceiver downloaderReceiver = null;

	CacheListener listener;

	/**
	 * File the current map came from. queueCacheOperation saves back to it before switching, and
	 * onDestroy saves to it.
	 */
	String loadedFile = "";
	/**
	 * File waiting to be loaded once the pending save finishes. An empty value means nothing is
	 * waiting.
	 */
	String queuedFile = "";

	/**
	 * Declared as the interface, but saveCache casts it to AudioCacheMap to parcel it, and the
	 * loader receiver replaces it with an unparcelled AudioCacheMap.
	 */
	AdapterListener cache = new AudioCacheMap();

	private final Handler handler = new Handler();

	public AudioCacheService() {
		super();
	}

	@Override
	public final CacheItem getCacheItem(String uri) {
		return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		return cache != null ? cache.getCacheFolder() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int percentage) {
		if (cache != null)
			cache.setProgress(uri, percentage);
	}

	@Override
	public final void setProgressStatus(String uri, int percentage,
			CacheStatus status) {
		if (cache != null)
			cache.setProgressStatus(uri, percentage, status);
	}

	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (cache != null)
			cache.setStatus(uri, status);
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null)
			cache.setPath(uri, path);
	}

	final void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
		intent.putExtra("com.jalrovan.maha.extra.TO_PATH", path);
		intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	/**
	 * Returns true when the file is already on disk or a download was started. It returns false
	 * for a null cache, a null or empty URI, or unavailable storage. With redownload false, a URI
	 * the map marks cached whose file still exists is set to READY and announced with
	 * ALREADY_IN_CACHE. If that file is gone, the method falls through and downloads it again.
	 */
	public final boolean download(String uri, boolean redownload,
			boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			boolean cached = false;
			if (!redownload)
				cached = cache.isCached(uri);

			if (cached) {
				String path = cache.getPath(uri);
				if (new File(path).exists()) {
					cache.setStatus(uri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.jalrovan.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
					intent.putExtra("com.jalrovan.maha.extra.TO_PATH", path);
					intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if (StorageUtils.isAvailable()) {
				cache.setStatus(uri, CacheStatus.QUEUED);
				// The cache folder is created before a path inside it is built and handed to
				// FileDownloader.
				new File(cache.getCacheFolder()).mkdirs();
				String path = cache.createPath(uri);
				cache.setPath(uri, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
				intent.putExtra("com.jalrovan.maha.extra.TO_PATH",
						cache.getPath(uri));
				intent.putExtra("com.jalrovan.maha.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.jalrovan.maha.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.jalrovan.maha.extra.OVERWRITE", redownload);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.jalrovan.maha.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				this.startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same ERROR action as broadcastErrorMessage and broadcastFileError, but its FILE
	 * extra is empty and it carries no URI or message.
	 */
	final void broadcastUnknownError() {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string, which CacheStatus.valueOf can turn back into the
	 * constant.
	 */
	final void broadcastStatusChange(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.STATUS", status.name());
		intent.putExtra("com.jalrovan.maha.extra.FILE", uri);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
		intent.putExtra("com.jalrovan.maha.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
		intent.putExtra("com.jalrovan.maha.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final int getProgress(String uri) {
		return cache != null ? cache.getProgress(uri) : -1;
	}

	/**
	 * The URI is sent both as FROM_URI and as FILE, so a listener reading either extra can tie the
	 * error to its download.
	 */
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
		intent.putExtra("com.jalrovan.maha.extra.FILE", uri);
		sendBroadcast(intent);
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public final String getTitle(String uri) {
		return cache != null ? cache.getTitle(uri) : "";
	}

	@Override
	public final String createPath(String uri) {
		return cache != null ? cache.createPath(uri) : "";
	}

	/**
	 * Parcels the whole map into an AudioCacheSaver request. Nothing happens for an empty name, a
	 * null cache, or a name equal to savingFile, so a repeat request for a save still in progress
	 * is dropped.
	 */
	final void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.jalrovan.maha.extra.AUDIO_CACHE",
						(AudioCacheMap) cache);
				intent.putExtra("com.jalrovan.maha.extra.FILENAME", filename);
				this.saving = true;
				this.savingFile = filename;
				this.startService(intent);
			}
		}
	}

	final void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	/**
	 * Starts AudioCacheLoader unless the name is already loadingFile. The map itself is replaced
	 * later by the loader receiver. A null cache blocks the call even though the map is not used
	 * here.
	 */
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.jalrovan.maha.extra.FILENAME", filename);
				this.loading = true;
				this.loadingFile = filename;
				this.startService(intent);
				if (filename.equals(queuedFile))
					queuedFile = "";
			}
		}
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	// saves the currently loaded cache first, the requested one is loaded once that is done
	public final void queueCacheOperation(String filename) {
		if (filename != null && filename.length() > 0) {
			// With nothing loaded yet, the file is loaded at once. Example: with loadedFile
			// "a.dat" and a request for "b.dat", queuedFile becomes "b.dat" and "a.dat" is saved.
			// The saver receiver then calls loadCache("b.dat"), and the loader receiver sets
			// loadedFile to "b.dat". A request for the file already loaded only clears any queued
			// switch.
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
				queuedFile = filename;
				saveCache(loadedFile);
			} else {
				queuedFile = "";
			}
		}
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FILENAME", file);
		sendBroadcast(intent);
	}

	/**
	 * A cancel request is sent only for an entry whose status is DOWNLOADING. The result comes
	 * back as a FileDownloader CANCELLED broadcast, and the receiver then sets the status to
	 * CANCELLED.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheStatus status = cache.getStatus(uri);
			if (status == CacheStatus.DOWNLOADING) {
				// send cancellation signal
				Intent intent = new Intent(
						"com.jalrovan.maha.FileDownloader.action.CANCEL", null, this
								.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.jalrovan.maha.extra.FROM_URI", uri);
				this.startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever storage is available and the map marks the URI cached, even when the
	 * stored path is empty and nothing is done. An existing file is passed to DeleteTask with a
	 * DeleteCallback for this URI and path. If the file is already gone, the entry is marked not
	 * downloaded and READY at once.
	 */
	public final boolean deleteCachedFile(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			if (StorageUtils.isAvailable()) {
				boolean cached = cache.isCached(uri);
				if (cached) {
					String path = cache.getPath(uri);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							new DeleteTask(new DeleteCallback(this, uri, path))
									.execute(path);
						} else {
							// fix anyway
							cache.setDownloaded(uri, false);
							cache.setStatus(uri, CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder(this);
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	@Override
	public void onCreate() {
		//let's not do this if cache has been set
		if(cache == null ||  cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The listener is set whether the map is new or was kept, so cache events reach this
		// service either way.
		cache.setListener(new CacheEventListener(this));
		NetworkUtils.setContext(this);
		
		// Each receiver is registered only once. The saver and loader registrations also reset
		// their in-progress state, so a leftover savingFile or loadingFile cannot block a new
		// request.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalrovan.maha.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			registerAppReceiver(this.downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.jalrovan.maha.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jalrovan.maha.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			registerAppReceiver(this.saverReceiver, filter);
			saving = false;
			savingFile = "";

		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrovan.maha.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.jalrovan.maha.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jalrovan.maha.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			registerAppReceiver(this.loaderReceiver, filter);
			loading = false;
			loadingFile = "";

		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU the exported flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps away from these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result broadcast can reach cache after it is set
		// to null below.
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}

		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}

		// This must run before cache is set to null, because saveCache needs a cache. savingFile
		// was just cleared, so the same-file check cannot block this save. Its SAVED reply is no
		// longer received here. An empty loadedFile makes it do nothing.
		saveCache(loadedFile);
		if(cache != null) {
			cache.setListener(null);
		}
		// From here on the delegating methods return their fallbacks, and saveCache, loadCache,
		// download and deleteCachedFile do nothing.
		cache = null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getAction is called on the intent directly, so every start intent must carry an action.
        // START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.jalrovan.maha.AudioCache.action.START"))
        {
        	
        }
        else if (action.equals("com.jalrovan.maha.AudioCache.action.SAVE_CACHE"))
        {
        	String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                // A missing or empty FILENAME falls back to the default cache file name, and
                // LOAD_CACHE does the same below.
                filename = "com.jalrovan.maha_cache.dat";
            }
            saveCache(filename);
        }
        else if(action.equals("com.jalrovan.maha.AudioCache.action.LOAD_CACHE"))
        {
        	String filename = intent.getStringExtra("com.jalrovan.maha.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                filename = "com.jalrovan.maha_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.jalrovan.maha.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.jalrovan.maha.AudioCache.action.DOWNLOAD"))
        {
        	String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jalrovan.maha.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalrovan.maha.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        }
        else if (action.equals("com.jalrovan.maha.AudioCache.action.DELETE"))
        {
        	String uri = intent.getStringExtra("com.jalrovan.maha.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

	/**
	 * Puts the error text in the FILE extra, the extra that the other ERROR broadcasts fill with a
	 * URI or an empty string.
	 */
	final void broadcastFileError(String error) {
		Intent intent = new Intent();
		intent.setAction("com.jalrovan.maha.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.jalrovan.maha.extra.FILE", error);
		sendBroadcast(intent);
	}

}
