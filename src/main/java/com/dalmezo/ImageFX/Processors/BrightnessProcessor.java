/*
 * Shifts a bitmap's brightness in place by adding one offset to every pixel's red, green and blue
 * values, each clamped to 0..255.
 */
package com.dalmezo.ImageFX.Processors;

import com.dalmezo.ImageFX.Helpers.ClampHelper;
import com.dalmezo.ImageFX.Images.FXBitmap;

public class BrightnessProcessor {
    public static FXBitmap Brightness(FXBitmap bitmap) {
        // Zero strength leaves the bitmap unchanged.
        return Brightness(bitmap, 0);
    }

    public static FXBitmap Brightness(FXBitmap bitmap, double Strength)
    {
        // Zero skips the pixel loop entirely.
        if (Strength == 0)
            return bitmap;

        // Strength scales the channel range, so 0.2 adds 51 and -0.2 subtracts 51.
        double brightness = Strength * 255;

        ClampHelper<Double> clampHelper = new ClampHelper<Double>();
        for(int i = 0; i < bitmap.length(); i++)
        {
            bitmap.setR(i, (byte)(double)clampHelper.process(bitmap.getR(i) + brightness, (double) 0, (double)255));
            bitmap.setG(i, (byte)(double)clampHelper.process(bitmap.getG(i) + brightness, (double)0, (double)255));
            bitmap.setB(i, (byte)(double)clampHelper.process(bitmap.getB(i) + brightness, (double)0, (double)255));
        }
        return bitmap;
    }
}
