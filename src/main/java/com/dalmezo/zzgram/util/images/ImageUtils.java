/*
 * Loads and reshapes bitmaps. Each decodeSampledImage overload reads its source twice, whether a
 * file path, a content Uri or a resource. The first pass reads only the bounds, and the second
 * decodes pixels with a power-of-two inSampleSize from sampleSize, so a large picture comes out
 * near the requested size rather than at full resolution. getResizedBitmap and rotate return new
 * scaled or rotated bitmaps, and getExifRotationAngle supplies an angle a caller can hand to
 * rotate.
 */
package com.dalmezo.zzgram.util.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

/**
 * Bitmap helpers: sampled decoding, resizing and rotation.
 */
public class ImageUtils {

    /**
     * Height comes first, then width.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        // createScaledBitmap takes width before height, so the arguments are passed in the
        // opposite order from this method's parameters; filtering is on.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Rotation in degrees that the picture's EXIF orientation asks for; 0 when there is none.
     */
    public static int getExifRotationAngle(Uri uri) {
        try {
            // The EXIF data is read from the Uri's path as a file. Orientations other than the
            // three plain rotations, mirrored ones included, fall through to 0, as does any read
            // failure.
            int orientation = new ExifInterface(uri.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static Bitmap decodeSampledImage(String path, int size, int other) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call decodes no pixels and only fills outWidth and
        // outHeight for sampleSize.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, size, other);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledImage(Uri uri, ContentResolver resolver, int size, int other) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        // The bounds pass uses up this stream, so it is closed and a fresh one is opened for the
        // pixel decode.
        in.close();
        options.inSampleSize = sampleSize(options, size, other);
        options.inJustDecodeBounds = false;
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    public static Bitmap decodeSampledImage(Context context, int resourceId, int size, int other) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        options.inSampleSize = sampleSize(options, size, other);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }

    /**
     * The largest power of two that keeps the long side at least size and the short side at
     * least other; -1 (or 0) leaves that side free.
     */
    private static int sampleSize(BitmapFactory.Options bounds, int size, int other) {
        // Take a 1600x1200 picture with size 720 and other -1. First 1600/2=800 is at least 720,
        // so sample becomes 2. Then 1600/4=400 is below 720, so the loop stops and the picture
        // decodes at 800x600. When both limits are below 1, the last test stops the loop at once
        // and sample stays 1.
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while ((size < 1 || longSide / (sample * 2) >= size)
                && (other < 1 || shortSide / (sample * 2) >= other)
                && (size > 0 || other > 0)) {
            sample *= 2;
        }
        return sample;
    }
}
