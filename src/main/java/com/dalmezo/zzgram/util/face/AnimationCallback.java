/*
 * Callback that Animations runs once a fade has finished.
 */
package com.dalmezo.zzgram.util.face;

public interface AnimationCallback {
	public void onAnimationEnds ();
}
