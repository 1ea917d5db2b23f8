/*
 * A TextView that always reports itself focused and ignores focus loss, so marquee text keeps
 * scrolling even when another view holds focus.
 */
package com.jalrovan.maha;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	// Force marquee to select
    
	public ScrollingTextView(Context context)
	{
        super(context);
    }
    
	public ScrollingTextView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
    }
    
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
    }

	@Override
    public boolean isFocused()
	{
        return true;
    }

	@Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
        // Only focus gains reach the base class; losses are dropped, so the view never handles
        // losing focus.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

	@Override
    public void onWindowFocusChanged(boolean focused)
	{
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
