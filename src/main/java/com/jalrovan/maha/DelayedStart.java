/*
 * Holds the activity and intent until run, which calls startActivity on that activity with that
 * intent; the timing belongs to whoever posts it.
 */
package com.jalrovan.maha;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the given activity when run, as ActivityLifecycleHelper.startDelayed decides.
 */
final class DelayedStart implements Runnable {
	final Activity activity;
	final Intent intent;
	
	DelayedStart(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}
	
	@Override
	public final void run() {
		activity.startActivity(intent);
	}
}
