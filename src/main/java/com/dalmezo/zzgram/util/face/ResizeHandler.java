/*
 * Scales pixel sizes from a base design to the screen with one factor, computed on first use from
 * the size of a reference view. initFromObject must be called first, or every scaling call throws.
 * initBaseDesign changes the design size and must also run before the first scaling call, because
 * the factor is fixed after that. scaleView and its overloads apply the factor to layout sizes and
 * margins, skipping any argument set to NO_CHANGE.
 */
package com.dalmezo.zzgram.util.face;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ResizeHandler {

	/**
	 * Design height divided by design width; 960 / 640 = 1.5 by default.
	 */
	private static double baseDimention = 1.5;
	private static int baseScreenWidth = 640;
	private static int baseScreenHeight = 960;
	private static double scale = 1.0;
	private static boolean initialized = false;

	/**
	 * Sentinel meaning "leave this value alone" in scaleView.
	 */
	public static final int NO_CHANGE = -9999999;

	private static View basisView;

	public static void initBaseDesign(int width, int height) {
		baseScreenHeight = height;
		baseScreenWidth = width;
		baseDimention = ((float) height / width);
	}

	private static void initScaleMode() throws Exception {

		// The factor is computed only once; later changes to the basis view or the design size
		// have no effect.
		if (!initialized) {
			if (basisView != null) {

				// The view must already be laid out, since its current size is read here.
				int heigth = basisView.getHeight();
				int width = basisView.getWidth();
				double dimention = (float) heigth / width;
				// A screen at least as tall for its width as the design scales by width, otherwise
				// by height, so the design fits both ways. Example: 1080x1920 has ratio 1.78 ≥
				// 1.5, giving a scale of 1080 / 640 = 1.6875.
				if (dimention >= baseDimention) {
					scale = (float) width / (float) baseScreenWidth;
				} else {
					scale = (float) heigth / (float) baseScreenHeight;
				}
				initialized = true;
			} else {
				throw new Exception("Not initialised with view");
			}
		}
	}
	
	public static void initFromObject(View basisObject) {
		basisView = basisObject;
	}	

	public static int scaleLength(int length) throws Exception {
		initScaleMode();
		// With scale 1.6875, a length of 100 becomes 168.75, which rounds to 169.
		return (int) Math.round((float) length * scale);
	}

	public static void scaleText(TextView item, int size) throws Exception {
		initScaleMode();
		// Sets the size in raw pixels, so the system's own text scaling isn't applied on top.
		item.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((float) size * scale));
	}

	/*
	 * Scaling View. NO_CHANGE as a flag for pass any argument, hence ** default
	 * value ** = NO_CHANGE.
	 */

	public static void scaleView(View item, int width, int height, int marginLeft, int marginTop, int marginRight,
			int marginBottom, int padding) throws Exception {

		_scaleView(item, width, height, marginLeft, marginTop, marginRight, marginBottom, padding);
	}

	public static void scaleView(View item, int width, int height) throws Exception {

		_scaleView(item, width, height, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);
	}
	
	public static void scaleView(View item, int marginLeft, int marginTop, int marginRight,
			int marginBottom) throws Exception {

		_scaleView(item, NO_CHANGE, NO_CHANGE, marginLeft, marginTop, marginRight, marginBottom, NO_CHANGE);
	}
	
	private static void _scaleView(View item, int width, int height, int marginLeft, int marginTop, int marginRight,
			int marginBottom, int padding) throws Exception {

		// The view must already have layout params.
		if (width != NO_CHANGE)	item.getLayoutParams().width = ResizeHandler.scaleLength(width);
		if (height != NO_CHANGE) item.getLayoutParams().height = ResizeHandler.scaleLength(height);
		if (padding != NO_CHANGE) item.setPadding(padding, padding, padding, padding);
		// Margins need MarginLayoutParams from the parent layout, or the cast throws.
		if (marginLeft != NO_CHANGE) ((ViewGroup.MarginLayoutParams) item.getLayoutParams()).leftMargin = ResizeHandler.scaleLength(marginLeft);
		if (marginRight != NO_CHANGE) ((ViewGroup.MarginLayoutParams) item.getLayoutParams()).rightMargin = ResizeHandler.scaleLength(marginRight);
		if (marginTop != NO_CHANGE) ((ViewGroup.MarginLayoutParams) item.getLayoutParams()).topMargin = ResizeHandler.scaleLength(marginTop);
		if (marginBottom != NO_CHANGE) ((ViewGroup.MarginLayoutParams) item.getLayoutParams()).bottomMargin = ResizeHandler.scaleLength(marginBottom);

	}

}
