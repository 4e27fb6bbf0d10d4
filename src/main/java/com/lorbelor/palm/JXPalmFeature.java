package com.lorbelor.palm;

/** A palm's template; handType 1 is the left hand, 0 the right. */
public class JXPalmFeature {
    public byte[] feature;
    public int handType;

    public JXPalmFeature(byte[] feature, int handType) {
        this.feature = feature;
        this.handType = handType;
    }
}
