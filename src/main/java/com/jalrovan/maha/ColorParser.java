/*
 * Wraps Color.parseColor, where a missing alpha means opaque: "#bebebe" gives 0xFFBEBEBE.
 */
package com.jalrovan.maha;

import android.graphics.Color;

/**
 * Turns a colour string such as "#bebebe" into an ARGB int.
 */
final class ColorParser {

	/**
	 * Throws IllegalArgumentException when the string is not a colour.
	 */
	static int parse(String color) {
		return Color.parseColor(color);
	}
}
