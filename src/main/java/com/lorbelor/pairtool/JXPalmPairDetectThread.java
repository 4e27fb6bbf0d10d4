/*
 * Runs a palm-detection loop over paired RGB and IR frames taken from JXPairFrameHelper, checking
 * each frame with JXPalmSDK. Detection results go to one of two static listeners, chosen by each
 * image's enroll flag. A frame pair with a palm found in one of its images is passed to
 * JXPairDetectedHelper.addFrame when pushing is enabled. Depending on
 * JXPalmConfig.isIrDetectFirst, only the IR image is checked, or RGB is checked first and IR is
 * checked only if RGB fails. cancel and run coordinate through a volatile flag and a one-shot
 * latch that run counts down when its loop exits.
 */
package com.lorbelor.pairtool;

import android.util.Log;
import android.util.Pair;

import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmDetectResult;
import com.lorbelor.palm.JXPalmSDK;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JXPalmPairDetectThread implements Runnable {
    private static final String TAG = "palm_thread";
    /**
     * Static, so every instance of this thread reports to the same listener; it gets results only
     * for images whose enroll flag is false.
     */
    public static void setMatchListener(JXPalmPairMatchListener listener) {
        sMatchListener = listener;
    }

    /**
     * Also static and shared; it gets results only for images whose enroll flag is true.
     */
    public static void setEnrollListener(JXPalmPairEnrollListener listener) {
        sEnrollListener = listener;
    }

    /**
     * Sets the stop flag, then blocks the caller for up to 5000 ms until run leaves its loop. If
     * run has not started yet, the latch is null and this returns at once.
     */
    public void cancel() {
        isCancel = true;
        if (countDownLatch != null) {
            try {
                // The boolean result is ignored, so on timeout cancel returns even though the loop
                // may still be running.
                countDownLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("palm_thread");

        // Resetting the flag and creating a new latch here lets the same instance be run again
        // after a cancel.
        isCancel = false;
        countDownLatch = new CountDownLatch(1);
        while (!isCancel) {
            Pair<JXImage,JXImage> framePair;
            try {

                // A null pair or an interrupt does not end the loop; only isCancel does, and it is
                // checked again before the next take.
                framePair = JXPairFrameHelper.takeComplexFrame();
                if (framePair == null) {
                    continue;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            JXImage rgbImage = framePair.first;
            JXImage irImage = framePair.second;
            if (rgbImage == null || irImage == null) {
                Log.e("detect", "rbgImage or irImage is null");
                continue;
            }

            JXDetectResult rgbDetectResult = null;
            JXDetectResult irDetectResult = null;

            boolean rgbDetected = false;
            boolean irDetected = false;

            if (JXPalmConfig.isIrDetectFirst()) {
                // Palm type 0 is passed for IR images and 1 for RGB images.
                irDetectResult = detectImage(irImage, 0);
                irDetected = irDetectResult.code == 0;
                Log.i(TAG, "detect ir=" + irDetectResult.code + " " + irImage.palmType + " " + irDetectResult.handType);
                if (irImage.enroll == false) {
                    if (sMatchListener != null) {
                        sMatchListener.onDetected(irDetectResult.code, irDetectResult.rect);
                    }
                }
                if (irImage.enroll == true) {
                    if (sEnrollListener != null) {
                        sEnrollListener.onDetected(irDetectResult.code, irDetectResult.rect);
                    }
                }
            }else {
                long startTime = System.currentTimeMillis();
                rgbDetectResult = detectImage(rgbImage, 1);
                rgbDetected = rgbDetectResult.code == 0;
                long endTime = System.currentTimeMillis();
                Log.i(TAG, "detectResult:" + rgbDetectResult.code + " " + (endTime - startTime) + " " + rgbImage.enroll + " " + sEnrollListener);
                if (rgbImage.enroll == false) {
                    if (sMatchListener != null) {
                        sMatchListener.onDetected(rgbDetectResult.code, rgbDetectResult.rect);
                    }
                }
                if (rgbImage.enroll == true) {
                    if (sEnrollListener != null) {
                        sEnrollListener.onDetected(rgbDetectResult.code, rgbDetectResult.rect);
                    }
                }

                // Fall back to the IR frame when nothing was found in the RGB frame
                if (!rgbDetected) {
                    // On this fallback the listener gets a second callback for the same frame
                    // pair, this time carrying the IR result.
                    irDetectResult = detectImage(irImage, 0);
                    irDetected = irDetectResult.code == 0;
                    Log.i(TAG, "detect ir=" + irDetectResult.code + " " + irImage.palmType + " " + irDetectResult.handType);
                    if (irImage.enroll == false) {
                        if (sMatchListener != null) {
                            sMatchListener.onDetected(irDetectResult.code, irDetectResult.rect);
                        }
                    }
                    if (irImage.enroll == true) {
                        if (sEnrollListener != null) {
                            sEnrollListener.onDetected(irDetectResult.code, irDetectResult.rect);
                        }
                    }
                }
            }
            Log.i(TAG, "isPushEnable=" + JXPairDetectedHelper.isPushEnable());
            // At most one side can have code 0 here, because IR is checked only when RGB is
            // skipped or fails. The side that failed is replaced by a placeholder with code -1 and
            // no rect, which still holds its image so the helper receives both images.
            if ((rgbDetected || irDetected) && JXPairDetectedHelper.isPushEnable()) {
                if (irDetectResult != null && irDetectResult.code == 0) {
                    JXDetectResult rgbDetectTmpResult = new JXDetectResult();
                    rgbDetectTmpResult.setDetectResult(null, rgbImage);
                    rgbDetectTmpResult.code = -1;
                    JXPairDetectedHelper.addFrame(rgbDetectTmpResult, irDetectResult);
                }else
                if (rgbDetectResult != null && rgbDetectResult.code == 0) {
                    JXDetectResult irDetectTmpResult = new JXDetectResult();
                    irDetectTmpResult.setDetectResult(null, irImage);
                    irDetectTmpResult.code = -1;
                    JXPairDetectedHelper.addFrame(rgbDetectResult, irDetectTmpResult);
                } else {
                    irImage.recycle();
                    rgbImage.recycle();
                }
            }

        }
        // Reached only after the loop exits, which releases a caller blocked in cancel.
        countDownLatch.countDown();
    }

    /**
     * On a nonzero SDK result, only code and enroll are set and no image is attached. On success,
     * the hand type, the first 8 ROI values, the image and the raw SDK result are stored.
     */
    private JXDetectResult detectImage(JXImage image, int palmType) {
        JXPalmDetectResult result = JXPalmSDK.detect(image, palmType);
        JXDetectResult detectResult = new JXDetectResult();
        detectResult.enroll = image.enroll;
        if (result.result != 0) {
            detectResult.code = result.result;
            return detectResult;
        }
        detectResult.code = 0;
        detectResult.handType = result.handType;
        // Exactly 8 ints are copied, so result.roi must hold at least 8 entries.
        int[] rect = new int[8];
        for (int i = 0; i < rect.length; i ++) {
            rect[i] = result.roi[i];
        }
        detectResult.setDetectResult(rect, image);
        detectResult.detectInfo = result;
        return detectResult;
    }

    private static JXPalmPairMatchListener sMatchListener = null;
    private static JXPalmPairEnrollListener sEnrollListener = null;

    /**
     * Both fields are volatile so that cancel, called from another thread, sees run's latch and
     * run sees the flag.
     */
    private volatile CountDownLatch countDownLatch = null;
    private volatile boolean isCancel = false;

    public interface JXDetectedListener {
        public void onPalmDetected(JXDetectResult rgbResult, JXDetectResult irResult);
    }
}
