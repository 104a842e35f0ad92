/*
 * Loads a bitmap off the UI thread from a preset bitmap, a file path or a content URI, then fits
 * it to the screen size. Callers configure it through chained setters before execute.
 * doInBackground decodes the image, can write a reduced and rotated JPEG copy to tmpPath, then
 * scales and rotates the in-memory image and records its final size in imgWidth and imgHeight.
 * Subclasses receive the outcome in onPostExecute as an AsyncTaskResult that carries either the
 * bitmap and this task, or an exception.
 */
package com.dalmezo.zzgram.util.async;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.dalmezo.zzgram.util.data.Logger;
import com.dalmezo.zzgram.util.images.ImageUtils;

import java.io.FileOutputStream;

abstract public class AsyncBitmapTask extends AsyncTask <Void, Void, AsyncTaskResult<Bitmap>> {

    private Uri imageUri;
    private String imagePath, tmpPath;
    private ContentResolver mContentResolver;
    protected Bitmap image;
    private int maxScreenImageSize, maxStoredSize;
    protected int maxImageSize;
    /**
     * Only when true does _storeBitmap write its copy to tmpPath.
     */
    private boolean needToSave = false;
    /** Width of the bitmap scaled to the screen size */
    protected int imgWidth;
    /** Height of the bitmap scaled to the screen size */
    protected int imgHeight;
    /**
     * Rotation in degrees. -1 means the media store gave no value, and _decodeFromUri resets it to
     * 0 once the rotation is applied to the bitmap.
     */
    protected int orientation;

    @Override
    protected AsyncTaskResult<Bitmap> doInBackground(Void... params) {
        Logger.write("test", "test");
        // A bitmap given through setImage skips decoding. Otherwise a path wins over a URI, and
        // the URI is used only when a ContentResolver came with it.
        if(this.image == null) {
            if(this.imagePath != null) {
                _decodeFromPath();
            }
            else if(this.imageUri != null && this.mContentResolver != null) {
                // Only URI decoding failures become an error result here; a path that fails to
                // decode leaves image null and is caught by the check below.
                try {
                    _decodeFromUri();
                }
                catch (Exception e) {
                    return new AsyncTaskResult<Bitmap>(e);
                }
            }
        }

        if(this.image == null) {
            return new AsyncTaskResult<Bitmap>(new Exception("Error decoding image"));
        }
        // Runs before _bitmapToScreen, so the stored file is made from the full decoded image, not
        // the screen-sized one.
        if(this.tmpPath != null) {
            this._storeBitmap();
        }
        this._bitmapToScreen();
        return new AsyncTaskResult<Bitmap>(this.image, this);
    }

    /**
     * Scales so the longer side equals maxScreenImageSize and keeps the aspect ratio. For
     * 1600x1200 with a limit of 800, dim is 1.333, giving imgWidth 800 and imgHeight 600; a
     * 1200x1600 image gives 600x800.
     */
    private void _bitmapToScreen() {
        if(this.image != null) {
            boolean horizontal = false;
            if (this.image.getWidth() < this.image.getHeight()) {
                horizontal = true;
            }

            float dim;
            if (!horizontal) {
                dim = (float) this.image.getWidth() / (float) this.image.getHeight();
                this.imgHeight = (int) Math.floor(this.maxScreenImageSize / dim);
                this.imgWidth = this.maxScreenImageSize;
            } else {
                dim = (float) this.image.getHeight() / (float) this.image.getWidth();
                this.imgHeight = this.maxScreenImageSize;
                this.imgWidth = (int) Math.floor(this.maxScreenImageSize / dim);
            }

            this.image = ImageUtils.getResizedBitmap(this.image, this.imgHeight, this.imgWidth);

            // Skipped for 0 and for -1, the marker left when no orientation was found.
            if (this.orientation != 0 && this.orientation != -1) {
                this.image = ImageUtils.rotate(this.image, this.orientation);
                if (this.orientation % 180 != 0) {
                    // A quarter turn swaps the fields. The sum is evaluated first, then imgHeight
                    // takes the old width, leaving the old height for imgWidth.
                    this.imgWidth = (this.imgWidth + this.imgHeight) - (this.imgHeight = this.imgWidth);
                }
            }
        }
    }

    /**
     * Skipped when imagePath and tmpPath name the same file, so the decoded source is never
     * written over.
     */
    private void _storeBitmap() {
        if((this.imagePath == null || this.tmpPath == null || !this.imagePath.equals(this.tmpPath))) {
            if (this.image != null) {
                // Works on a copy so the resize, rotation and recycle below leave this.image for
                // _bitmapToScreen.
                Bitmap imageData = this.image.copy(this.image.getConfig(), this.image.isMutable());

                if (imageData.getWidth() > maxStoredSize || imageData.getHeight() > maxStoredSize) {

                    int photoWidth;
                    int photoHeight;

                    // The longer side becomes 720 and the other keeps the ratio in integer math,
                    // so 2000x1500 gives 720x540.
                    if (imageData.getWidth() >= imageData.getHeight()) {
                        photoWidth = 720;
                        photoHeight = 720 * imageData.getHeight() / imageData.getWidth();
                    } else {
                        photoHeight = 720;
                        photoWidth = 720 * imageData.getWidth() / imageData.getHeight();
                    }

                    imageData = ImageUtils.getResizedBitmap(imageData, photoHeight, photoWidth);
                }

                if (this.orientation != 0) {
                    imageData = ImageUtils.rotate(imageData, this.orientation);
                }

                if (this.needToSave) {
                    // Write errors are swallowed, so a failed save does not fail the task.
                    try {
                        FileOutputStream oStream = new FileOutputStream(this.tmpPath);
                        imageData.compress(Bitmap.CompressFormat.JPEG, 80, oStream);
                        oStream.flush();
                        oStream.close();
                    } catch (Exception e) {
                    }
                }

                imageData.recycle();
            }
        }
    }


    /**
     * A missing media store row leaves orientation at -1, which makes the code fall back to the
     * EXIF angle.
     */
    private void _decodeFromUri() throws Exception {
        String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
        Cursor cur = this.mContentResolver.query(this.imageUri, orientationColumn, null, null, null);
        orientation = -1;
        if (cur != null && cur.moveToFirst()) {
            this.orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
        }
        if (cur != null) {
            cur.close();
        }

        if(this.orientation == -1) {
            this.orientation = ImageUtils.getExifRotationAngle(this.imageUri);
        }

        image = ImageUtils.decodeSampledImage(this.imageUri, this.mContentResolver, this.maxImageSize, -1);

        // Once the rotation is applied here, orientation is reset to 0, so neither _storeBitmap
        // nor _bitmapToScreen rotates the image a second time.
        if (this.orientation != 0) {
            this.image = ImageUtils.rotate(this.image, this.orientation);
            this.orientation = 0;
        }
    }

    private void _decodeFromPath() {
        this.image = ImageUtils.decodeSampledImage(this.imagePath, this.maxImageSize, -1);
    }


    public AsyncBitmapTask setTmpPath(String path) {
        this.tmpPath = path;
        return this;
    }

    public AsyncBitmapTask setImageUri(Uri fileURI, ContentResolver resolver) {
        this.imageUri = fileURI;
        this.mContentResolver = resolver;
        return this;
    }

    public AsyncBitmapTask setImagePath(String path) {
        this.imagePath = path;
        return this;
    }

    public AsyncBitmapTask setImage(Bitmap src) {
        this.image = src;
        return this;
    }

    public AsyncBitmapTask setMaxStoredSize(int size) {
        this.maxStoredSize = size;
        return this;
    }

    public AsyncBitmapTask setMaxImageSize(int size) {
        this.maxImageSize = size;
        return this;
    }

    public AsyncBitmapTask setMaxScreenImageSize(int size) {
        this.maxScreenImageSize = size;
        return this;
    }

    public AsyncBitmapTask setNeedToSave(boolean val) {
        this.needToSave = val;
        return this;
    }

    /**
     * Runs on the UI thread with the background result; check isException before reading the
     * bitmap.
     */
    abstract protected void onPostExecute(AsyncTaskResult<Bitmap> result);

    public int getImgHeight() {
        return this.imgHeight;
    }

    public int getImgWidth() {
        return this.imgWidth;
    }

    public Bitmap getImage() {
        return this.image;
    }
}
