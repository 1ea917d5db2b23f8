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

	static void load(ImageView view, Resources resources, int drawableId) {
		loadImage(view, resources, drawableId);
	}

	static void setImage(ImageView view, Resources resources, int drawableId) {
		loadImage(view, resources, drawableId);
	}

	static void show(ImageView view, Resources resources, int drawableId) {
		loadImage(view, resources, drawableId);
	}
}
