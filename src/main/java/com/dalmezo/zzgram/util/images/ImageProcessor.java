/*
 * Turns a file path, or a file Uri, into a Bitmap by passing the Uri's path to
 * ImageUtils.decodeSampledImage.
 */
package com.dalmezo.zzgram.util.images;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class ImageProcessor {
    public static Bitmap getPhotoBitmap(String fileLocation) {
        return getPhotoBitmap(Uri.fromFile(new File(fileLocation)));
    }

    public static Bitmap getPhotoBitmap(Uri fileUri) {
        return ImageUtils.decodeSampledImage(fileUri.getPath(), -1, -1);
    }
}
