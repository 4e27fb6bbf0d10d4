package com.lorbelor.device.android;

import java.util.ArrayDeque;

/** Reused buffer for one raw frame of the 910 sensor (two bytes a pixel, at most 480x640 bytes a read). */
public class RawImage910 {
    private static final ArrayDeque<RawImage910> POOL = new ArrayDeque<>();

    public final byte[] data = new byte[640 * 480];

    private RawImage910() {
    }

    public static RawImage910 obtain() {
        synchronized (POOL) {
            RawImage910 image = POOL.poll();
            return image != null ? image : new RawImage910();
        }
    }

    public void recycle() {
        synchronized (POOL) {
            POOL.push(this);
        }
    }
}
