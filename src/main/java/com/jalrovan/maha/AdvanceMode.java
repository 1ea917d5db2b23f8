/*
 * AudioService passes MANUAL from skipTrack and AUTOMATIC from onCompletion to the playlist's
 * moveToNext.
 */
package com.jalrovan.maha;

/**
 * Why a playlist moves to its next item: by the user, or by the end of a track.
 */
public enum AdvanceMode {
	MANUAL,
	AUTOMATIC
}
