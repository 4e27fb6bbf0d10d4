package com.lorbelor.palm;

/** Settings of the capture thread. */
public class JXPalmConfig {
    private static volatile int minVerifyBrightness = 40;
    private static volatile boolean showPrint = true;

    /** Frames whose palm is darker than this (mean gray level) count as no palm. */
    public static void setMinVerifyBrightness(int brightness) {
        minVerifyBrightness = brightness;
    }

    public static int getMinVerifyBrightness() {
        return minVerifyBrightness;
    }

    /** Whether the print image handed to onCapture shows the frame or stays blank. */
    public static void setShowPrint(boolean show) {
        showPrint = show;
    }

    public static boolean isShowPrint() {
        return showPrint;
    }
}
