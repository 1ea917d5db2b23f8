/*
 * Judges a screen large when its pixel height exceeds 500, reading metrics from an Activity's
 * default display or otherwise from the Context's resources.
 */
package com.jalrovan.maha;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayHelper 
{	
	public static boolean isLargeScreen( final Context context)
	{
		// Stays true when context is null, so a missing context counts as large.
		boolean isLarge=true;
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
			// The comparison is strict: a height of 500 gives false, 501 gives true.
			isLarge= 500 < metrics.heightPixels;
		}
		return isLarge;
	}
}
