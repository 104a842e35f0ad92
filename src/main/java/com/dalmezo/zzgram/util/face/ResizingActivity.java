/*
 * Base activity that scales its screen through ResizingSystem, and its helpers forward sizes and
 * resources with this activity as the context. On each start it initialises ResizingSystem with a
 * base width. It then queues a task on the content view that calls resizeScreenItems and then
 * initHandlers, both supplied by subclasses.
 */
package com.dalmezo.zzgram.util.face;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class ResizingActivity extends Activity{

	// Using scaling system for responsive handling
	private int baseScreenWidth = 1080;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for a 32-bit RGBA window pixel format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	public int scaleLength (int size) {
		return ResizingSystem.scaleLength(size);
	}
	
	public void scaleText (TextView tView, int fontSize){
		ResizingSystem.scaleText(tView, fontSize);
	}
	
	public void setBackgroundResource (int resource, View view) {
		ResizingSystem.setBackgroundResource(resource, view, this);
	}
	
	public void setSrcResource (int resource, ImageView view){
		ResizingSystem.setSrcResource(resource, view, this);
	}
	
	public Bitmap getScaledResource (int resource) {
		return ResizingSystem.getScaledResource(resource, this);
	}
	
	public void setWrappedResource (ImageView view, int resource){
		ResizingSystem.setWrappedResource(view, resource, this);
	}
	
	public void setWrappedResource(ImageView view, int resource, int maxWidth, int maxHeight){
		ResizingSystem.setWrappedResource(view, resource, maxWidth, maxHeight, this);
	}
	
	public void setWrappedBackground (View view, int resource){
		ResizingSystem.setWrappedBackground(view, resource, this);
	}
	
	public void setWrappedBackground(View view, int resource, int maxWidth, int maxHeight){
		ResizingSystem.setWrappedBackground(view, resource, maxWidth, maxHeight, this);
	}
	
	public void scaleView(View item, int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom, int padding) {
		_scaleView(item, width, height, marginLeft, marginTop, marginRight, marginBottom, padding);
	}

	/**
	 * Fills the margins and padding with NO_CHANGE.
	 */
	public void scaleView(View item, int width, int height) {
		_scaleView(item, width, height, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);
	}
	
	/**
	 * Fills the size and padding with NO_CHANGE.
	 */
	public void scaleView(View item, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		_scaleView(item, NO_CHANGE, NO_CHANGE, marginLeft, marginTop, marginRight, marginBottom, NO_CHANGE);
	}
	
	private void _scaleView(View item, int width, int height, int marginLeft, int marginTop, int marginRight, int marginBottom, int padding) {
		ResizingSystem.scaleView(item, width, height, marginLeft, marginTop, marginRight, marginBottom, padding);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Runs on every start, including returns from the background, so the hooks below run again
		// each time.
		ResizingSystem.init(this, baseScreenWidth);
		// Posting runs the hooks on the UI thread after onStart returns, when the content view's
		// queue reaches them.
		getWindow().getDecorView().findViewById(android.R.id.content).post(new Runnable(){
			@Override
			public void run() {
				try {
					// resizeScreenItems runs first; if it throws, initHandlers is skipped and the
					// error is only printed.
					resizeScreenItems();
					initHandlers();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Called after resizeScreenItems on every start.
	 */
	protected abstract void initHandlers();
	/**
	 * Called first from the posted task, and it may run more than once per activity.
	 */
	protected abstract void resizeScreenItems();	
	
	public static final int AS_IMAGE = -9999998;
	/**
	 * Same value as ResizeHandler.NO_CHANGE.
	 */
	public static final int NO_CHANGE = -9999999;
}
