/*
 * Listens to a SlidingPanel's animation while holding the panel. It does nothing at start, repeat
 * or end, so the animation causes no side effects.
 */
package com.jalrovan.maha;

import android.view.animation.Animation;

final class PanelAnimationListener implements Animation.AnimationListener {
	final SlidingPanel panel;

	PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}
}
