/*
 * Image view that shows one of three images, scaled through ResizingSystem, for its enabled,
 * disabled and pressed states. setEnabled and setPressed swap the image as the state changes. A
 * frozen view ignores presses, so freezeState can hold a chosen image.
 */
package com.dalmezo.zzgram.util.face;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalmezo.zzgram.R;

public class ImageButtonView extends ImageView {

	private int disabledSrc, enabledSrc, activeSrc;
	private boolean freezed = false; 
	
	public ImageButtonView(Context context) {
		super(context);
	}

	public ImageButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public ImageButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonView, 0, 0);
		// Index 1 is the disabled image, 0 the enabled one and 2 the pressed one, each with a
		// default drawable.
		this.disabledSrc = typeArray.getResourceId(1, R.drawable.btn_rec_disabled);
		this.enabledSrc = typeArray.getResourceId(0, R.drawable.btn_rec_normal);
		this.activeSrc = typeArray.getResourceId(2, R.drawable.btn_rec_pressed);
		typeArray.recycle();
	}

	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		if(value) ResizingSystem.setSrcResource(enabledSrc, this, getContext());
		else ResizingSystem.setSrcResource(disabledSrc, this, getContext());
	}

	@Override
	public void setPressed(boolean value) {
		super.setPressed(value);
		// A disabled view keeps its disabled image through presses, and a frozen one keeps
		// whatever freezeState set.
		if(isEnabled() && !freezed){
			if(value) ResizingSystem.setSrcResource(activeSrc, this, getContext());
			else ResizingSystem.setSrcResource(enabledSrc, this, getContext());
		}
	}

	public void setFreezed(boolean freezed) {
		this.freezed = freezed;
	}
	
	/**
	 * Shows the pressed image for true and the enabled image for false, regardless of the frozen
	 * flag; nothing changes while the view is disabled.
	 */
	public void freezeState(boolean value) {
		if (isEnabled()){
			if(value) ResizingSystem.setSrcResource(activeSrc, this, getContext());
			else ResizingSystem.setSrcResource(enabledSrc, this, getContext());
		}
	}
}
