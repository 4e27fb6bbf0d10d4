package com.lorbelor.device;

import android.hardware.usb.UsbDevice;

/** What JXPalmUSBManager reports about the palm scanner. */
public interface JXPalmUSBManagerListener {
    /** result 0: permission granted; any other value: refused. */
    void onCheckPermission(int result, UsbDevice device);

    void onUSBArrived(UsbDevice device);

    void onUSBRemoved(UsbDevice device);
}
