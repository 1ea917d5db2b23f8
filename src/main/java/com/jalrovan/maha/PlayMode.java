/*
 * Renaming a constant breaks its match with the stored DEFAULT_PLAY_MODE entry values.
 */
package com.jalrovan.maha;

/**
 * How an uncached remote item is played: streamed, or downloaded to the cache first. The names
 * are the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
