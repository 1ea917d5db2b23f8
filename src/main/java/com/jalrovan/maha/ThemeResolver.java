/*
 * The drawable is resolved by name through Resources.getIdentifier in the app's own package, so
 * each call is a runtime lookup.
 */
package com.jalrovan.maha;

import android.content.Context;

/**
 * Looks up a drawable of this app by its resource name, e.g. "button_grid" for the home icon.
 */
final class ThemeResolver {

	/**
	 * Returns the id of the drawable with that name, or 0 if the app has none.
	 */
	int resolve(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
