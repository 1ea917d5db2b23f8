/*
 * Shows the preference screen from podcast_prefs and keeps each list preference's summary set to
 * its chosen entry. onResume fills in the play-mode summary and registers the activity as a change
 * listener, and onStop unregisters it. The static getDefaultPlayMode reads the same
 * DEFAULT_PLAY_MODE setting without needing the activity.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference modePreference;

	/**
	 * Falls back to STREAM when no value is stored. A stored string that is not a PlayMode name
	 * makes valueOf throw IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode ret = PlayMode.STREAM;
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(context);
		if (null != prefs) {
			ret = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
					PlayMode.STREAM.name()));
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	private void initialize() {
		addPreferencesFromResource(R.xml.podcast_prefs);
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			ActionBarHelper.setDisplayOptions(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}
		// Kept so that onResume can show the current entry as the summary.
		modePreference = (ListPreference) getPreferenceScreen().findPreference(
				"DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onResume() {
		super.onResume();
		modePreference.setSummary(modePreference.getEntry().toString());
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		if (null != prefs) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Keys that are not on this screen give no preference and are ignored; only list
		// preferences get their summary refreshed.
		Preference pref = findPreference(key);
		if (null != pref) {
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				pref.setSummary(listPref.getEntry());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onResume registers the listener again.
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		if (null != prefs) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		ActivityLifecycleHelper.onStop(this);
	}

}
