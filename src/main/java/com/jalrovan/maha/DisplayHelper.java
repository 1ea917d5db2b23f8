package com.jalrovan.maha;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public final class DisplayHelper 
{	
	public static boolean isLargeScreen( final Context context)
	{
		// A null context leaves this true, so it counts as a large screen.
		boolean isLarg=true;
		DisplayMetrics metrics= new DisplayMetrics();
		if (context!=null)
		{
			if( context instanceof Activity )
			{
				WindowManager windowManager =( (Activity)context ).getWindowManager();
				Display display =windowManager.getDefaultDisplay();
				display.getMetrics(metrics);
			}
			else
			{
				Resources resources= context.getResources();
				if( resources!=null )
				{
					metrics= resources.getDisplayMetrics();
				}
			}
		}
		
		if (metrics!=null && context!=null)
		{
			// Uses raw pixel height, not dp; exactly 500 pixels is not large.
			isLarg= 500 < metrics.heightPixels;
		}
		return isLarg;
	}

	// Podcast13663 reaches ActionBarHelper's jobs through these names.
	public static int getColorScheme( final Context context)
	{
		return ActionBarHelper.getThemeId(context);
	}

	public static void setupActionBar( final ActionBar actionBar, final boolean homeAsUp, final int iconId)
	{
		ActionBarHelper.setupActionBar(actionBar, homeAsUp, iconId);
	}

	public static void applyColorScheme( final Activity activity, final ActionBar actionBar, final int colorScheme)
	{
		ActionBarHelper.applyTheme(activity, actionBar, colorScheme);
	}

	public static String getAppName( final Context context, final int colorScheme)
	{
		return ActionBarHelper.getAppName(context, colorScheme);
	}

	public static void setupOptionsMenu( final MenuInflater inflater, final Menu menu, final boolean podcast)
	{
		ActionBarHelper.addMenuItems(inflater, menu, podcast);
	}

	public static boolean handleOptionsItem( final Activity activity, final MenuItem item)
	{
		return ActionBarHelper.handleOptionsItem(activity, item);
	}

	public static void updateActionBar( final ActionBar actionBar, final int colorScheme)
	{
		ActionBarHelper.updateActionBar(actionBar, colorScheme);
	}
}
