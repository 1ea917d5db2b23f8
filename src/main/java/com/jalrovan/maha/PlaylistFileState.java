/*
 * Goes from PENDING to RUNNING, then to DONE or FAILED unless cancelled first.
 */
package com.jalrovan.maha;

/**
 * The state of a PlaylistFile read or write. CANCELLED is set from another thread to stop it.
 */
public enum PlaylistFileState {
	PENDING,
	RUNNING,
	DONE,
	FAILED,
	CANCELLED
}
