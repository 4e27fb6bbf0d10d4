package com.lorbelor.tool;

/**
 * The sensors deliver 640-pixel-wide landscape frames; the SDK hands them on turned 90 degrees
 * clockwise, so the raw point (x, y) lands at (rows - 1 - y, x) of the upright image.
 */
public class JXImageUtil {
    private static final int RAW_WIDTH = 640;

    /** One gray byte a pixel: src is 640 x rows, dst rows x 640. */
    public static void rotateImage90(byte[] src, byte[] dst) {
        rotate(src, 1, dst);
    }

    /** Two bytes a pixel (luma first, as YUYV): the luma bytes, turned as rotateImage90 does. */
    public static void yuvToGrayRotateImage90(byte[] src, byte[] dst) {
        rotate(src, 2, dst);
    }

    private static void rotate(byte[] src, int step, byte[] dst) {
        int rows = Math.min(src.length / step, dst.length) / RAW_WIDTH;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < RAW_WIDTH; x++) {
                dst[x * rows + (rows - 1 - y)] = src[(y * RAW_WIDTH + x) * step];
            }
        }
    }
}
