package com.lorbelor.palm;

import android.os.Build;

import com.lorbelor.device.JXPalmDevice;

import org.json.JSONObject;

/** The SDK's licence: this device's identity, and the check that a scanner is licensed. */
public class JXLicense {
    public static final int LICENSE_OK = 0;
    public static final int NO_SERIAL_NUMBER = 1;
    public static final int NO_LICENSE = 2;

    /** This device's identity as JSON text; JXAuthen sends it to the licence server. */
    public static String getFingerPrint() {
        try {
            return new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("fingerprint", Build.FINGERPRINT)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * A scanner is licensed only by a licence that the licence server issued for it; none is
     * installed here, so the check answers NO_LICENSE for every scanner that reports a serial.
     */
    public static int authenByDevice(JXPalmDevice device) {
        String serial = device.getDeviceSerialNumber();
        if (serial == null || serial.isEmpty()) {
            return NO_SERIAL_NUMBER;
        }
        return NO_LICENSE;
    }
}
