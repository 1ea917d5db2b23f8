/*
 * Looks the drawable up by resource id on every call and sets it on the view, replacing any
 * earlier image.
 */
package com.jalrovan.maha;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows a bundled drawable as a screen's background image.
 */
final class ImageLoader {

	static void loadImage(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
