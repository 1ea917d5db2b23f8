package com.jalrovan.maha;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	// open/close options
	private int animationDuration = 300; // animation duration
	
	private boolean open = false;
	
	// animation
	private Animation animation = null;

	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

	public SlidingPanel(Context c, AttributeSet attrs) {
		super(c, attrs);
		
        // The duration comes from styleable index 0 and defaults to 300 ms. The array is recycled
        // right after reading.
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = a.getInt(0, 300);
		a.recycle();
        
		// The fade animation is loaded once here and kept for the panel's lifetime.
		animation = AnimationUtils.loadAnimation(c, R.anim.fade);
	
		StringBuilder messageBuffer = new StringBuilder();
		messageBuffer.append("SlidingPanel construct ");
		messageBuffer.append("isOpen: ");
		messageBuffer.append(open);
				
		String message = messageBuffer.toString();
	}
}
