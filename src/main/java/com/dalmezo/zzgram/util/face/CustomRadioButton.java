/*
 * Radio button whose left drawable switches between an "on" and an "off" image, scaled through
 * ResizingSystem, whenever its checked state changes. It registers itself as the superclass's
 * listener and keeps any outside listener separately, so setOnCheckedChangeListener cannot replace
 * the image swap.
 */
package com.dalmezo.zzgram.util.face;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.dalmezo.zzgram.R;

public class CustomRadioButton extends RadioButton implements CompoundButton.OnCheckedChangeListener {

	private int disabledSrc, enabledSrc;
	private OnCheckedChangeListener listener;
	
	public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public CustomRadioButton(Context context) {
		super(context);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		// Reads index 0 as the checked image and index 1 as the unchecked one, falling back to the
		// settings radio drawables.
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonView, 0, 0);
		this.disabledSrc = typeArray.getResourceId(1, R.drawable.settings_radio_off);
		this.enabledSrc = typeArray.getResourceId(0, R.drawable.settings_radio_on);
		typeArray.recycle();
		
		// Calls the superclass directly because the override below only stores outside listeners.
		super.setOnCheckedChangeListener((OnCheckedChangeListener) this);
		// Sets the first image to match the initial checked state.
		setEnabledImage(isChecked());
	}

	@Override
	public void setOnCheckedChangeListener (OnCheckedChangeListener listener) {
		// Stores the listener to be called from onCheckedChanged, leaving this object as the real
		// listener.
		this.listener = listener;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(listener != null){
			// The outside listener is told before the image changes.
			listener.onCheckedChanged(buttonView, isChecked);
		}
		setEnabledImage(isChecked);
	}
	
	private void setEnabledImage(boolean value) {

			Drawable image = (value) ? ResizingSystem.getScaledDrawableResource(enabledSrc, getContext()) : ResizingSystem.getScaledDrawableResource(disabledSrc, getContext()) ;
			CustomRadioButton.this.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
	}
}
