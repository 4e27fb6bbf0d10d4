package com.lorbelor.palm;

import android.graphics.Bitmap;

/** A frame from the scanner: width x height pixels of channels bytes each (1 = gray). */
public class JXImage {
    public final int width;
    public final int height;
    public final int channels;
    private byte[] data;

    public JXImage(int width, int height, int channels) {
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.data = new byte[width * height * channels];
    }

    public byte[] getData() {
        return data;
    }

    /** The gray image as an opaque ARGB bitmap, or null once recycled. */
    public Bitmap toBitmap() {
        if (data == null) {
            return null;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int g = data[i * channels] & 0xFF;
            pixels[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public void recycle() {
        data = null;
    }
}
