/*
 * Answers whether there is a connected network, a connected Wi-Fi network, or usable storage.
 * Connectivity is read through a Context that setContext stores once, and until then every network
 * check gives false. The storage checks go to StorageUtils and need no Context.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and storage checks. Callers give no Context, so AudioCacheService hands over the
 * application's when it is created; CacheSyncTask asks only while that service is bound.
 */
public final class NetworkUtils {
	/**
	 * Null until setContext runs; getActiveNetwork then returns null and both network checks
	 * report false.
	 */
	private static Context context;

	private NetworkUtils() {
	}

	static void setContext(Context context) {
		// Keeps the application context, which lives as long as the process, so holding it in a
		// static field does not pin the calling component.
		NetworkUtils.context = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork() {
		if (context == null)
			return null;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiAvailable() {
		NetworkInfo info = getActiveNetwork();
		// Only the active network counts: a connected Wi-Fi network that is not the active one
		// gives false.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isExternalStorageAvailable() {
		return StorageUtils.isAvailable();
	}

	public static boolean isStorageAvailable() {
		return StorageUtils.isAvailable();
	}
}
