package com.lorbelor.Standalone;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

/**
 * Enroll callbacks: code 0 with tip 100 and the feature once a good palm was held; otherwise a
 * non-zero code and the tip that tells the user what to change.
 */
public interface JXPalmEnrollListener {
    void onEnroll(int code, int tip, JXPalmFeature feature, JXImage image);
}
