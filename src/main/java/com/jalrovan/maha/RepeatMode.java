/*
 * Three repeat settings, in a fixed order with OFF first, so OFF has ordinal 0.
 */
package com.jalrovan.maha;

public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
