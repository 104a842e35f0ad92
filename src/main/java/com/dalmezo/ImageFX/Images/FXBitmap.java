package com.dalmezo.ImageFX.Images;

/**
 * A picture's colour channels, one byte each per pixel; a channel reads back as 0..255.
 */
public class FXBitmap {
    private final byte[] r, g, b;

    /**
     * @param argb the picture's pixels as 0xAARRGGBB, as Bitmap.getPixels gives them
     */
    public FXBitmap(int[] argb) {
        r = new byte[argb.length];
        g = new byte[argb.length];
        b = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            r[i] = (byte) (argb[i] >> 16);
            g[i] = (byte) (argb[i] >> 8);
            b[i] = (byte) argb[i];
        }
    }

    public int length() {
        return r.length;
    }

    public int getR(int i) {
        return r[i] & 0xFF;
    }

    public int getG(int i) {
        return g[i] & 0xFF;
    }

    public int getB(int i) {
        return b[i] & 0xFF;
    }

    public void setR(int i, byte value) {
        r[i] = value;
    }

    public void setG(int i, byte value) {
        g[i] = value;
    }

    public void setB(int i, byte value) {
        b[i] = value;
    }
}
