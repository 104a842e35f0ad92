/*
 * Checks two library pieces under Robolectric. ImageProcessor.getPhotoBitmap must decode a small
 * generated JPEG at its own size. BrightnessProcessor must change an FXBitmap in place, adding
 * strength times 255 to each channel and clamping the result to 0..255.
 */
package com.dalmezo.ImageFX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalmezo.ImageFX.Images.FXBitmap;
import com.dalmezo.ImageFX.Processors.BrightnessProcessor;
import com.dalmezo.zzgram.util.images.ImageProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void photoBitmapDecodesThePhoto() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap decoded = ImageProcessor.getPhotoBitmap(photo.getPath());

        assertEquals(64, decoded.getWidth());
        assertEquals(48, decoded.getHeight());
    }

    @Test
    public void brightnessAddsStrengthTimes255AndClamps() {
        FXBitmap bitmap = new FXBitmap(new int[]{Color.argb(255, 16, 200, 240)});
        // The one-argument form returns the same FXBitmap and leaves green at 200.
        assertSame(bitmap, BrightnessProcessor.Brightness(bitmap));
        assertEquals(200, bitmap.getG(0));

        BrightnessProcessor.Brightness(bitmap, 0.2);
        // 0.2×255=51, so red 16+51=67, green 200+51=251, and blue 240+51=291 clamps to 255.
        assertEquals(67, bitmap.getR(0));
        assertEquals(251, bitmap.getG(0));
        assertEquals(255, bitmap.getB(0));

        BrightnessProcessor.Brightness(bitmap, -0.4);
        // -0.4×255=-102, so red 67-102 clamps to 0 and green becomes 251-102=149.
        assertEquals(0, bitmap.getR(0));
        assertEquals(149, bitmap.getG(0));
    }
}
