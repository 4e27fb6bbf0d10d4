/*
 * STAND-IN for the palm SDK's native recognition library (detection, feature extraction and
 * scoring), which can't be had. It works on the pixels for real, in a plain way:
 * - detect: the palm is the non-black region of the upright gray frame; it is present when the
 *   height is in the usable range and the region is bright enough. Its rectangle is given as four
 *   corners. The hand is told by the side the thumb sticks out of the palm's body: a left palm,
 *   seen from the sensor, has it on the right of the upright frame; a mirrored palm reads as the
 *   other hand.
 * - extract: a GRID x GRID vein descriptor (cell means of the palm's inner part, less their
 *   neighbourhood, so the lines count and not the outline) and a print descriptor (cell gradient
 *   energy), each normalised.
 * - compare: the correlation of two descriptors, as a score from 0 to 100.
 */
package com.lorbelor.palm;

import java.nio.ByteBuffer;

public final class JXPalmNative {
    /** Usable palm heights (mm above the sensor). */
    public static final int MIN_HEIGHT = 70;
    public static final int MAX_HEIGHT = 380;
    /** Tips, as the demo's RegisterActivity names them. */
    public static final int TIP_INPUT_PALM = 1;
    public static final int TIP_MOVE_FARAWAY = 2;
    public static final int TIP_MOVE_CLOSER = 3;
    public static final int TIP_INVALID_BRIGHT = 4;

    private static final int BACKGROUND = 16;
    private static final int GRID = 16;
    private static final byte[] MAGIC = {'J', 'X', 'P', 'F'};
    /** A palm whose centre moved more than this (pixels) between two frames was not held still. */
    private static final int STILL_PIXELS = 12;

    private JXPalmNative() {
    }

    public static final class Detection {
        /** 0 when a palm is present, else the tip that tells the user what to change. */
        public int tip;
        /** left,top, right,top, right,bottom, left,bottom */
        public int[] rect;
        public int handType;
        public float liveness;
    }

    public static Detection detect(byte[] gray, int width, int height, int distance, int minBrightness) {
        Detection d = new Detection();
        int left = width, top = height, right = -1, bottom = -1;
        long count = 0, sum = 0, sumSquares = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int g = gray[y * width + x] & 0xFF;
                if (g > BACKGROUND) {
                    count++;
                    sum += g;
                    sumSquares += (long) g * g;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count < (long) width * height / 20) {
            d.tip = TIP_INPUT_PALM;
            return d;
        }
        if (distance > MAX_HEIGHT || distance < 0) {
            d.tip = TIP_MOVE_CLOSER;
            return d;
        }
        if (distance < MIN_HEIGHT) {
            d.tip = TIP_MOVE_FARAWAY;
            return d;
        }
        double mean = (double) sum / count;
        if (mean < minBrightness) {
            d.tip = TIP_INVALID_BRIGHT;
            return d;
        }
        d.rect = new int[] {left, top, right, top, right, bottom, left, bottom};
        // The thumb sticks out of the palm's body: the body's edges are the median row ends.
        int rows = bottom - top + 1;
        int[] rowLeft = new int[rows], rowRight = new int[rows];
        for (int y = top; y <= bottom; y++) {
            int first = right, last = left;
            for (int x = left; x <= right; x++) {
                if ((gray[y * width + x] & 0xFF) > BACKGROUND) {
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                }
            }
            rowLeft[y - top] = first;
            rowRight[y - top] = last;
        }
        int bodyLeft = median(rowLeft), bodyRight = median(rowRight);
        long outLeft = 0, outRight = 0;
        for (int i = 0; i < rows; i++) {
            outLeft += Math.max(0, bodyLeft - rowLeft[i]);
            outRight += Math.max(0, rowRight[i] - bodyRight);
        }
        d.handType = outRight > outLeft ? 1 : 0;
        double deviation = Math.sqrt(Math.max(0, (double) sumSquares / count - mean * mean));
        d.liveness = (float) Math.min(1.0, deviation / 32.0);
        return d;
    }

    private static int median(int[] values) {
        int[] sorted = values.clone();
        java.util.Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    /** Whether two rectangles of detect() have nearly the same centre. */
    public static boolean isStill(int[] previous, int[] current) {
        int dx = (previous[0] + previous[2]) / 2 - (current[0] + current[2]) / 2;
        int dy = (previous[1] + previous[5]) / 2 - (current[1] + current[5]) / 2;
        return Math.abs(dx) <= STILL_PIXELS && Math.abs(dy) <= STILL_PIXELS;
    }

    /** The feature of a detected palm: magic, hand type, vein and print descriptors. */
    public static byte[] extract(byte[] gray, int width, int height, Detection palm) {
        // The inner part of the palm's rectangle: its outline and the thumb's edge stay out.
        int w = palm.rect[2] - palm.rect[0] + 1;
        int h = palm.rect[5] - palm.rect[1] + 1;
        int x0 = palm.rect[0] + w / 6, y0 = palm.rect[1] + h / 6;
        int cellW = Math.max(1, (w * 2 / 3) / GRID), cellH = Math.max(1, (h * 2 / 3) / GRID);
        double[] means = new double[GRID * GRID];
        double[] energy = new double[GRID * GRID];
        boolean[] inside = new boolean[GRID * GRID];
        for (int cy = 0; cy < GRID; cy++) {
            for (int cx = 0; cx < GRID; cx++) {
                long sum = 0, grad = 0, palmPixels = 0, n = 0;
                for (int y = y0 + cy * cellH; y < y0 + (cy + 1) * cellH && y < height - 1; y++) {
                    for (int x = x0 + cx * cellW; x < x0 + (cx + 1) * cellW && x < width - 1; x++) {
                        int g = gray[y * width + x] & 0xFF;
                        sum += g;
                        grad += Math.abs(g - (gray[y * width + x + 1] & 0xFF))
                                + Math.abs(g - (gray[(y + 1) * width + x] & 0xFF));
                        if (g > BACKGROUND) {
                            palmPixels++;
                        }
                        n++;
                    }
                }
                int i = cy * GRID + cx;
                inside[i] = n > 0 && palmPixels * 10 >= n * 9;
                means[i] = n > 0 ? (double) sum / n : 0;
                energy[i] = n > 0 ? (double) grad / n : 0;
            }
        }
        double[] vein = new double[GRID * GRID];
        for (int cy = 0; cy < GRID; cy++) {
            for (int cx = 0; cx < GRID; cx++) {
                int i = cy * GRID + cx;
                if (!inside[i]) {
                    continue;
                }
                double around = 0;
                int n = 0;
                for (int ny = Math.max(0, cy - 1); ny <= Math.min(GRID - 1, cy + 1); ny++) {
                    for (int nx = Math.max(0, cx - 1); nx <= Math.min(GRID - 1, cx + 1); nx++) {
                        if (inside[ny * GRID + nx]) {
                            around += means[ny * GRID + nx];
                            n++;
                        }
                    }
                }
                vein[i] = means[i] - around / n;
            }
        }
        ByteBuffer out = ByteBuffer.allocate(MAGIC.length + 1 + 2 * GRID * GRID);
        out.put(MAGIC).put((byte) palm.handType);
        putNormalised(out, vein, inside);
        putNormalised(out, energy, inside);
        return out.array();
    }

    private static void putNormalised(ByteBuffer out, double[] values, boolean[] inside) {
        double sum = 0, sumSquares = 0;
        int n = 0;
        for (int i = 0; i < values.length; i++) {
            if (inside[i]) {
                sum += values[i];
                sumSquares += values[i] * values[i];
                n++;
            }
        }
        double mean = n > 0 ? sum / n : 0;
        double deviation = n > 0 ? Math.sqrt(Math.max(0, sumSquares / n - mean * mean)) : 0;
        for (int i = 0; i < values.length; i++) {
            double z = inside[i] && deviation > 1e-9 ? (values[i] - mean) / deviation : 0;
            out.put((byte) Math.max(-127, Math.min(127, Math.round(z * 32))));
        }
    }

    /** {printScore, veinScore}, each 0 to 100; features of another form score 0. */
    public static int[] compare(byte[] a, byte[] b) {
        int size = MAGIC.length + 1 + 2 * GRID * GRID;
        if (a == null || b == null || a.length != size || b.length != size
                || !ByteBuffer.wrap(a, 0, MAGIC.length).equals(ByteBuffer.wrap(MAGIC))
                || !ByteBuffer.wrap(b, 0, MAGIC.length).equals(ByteBuffer.wrap(MAGIC))) {
            return new int[] {0, 0};
        }
        int veinStart = MAGIC.length + 1;
        int printStart = veinStart + GRID * GRID;
        return new int[] {score(a, b, printStart), score(a, b, veinStart)};
    }

    private static int score(byte[] a, byte[] b, int start) {
        double ab = 0, aa = 0, bb = 0;
        for (int i = start; i < start + GRID * GRID; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        if (aa == 0 || bb == 0) {
            return 0;
        }
        return (int) Math.round(Math.max(0, ab / Math.sqrt(aa * bb)) * 100);
    }
}
