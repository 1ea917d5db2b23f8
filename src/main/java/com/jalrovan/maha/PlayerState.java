/*
 * A Playlist starts Stopped, and PlaylistAdapter shows Preparing as Playing.
 */
package com.jalrovan.maha;

/**
 * The player's state; name() travels in the STATE extra of STATE_CHANGED.
 */
public enum PlayerState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
