/*
 * Keeps a pool of 640x480 frame buffers (307200 bytes each). obtain takes a pooled buffer or makes
 * a new one, and recycle gives it back. The pool is shared between threads under its own lock.
 */
package com.lorbelor.device.android;

import java.util.ArrayDeque;

/** Reused buffer for one raw 640x480 gray frame of the 915 sensors. */
public class RawImage915 {
    private static final ArrayDeque<RawImage915> POOL = new ArrayDeque<>();

    public final byte[] data = new byte[640 * 480];

    private RawImage915() {
    }

    public static RawImage915 obtain() {
        synchronized (POOL) {
            RawImage915 image = POOL.poll();
            return image != null ? image : new RawImage915();
        }
    }

    public void recycle() {
        synchronized (POOL) {
            POOL.push(this);
        }
    }
}
