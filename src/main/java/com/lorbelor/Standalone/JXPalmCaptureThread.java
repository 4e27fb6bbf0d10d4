/*
 * Turns scanner frames into distance, capture, enroll and match callbacks on one background
 * thread. JXPalmApi creates and starts it, stops it through finish(), and shares its enrolling
 * flag, enrollSession counter and listeners, which the loop rereads every frame; the loop pauses
 * FRAME_INTERVAL_MS between frames. The stable-frame count, last rectangle and seen session are
 * used only by this thread, and its one write back to the api is clearing enrolling once a feature
 * is handed on.
 */
package com.lorbelor.Standalone;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmFeature;
import com.lorbelor.palm.JXPalmNative;

/**
 * Reads the palm height and a frame from the scanner, reports both, then serves enrolling when
 * it is armed, else the match listener; until finish() is called.
 */
public class JXPalmCaptureThread extends Thread {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;
    /** Enroll tips, as the demo's RegisterActivity names them. */
    public static final int TIP_KEEP_PALM_STABLE = 5;
    public static final int TIP_CAP_SUCCESS = 20;
    public static final int TIP_ENROLL_FINISH = 100;
    /** Frames in a row in which the palm must stay still before its feature is enrolled. */
    private static final int STABLE_FRAMES = 2;
    private static final long FRAME_INTERVAL_MS = 40;

    public interface PalmCaptureListener {
        void onDistance(int distance);

        /** code: the device's capture result; both images are given on every frame. */
        void onCapture(int code, JXImage vein, JXImage print);
    }

    private final JXPalmApi api;
    private final JXPalmDevice device;
    /**
     * Volatile because JXPalmApi.startCapture may swap the listener from another thread while the
     * loop runs.
     */
    private volatile PalmCaptureListener captureListener;
    private volatile boolean running = true;
    /**
     * Starts at -1, which differs from the api's starting count, so the first frame served for
     * enrolling always resets the count.
     */
    private int enrollSession = -1;
    private int stableFrames;
    private int[] lastRect;

    JXPalmCaptureThread(JXPalmApi api, JXPalmDevice device, PalmCaptureListener listener) {
        super("JXPalmCaptureThread");
        this.api = api;
        this.device = device;
        this.captureListener = listener;
    }

    void setCaptureListener(PalmCaptureListener listener) {
        captureListener = listener;
    }

    void finish() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            int distance = device.getDistance();
            JXImage vein = new JXImage(WIDTH, HEIGHT, 1);
            // The buffer length passed is WIDTH * HEIGHT = 307,200; the result code reaches the
            // listener whether or not it is a success.
            int code = device.capture(vein.getData(), WIDTH * HEIGHT);
            JXImage print = new JXImage(WIDTH, HEIGHT, 1);
            // Without the print option the print image keeps its freshly constructed contents.
            if (JXPalmConfig.isShowPrint()) {
                System.arraycopy(vein.getData(), 0, print.getData(), 0, WIDTH * HEIGHT);
            }
            // Read once so both callbacks of a frame go to the same listener.
            PalmCaptureListener listener = captureListener;
            if (listener != null && running) {
                listener.onDistance(distance);
                listener.onCapture(code, vein, print);
            }
            // Detection, enrolling and matching run only on a successful capture and while the
            // thread is still running.
            if (code == JXPalmDevice.DEVICE_ERROR.SUCCESS.ordinal() && running) {
                JXPalmNative.Detection palm = JXPalmNative.detect(vein.getData(), WIDTH, HEIGHT, distance,
                        JXPalmConfig.getMinVerifyBrightness());
                JXPalmEnrollListener enroll = api.enrollListener;
                // An armed enroll with a listener takes the frame; otherwise it goes to matching,
                // which does nothing without a match listener.
                if (api.enrolling && enroll != null) {
                    serveEnroll(enroll, palm, vein);
                } else {
                    serveMatch(api.matchListener, palm, vein);
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt during the pause ends the thread at once.
                return;
            }
        }
    }

    private void serveEnroll(JXPalmEnrollListener listener, JXPalmNative.Detection palm, JXImage image) {
        // A new startEnroll since the last served frame clears the count and the last rectangle.
        if (enrollSession != api.enrollSession) {
            enrollSession = api.enrollSession;
            stableFrames = 0;
            lastRect = null;
        }
        // A non-zero tip from detection is passed on unchanged and restarts the stable count.
        if (palm.tip != 0) {
            stableFrames = 0;
            lastRect = null;
            listener.onEnroll(1, palm.tip, null, image);
            return;
        }
        boolean moved = lastRect != null && !JXPalmNative.isStill(lastRect, palm.rect);
        lastRect = palm.rect;
        stableFrames = moved ? 0 : stableFrames + 1;
        if (stableFrames < STABLE_FRAMES) {
            listener.onEnroll(1, moved ? TIP_KEEP_PALM_STABLE : TIP_CAP_SUCCESS, null, image);
            return;
        }
        // Disarmed before the callback, so the next frame goes to matching unless startEnroll is
        // called again.
        api.enrolling = false;
        listener.onEnroll(0, TIP_ENROLL_FINISH, new JXPalmFeature(JXPalmNative.extract(image.getData(), WIDTH,
                HEIGHT, palm), palm.handType), image);
    }

    private void serveMatch(JXPalmMatchListener listener, JXPalmNative.Detection palm, JXImage image) {
        if (listener == null) {
            return;
        }
        if (palm.tip != 0) {
            listener.onDetected(1, null, image);
            return;
        }
        // On a detected palm the listener hears onDetected, onLiveness and onMatch in that order,
        // with a feature extracted from this frame.
        listener.onDetected(0, palm.rect, image);
        listener.onLiveness(0, palm.liveness);
        listener.onMatch(0, new JXPalmFeature(JXPalmNative.extract(image.getData(), WIDTH, HEIGHT, palm),
                palm.handType), image);
    }
}
