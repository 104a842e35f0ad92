package com.dalmezo.zzgram.util.face;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmezo.zzgram.util.data.StorageManager;
import com.dalmezo.zzgram.util.images.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Static helper that scales pixel sizes from the development screen to this device by one ratio.
 * Call init first; until then scale stays 1.0 and the memory cache is null.
 */
public class ResizingSystem {
	/**
	 * Sentinel meaning "leave this value unchanged". A real length equal to it cannot be passed.
	 */
	public final static int NO_CHANGE = -9999999;
	/**
	 * Sentinel meaning "use the resource's natural width or height".
	 */
	public final static int AS_IMAGE = -9999998;
	
	private static float scale = 1.0f;
	private static Activity activity;
	
	private static boolean initialized = false;
	
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	
	private static LruCache<Integer, Bitmap> memoryCache = null;
	
	/*
	 * init: function that initializes the ResizingSystem
	 * 
	 * median_screen_width: measure the width of the screen of the development device
	 */
	
	public static void init(Activity context, int median_screen_width) {
		// Only the first call has any effect. Later calls with another activity or width are
		// ignored.
		if(!initialized) {
			activity = context;
			Display display = activity.getWindowManager().getDefaultDisplay();
		
			// Display.getSize exists only from API 13. Older devices use the deprecated getters.
			if(Integer.valueOf(Build.VERSION.SDK) >= 13) {
				Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} else {
				screenWidth = display.getWidth();  // deprecated
				screenHeight = display.getHeight();  // deprecated
			}
		
			// This is a float ratio, so median_screen_width must be positive. For example, 1080 /
			// 720 gives 1.5.
			scale = ((float)screenWidth)/median_screen_width;
			
			// The limit is one eighth of the maximum heap, counted in KB. A 64 MB heap gives 8192.
			memoryCache = new LruCache<Integer, Bitmap>((int) Runtime.getRuntime().maxMemory() / 1024 / 8) {
				@Override
				protected int sizeOf(Integer key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
			
			initialized = true;
		}
	}
	
	/*
	 * scaleLength: performs the calculation for a length to be scaled
	 */
	
	public static int scaleLength(int length) {
		// With scale 1.5, a length of 100 becomes 150 and 15 becomes 23, because 22.5 rounds up.
		return Math.round(length*scale);
	}
	
	public static void scaleText(TextView item, int fontSize) {
		// The size is set in raw pixels, so the user's font-size setting is not applied on top.
		item.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize*scale);
	}
	
	private static int _getScaledMaxSide(int resource_id, Context context) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(),resource_id, bounds);
		// This is the larger side after scaling, rounded down. A 400x300 resource at scale 1.5
		// gives 600.
		return (int) Math.floor(Math.max(bounds.outWidth, bounds.outHeight)*scale);
	}
	
	/**
	 * Lookup order is the memory cache, then the file cached on disk under the resource id, then a
	 * fresh decode and resize, which also replaces a disk file that doesn't decode. The disk file
	 * is reused even if scale has changed since it was written.
	 */
	private static Bitmap getResourceBitmap(int resource_id, Context context) {
		Bitmap bitmap = null;
		
		// Any error during lookup is treated as a cache miss.
		try {
			bitmap = memoryCache.get(resource_id);
		} catch(Exception e) {}
		
		if(bitmap == null) {
			final File resource = StorageManager.getResourcesCacheDir(context, String.valueOf(resource_id));
			
			if(resource.exists()) {
				bitmap = BitmapFactory.decodeFile(resource.getAbsolutePath());
			}
			// A disk file that doesn't decode, such as one cut short, is made again.
			if(bitmap == null) {
				int[] bitmapSize = getResourceSize(resource_id, context);
				
				int scaledMaxSide = _getScaledMaxSide(resource_id, context);
				// The scaled height is passed first, then the scaled width.
				bitmap = ImageUtils.getResizedBitmap(ImageUtils.decodeSampledImage(context, resource_id, scaledMaxSide, -1), scaleLength(bitmapSize[1]), scaleLength(bitmapSize[0]));
				// The anonymous task below can only capture a final variable.
				final Bitmap bitmap2 = bitmap;
				
				// Write the scaled bitmap to the cache directory in the background
				AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							OutputStream out = new FileOutputStream(resource);
							// PNG is lossless, so the quality value of 100 has no effect.
							bitmap2.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
						} catch(Exception e) {}
						return null;
					}
				};
				
				saveTask.execute();
			}
			
			memoryCache.put(resource_id, bitmap);
		}
		return memoryCache.get(resource_id);
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackgroundResource(int resource_id, View view, Context context) {
		// View.setBackground exists only from API 16.
		if(Build.VERSION.SDK_INT > 15) {
			view.setBackground(getScaledDrawableResource(resource_id, context));
		} else {
			view.setBackgroundDrawable(getScaledDrawableResource(resource_id, context));
		}
	}
	
	public static void setSrcResource(int resource_id, ImageView view, Context context) {
		view.setImageBitmap(getResourceBitmap(resource_id, context));
	}
	
	public static Bitmap getScaledResource(int resource_id, Context context) {
		return getResourceBitmap(resource_id, context);
	}
	
	public static Drawable getScaledDrawableResource(int resource_id, Context context) {
        	return new BitmapDrawable(context.getResources(), getResourceBitmap(resource_id, context));
	}
	
	/*
	 * setWrappedResource: makes it possible to set an ImageView to the bitmap card with auto wrap content
	 *  		       without having to specify the width and the height
	 */
	
	public static void setWrappedResource(ImageView imageView, int resource_id, Context context) {
		setWrappedResource(imageView, resource_id, AS_IMAGE, AS_IMAGE, context);
	}
	
	public static void setWrappedResource(ImageView imageView, int resource_id, int width, int height, Context context) {
		// AS_IMAGE takes the unscaled natural size, and scaleView scales it afterwards. A 200x100
		// resource at 1.5 becomes 300x150.
		if(width == AS_IMAGE || height == AS_IMAGE) {
			int[] sizes = getResourceSize(resource_id, context);
			if(width == AS_IMAGE) width = sizes[0];
			if(height == AS_IMAGE) height = sizes[1];
		}
		setSrcResource(resource_id, imageView, context);
		scaleView(imageView, width, height);
	}
	/*
	 * setWrappedBackground: makes it possible to set a View to the bitmap card with auto wrap content
	 *
	 * *NOTE* use this function only for views like ImageView, if you want to have the background of
	 *		  view to auto wrap content as its children, simply set its height and width parameter
	 *		to "wrap_content" in the code
	 */
	 
	public static void setWrappedBackground(View view, int resource_id, Context context) {
		setWrappedBackground(view, resource_id, AS_IMAGE, AS_IMAGE, context);
	}
	
	public static void setWrappedBackground(View view, int resource_id, int width, int height, Context context) {
		if(width == AS_IMAGE || height == AS_IMAGE) {
			int[] sizes = getResourceSize(resource_id, context);
			if(width == AS_IMAGE) width = sizes[0];
			if(height == AS_IMAGE) height = sizes[1];
		}
		setBackgroundResource(resource_id, view, context);
		scaleView(view, width, height);
	}
	
	private static int[] getResourceSize(int resource_id, Context context) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the bounds are decoded, so no pixel memory is allocated.
		BitmapFactory.decodeResource(context.getResources(), resource_id, bounds);
		return new int[] {bounds.outWidth, bounds.outHeight};
	}
	
	/*
	 * scaleView: scale the width, height, and margins of a view
	 */
	
	public static void scaleView(View view, int width, int height, int mLeft , int mTop, int mRight, int mBottom, int vPadding) {
		_scaleView(view, width, height, mLeft, mTop, mRight, mBottom, vPadding);
	}
	
	public static void scaleView(View view, int width, int height) {
		_scaleView(view, width, height, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE, NO_CHANGE);
	}
	
	public static void scaleView(View view, int mLeft , int mTop, int mRight, int mBottom) {
		_scaleView(view,  NO_CHANGE, NO_CHANGE, mLeft, mTop, mRight, mBottom, NO_CHANGE);
	}
	
	private static void _scaleView(View view, int width, int height, int mLeft , int mTop, int mRight, int mBottom, int vPadding) {
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		
		if(layout == null) {
			// A view without layout params gets new ones. Any dimension left at NO_CHANGE then
			// stays 0.
			layout = new LinearLayout.LayoutParams(0,0);
		}
		
		if(width != NO_CHANGE) {
			layout.width = scaleLength(width);
		}
		if(height != NO_CHANGE) {
			layout.height = scaleLength(height);
		}
		
		// Update view
		try{ view.setLayoutParams(layout); } catch(Exception e) {}
		
		if(vPadding != NO_CHANGE) {
			// Padding is applied as given. Unlike the other values, it is not scaled.
			view.setPadding(vPadding, vPadding, vPadding, vPadding);
		}
		
		// Update margins
		try {
			if(mLeft != NO_CHANGE) {
				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = scaleLength(mLeft);
			}
			if(mRight != NO_CHANGE) {
				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = scaleLength(mRight);
			}
			if(mTop != NO_CHANGE) {
				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = scaleLength(mTop);
			}
			if(mBottom != NO_CHANGE) {
				((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = scaleLength(mBottom);
			}
		} catch(Exception e) {}
	}
	
	/*
	 * getScreenWidth: get screen width
	 */
	 
	 public static int getScreenWidth() {
	 	return screenWidth;
	 }
	 
	 /*
	 * getScreenHeight: get screen height
	 */
	 
	 public static int getScreenHeight() {
	 	return screenHeight;
	 }

}
