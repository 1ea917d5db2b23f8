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

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        // The duration comes from the animationDuration attribute and defaults to 300 ms. The array
        // is recycled right after reading.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = attributes.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		attributes.recycle();
        
		// The fade animation is loaded once here and kept for the panel's lifetime.
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
}
