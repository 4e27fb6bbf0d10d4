/*
 * The palm scanner driver that JXPalmApi drives: JXAndroid915OTGDevice, JXAndroid915Device and
 * JXAndroid910Device extend it. Status results are DEVICE_ERROR ordinals, so 0 is success.
 */
package com.lorbelor.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;

public abstract class JXPalmDevice {

    public enum DEVICE_ERROR {
        SUCCESS,
        INTERFACE_NOT_FOUND,
        END_POINT_IN_NOT_FOUND,
        OPEN_DEVICE_FAIL,
        GET_CFG_FAIL,
        DEVICE_NOT_OPEN,
        RESET_POINT_CMD_FAIL,
        OPEN_IR_CMD_FAIL,
        CAPTURE_CMD_FAIL,
        READ_IMAGE_ERROR
    }

    public abstract int init();

    public abstract int destroy();

    public abstract boolean isOpen();

    public abstract int openDevice(Context context, UsbDevice usbDevice);

    public abstract int closeDevice();

    /** Palm height above the sensor, or -1 when it can't be read. */
    public abstract int getDistance();

    /** Reads one frame into grayData (length bytes), turned upright. */
    public abstract int capture(byte[] grayData, int length);

    public abstract int setLED(int r, int g, int b);

    public abstract String getDeviceFWVersion();

    public String getDeviceSerialNumber() {
        return "";
    }

    /** The device answers NUL-padded ASCII text. */
    protected static String byteArrayToString(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.US_ASCII).trim();
    }
}
