package com.lorbelor.palm;

import java.util.ArrayDeque;

/** Reused 16 KiB buffer for one bulk transfer of the OTG sensor. */
public class OTGBuf {
    private static final ArrayDeque<OTGBuf> POOL = new ArrayDeque<>();

    public final byte[] data = new byte[16 * 1024];

    private OTGBuf() {
    }

    public static OTGBuf obtain() {
        synchronized (POOL) {
            OTGBuf image = POOL.poll();
            return image != null ? image : new OTGBuf();
        }
    }

    public void recycle() {
        synchronized (POOL) {
            POOL.push(this);
        }
    }
}
