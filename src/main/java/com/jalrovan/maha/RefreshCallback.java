/*
 * Subclasses supply both steps. The order of the calls belongs to the caller.
 */
package com.jalrovan.maha;

/**
 * What RefreshRunnable calls: it updates, then refreshes.
 */
abstract class RefreshCallback {
	abstract void update();

	abstract void refresh();
}
