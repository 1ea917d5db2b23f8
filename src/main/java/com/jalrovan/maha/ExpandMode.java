/*
 * An enum with no data; callers compare the constants directly.
 */
package com.jalrovan.maha;

/**
 * Whether a playlist is expanded when the user asks (refresh) or by itself.
 */
public enum ExpandMode {
	MANUAL,
	AUTOMATIC
}
