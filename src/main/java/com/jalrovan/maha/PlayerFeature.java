/*
 * Only SEEK_TO exists, so seeking is the one optional ability.
 */
package com.jalrovan.maha;

/**
 * What a player can be asked to do beyond play, pause and stop.
 */
public enum PlayerFeature {
	SEEK_TO
}
