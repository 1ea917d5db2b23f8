/*
 * Turns a list screen's class name into its position in a fixed page table and uses that position
 * as the screen's theme id. The id later becomes the page's manifest label for the action bar
 * title, or the app name when there is no such page. The other helpers set the home icon and its
 * up behaviour, and treat a tap on home as finishing the screen. Nothing is kept between calls;
 * every method works only on the bar or activity it is given.
 */
package com.jalrovan.maha;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar shared by the screens. Each list screen is a page of the app; its theme id is
 * its index among the pages (-1 for none), and a page's name is its label in the manifest.
 */
final class ActionBarHelper {

	/**
	 * The pages, by the tag the screens pass: the list screen's class name.
	 */
	private static final String[] PAGES = {
		"com.jalrovan.maha.Podcast13663",
		"com.jalrovan.maha.Podcast13666",
		"com.jalrovan.maha.Podcast13667",
		"com.jalrovan.maha.Radio115194",
		"com.jalrovan.maha.Radio115196",
		"com.jalrovan.maha.Radio115197",
		"com.jalrovan.maha.Radio115198"
	};

	/**
	 * Index of the page with this tag, or -1.
	 */
	static int getTitleIndex(Context context, String tag) {
		// A linear search by exact string match, so the order of PAGES fixes every index and
		// reordering the array changes every theme id. Example: the tag
		// "com.jalrovan.maha.Radio115194" gives 3.
		for (int i = 0; i < PAGES.length; i++) {
			if (PAGES[i].equals(tag)) {
				return i;
			}
		}
		// Also reached for a null tag, because equals on a non-null entry returns false for null.
		return -1;
	}

	/**
	 * Theme id of a list screen: its page index.
	 */
	static int getThemeId(Context context) {
		// Uses the runtime class name, so only a screen whose class is listed exactly gets an
		// index; any other class gets -1 and the app name.
		return getTitleIndex(context, context.getClass().getName());
	}

	/**
	 * Name of the page with this index; the app's name when there is no such page.
	 */
	static String getAppName(Context context, int index) {
		// Guards against -1 and any other out-of-range id before PAGES is indexed.
		if (index >= 0 && index < PAGES.length) {
			PackageManager packageManager = context.getPackageManager();
			try {
				return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
						PAGES[index]), 0).loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls through to the app's name.
			}
		}
		// Reached for an id outside the table and when the listed activity is not found in this
		// package.
		return context.getString(R.string.app_name);
	}

	/**
	 * Shows iconId as the home icon. With homeAsUp (the episode screens) the icon is a button
	 * that leaves the screen, see handleOptionsItem.
	 */
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int iconId) {
		actionBar.setIcon(iconId);
		// Both flags follow homeAsUp so the up arrow and a clickable home button appear together;
		// handleOptionsItem only sees the home tap when the button is enabled.
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	static void setDisplayOptions(ActionBar actionBar, boolean showHome, boolean homeAsUp) {
		// Unlike setupActionBar, the home icon's visibility and the up arrow are set independently
		// here, and whether the home button is clickable is left as it was.
		actionBar.setDisplayShowHomeEnabled(showHome);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	/**
	 * Puts the page's name in the action bar.
	 */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		// An id of -1 or any other id outside the table gives the app name as the title.
		actionBar.setTitle(getAppName(activity, themeId));
	}

	/**
	 * The same again when a screen comes back to the front.
	 */
	static void updateActionBar(ActionBar actionBar, int themeId) {
		if (actionBar != null) {
			// The themed context provides the package manager and the strings for the label
			// lookup, so no activity is needed; a null bar is skipped.
			actionBar.setTitle(getAppName(actionBar.getThemedContext(), themeId));
		}
	}

	/**
	 * The items every screen shares. Each screen's own menu already holds every item it handles
	 * (the podcast screens, which pass true, their preferences item among them), so none is
	 * added.
	 */
	static void addMenuItems(MenuInflater inflater, Menu menu, boolean podcast) {
	}

	/**
	 * The home button, shown as up on the episode screens, leaves the screen for the list it was
	 * opened from. Returns whether the item was handled.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing returns to whichever screen lies below in the back stack; returning true
			// keeps the item from being handled further.
			activity.finish();
			return true;
		}
		return false;
	}
}
