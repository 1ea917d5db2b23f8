/*
 * How Playlist.moveToNext picks the next track: the following one, or one at random.
 */
package com.jalrovan.maha;

public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
