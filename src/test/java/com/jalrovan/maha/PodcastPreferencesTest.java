/*
 * Opens the PodcastPreferences screen, then checks the default play mode's summary and the value
 * that getDefaultPlayMode returns. It then sets a new value on the list preference and checks both
 * again. At the end it tears the activity down through pause, stop and destroy.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The preferences screen as a podcast screen's menu opens it: it shows the default play mode,
 * stores the one chosen, and getDefaultPlayMode reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void showsAndStoresDefaultPlayMode() {
		ActivityController<PodcastPreferences> controller =
				Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences screen = controller.get();
		ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
		// Nothing has been stored yet, so the stream label in the summary shows that stream is the
		// default mode.
		assertEquals(screen.getString(R.string.play_mode_stream), mode.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// What the preference's list dialog does with the entry picked.
		mode.setValue("DOWNLOAD");
		assertEquals(screen.getString(R.string.play_mode_download), mode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		controller.pause().stop().destroy();
	}
}
