/*
 * Decodes a thumbnail-sized bitmap from a file path in the background, then attaches it to a
 * gallery list item on the UI thread. The item's thumbnail side is the size passed to the decoder,
 * and any exception from setBitmap is ignored.
 */
package com.dalmezo.zzgram.util.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dalmezo.zzgram.util.data.GalleryListItem;
import com.dalmezo.zzgram.util.images.ImageUtils;

public class ThumbsMaker extends AsyncTask <Void, Integer, Void> {

    private GalleryListItem listItem;
    private String imagePath;
    private Bitmap image;

    public ThumbsMaker(String imagePath, GalleryListItem listItem) {
        super();
        this.imagePath = imagePath;
        this.listItem = listItem;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this.image = ImageUtils.decodeSampledImage(this.imagePath, this.listItem.getThumbnailSide(), -1);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            this.listItem.setBitmap(image);
        }
        catch (Exception e) {}
    }
}
