package com.jalrovan.maha;

/**
 * What RefreshRunnable calls: its owner updates, then refreshes.
 */
abstract class RefreshCallback {
	final RefreshCallback owner = this;

	abstract void update();

	abstract void refresh();
}
