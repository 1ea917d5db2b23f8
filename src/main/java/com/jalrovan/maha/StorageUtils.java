/*
 * Only MEDIA_MOUNTED counts. A read-only mount or any unmounted state returns false.
 */
package com.jalrovan.maha;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class StorageUtils {

	private StorageUtils() {
	}

	/**
	 * Whether external storage is mounted and writable.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
