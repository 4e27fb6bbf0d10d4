package com.lorbelor.Standalone;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

/** Identify callbacks from the capture thread; code 0 means a palm was found. */
public interface JXPalmMatchListener {
    /** rect: the palm's four corners as x,y pairs, or null when no palm is in the frame. */
    void onDetected(int code, int[] rect, JXImage image);

    void onLiveness(int code, float score);

    void onMatch(int code, JXPalmFeature feature, JXImage image);
}
