/*
 * Static helpers that start fade and slide animations on views, with an optional callback when a
 * fade ends. Fades also set the view's real alpha and visibility, so the end state persists after
 * the animation stops.
 */
package com.dalmezo.zzgram.util.face;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class Animations {

	public static void fadeIn(final View object, int time){
		Animations.fadeIn(object, time, null);
	}
	
	public static void fadeIn(final View object, int time, final AnimationCallback callback){
		Animation fadeIn = new AlphaAnimation( 0, 1 );
		fadeIn.setAnimationListener(new AnimationEndListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if(callback != null){
					callback.onAnimationEnds();
				}
			}
		});
	    fadeIn.setDuration(time);
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	// Resets an alpha left at 0 by fadeOut; otherwise the fade would animate a view that
	    	// stays transparent.
	    	object.setAlpha(1);
	    }
	    object.setVisibility(View.VISIBLE);
	    object.startAnimation(fadeIn);
	}
	
	public static void fadeOut(final View object, int time){
		Animations.fadeOut(object, time, null);
	}
	
	public static void fadeOut(final View object, int time, final AnimationCallback callback){
		Animation fadeOut = new AlphaAnimation( 1, 0 );
	    fadeOut.setAnimationListener(new AnimationEndListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				// The callback runs before the view is hidden.
				if(callback != null){
					callback.onAnimationEnds();
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			    	object.setAlpha(0);
			    }
				// Without this, the view would snap back to full opacity when the animation ends,
				// since fill-after is not set.
				object.setVisibility(View.INVISIBLE);
			}
	    });
	    fadeOut.setDuration(time);
	    object.startAnimation(fadeOut);
	}
	
	public static Animation moveAnimation (View view, int time, int rightPosition){
		// Slides the view right by rightPosition pixels from its current spot. Fill-after keeps it
		// drawn there, while its layout position does not move.
		TranslateAnimation anim = new TranslateAnimation(0.0f, rightPosition, 0.0f, 0.0f);
        anim.setDuration(time);
        anim.setFillAfter(true);
        anim.setInterpolator(new LinearInterpolator());
        view.startAnimation(anim);
        return anim;
	}
	
	public static Animation removeAnimation (View view){
		view.clearAnimation();
		// Always returns null.
		return null;
	}
}
