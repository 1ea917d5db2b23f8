/*
 * Grouped by phase: loading the saved file, expanding entries, then saving; UNKNOWN comes before
 * any of these.
 */
package com.jalrovan.maha;

/**
 * Where a PlaylistManager stands. Its name() is kept in the manager's SharedPreferences and sent
 * in the STATUS extra.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
