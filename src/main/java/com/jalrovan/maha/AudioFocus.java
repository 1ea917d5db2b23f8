/*
 * Kept in AudioService.focusState: Focused after a granted request or a regained focus, NoFocus
 * after a loss and after stopping.
 */
package com.jalrovan.maha;

/**
 * Whether AudioService holds the audio focus.
 */
public enum AudioFocus {
	NoFocus,
	Focused
}
