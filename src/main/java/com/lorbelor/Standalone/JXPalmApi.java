package com.lorbelor.Standalone;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.lorbelor.Multimodal.JXPalmMatchResult;
import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.device.android.JXAndroid915OTGDevice;
import com.lorbelor.palm.JXPalmNative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The palm SDK's entry point: opens the scanner, runs the capture thread that serves the match
 * and enroll listeners, and keeps the groups of enrolled palms in memory.
 */
public class JXPalmApi {
    /** The scanner of the 960 terminal, attached over USB OTG. */
    public static final String ANDROID_960_OTG_DEVICE = "ANDROID_960_OTG_DEVICE";

    private volatile JXPalmDevice device;
    private JXPalmCaptureThread captureThread;
    volatile JXPalmMatchListener matchListener;
    volatile JXPalmEnrollListener enrollListener;
    /** Armed by startEnroll, disarmed by cancelEnroll or once a feature was handed on. */
    volatile boolean enrolling;
    /** Bumped by startEnroll so that the capture thread starts counting stable frames anew. */
    volatile int enrollSession;

    private final Map<String, List<Palm>> groups = new HashMap<>();

    private static class Palm {
        final String userId;
        final byte[] feature;

        Palm(String userId, byte[] feature) {
            this.userId = userId;
            this.feature = feature;
        }
    }

    /** 0 on success, else the driver's error; a type that no driver serves gives -1. */
    public int initializeDevice(Context context, UsbDevice usbDevice, String type) {
        if (!ANDROID_960_OTG_DEVICE.equals(type)) {
            return -1;
        }
        stopCapture();
        JXPalmDevice palmDevice = JXAndroid915OTGDevice.getInstance();
        int ret = palmDevice.openDevice(context, usbDevice);
        if (ret == JXPalmDevice.DEVICE_ERROR.SUCCESS.ordinal()) {
            device = palmDevice;
        }
        return ret;
    }

    public int unInitializeDevice() {
        // Stopped first and outside the lock: the capture thread's listeners call palmMatch.
        stopCapture();
        JXPalmDevice palmDevice = device;
        device = null;
        if (palmDevice != null) {
            palmDevice.closeDevice();
        }
        return 0;
    }

    /** Starts the capture thread, or hands a running one the new listener. */
    public synchronized void startCapture(JXPalmCaptureThread.PalmCaptureListener listener) {
        if (device == null) {
            return;
        }
        if (captureThread != null && captureThread.isAlive()) {
            captureThread.setCaptureListener(listener);
            return;
        }
        captureThread = new JXPalmCaptureThread(this, device, listener);
        captureThread.start();
    }

    /** Stops the capture thread and waits for it; nothing happens when none runs. */
    public void stopCapture() {
        JXPalmCaptureThread thread;
        synchronized (this) {
            thread = captureThread;
            captureThread = null;
        }
        if (thread == null) {
            return;
        }
        thread.finish();
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setMatchListener(JXPalmMatchListener listener) {
        matchListener = listener;
    }

    public void setEnrollListener(JXPalmEnrollListener listener) {
        enrollListener = listener;
    }

    public void startEnroll() {
        enrollSession++;
        enrolling = true;
    }

    public void cancelEnroll() {
        enrolling = false;
    }

    /** Creates the group, or empties it. */
    public synchronized void initGroup(String group) {
        groups.put(group, new ArrayList<>());
    }

    public synchronized void addPalm(String group, String userId, int index, byte[] feature) {
        groups.computeIfAbsent(group, g -> new ArrayList<>()).add(new Palm(userId, feature));
    }

    public synchronized void delPalmByUserId(String group, String userId) {
        List<Palm> palms = groups.get(group);
        if (palms != null) {
            palms.removeIf(p -> p.userId.equals(userId));
        }
    }

    public synchronized void clearPalm(String group) {
        groups.remove(group);
    }

    /** The best-scoring palm of the group, or null for an empty group or no feature. */
    public synchronized JXPalmMatchResult palmMatch(String group, byte[] feature) {
        List<Palm> palms = groups.get(group);
        if (feature == null || palms == null || palms.isEmpty()) {
            return null;
        }
        JXPalmMatchResult best = null;
        for (Palm palm : palms) {
            int[] scores = JXPalmNative.compare(feature, palm.feature);
            if (best == null || Math.max(scores[0], scores[1]) > Math.max(best.printScore, best.veinScore)) {
                best = new JXPalmMatchResult(palm.userId, scores[0], scores[1]);
            }
        }
        return best;
    }
}
