/*
 * STAND-IN (Robolectric shadow) for the system's UsbManager with the palm scanner attached:
 * answers requestPermission as PalmScanner says (grant or refuse, then the system's broadcast to
 * the caller's PendingIntent), and opens the scanner as a PalmScanner.Connection.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPalmUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        boolean granted = PalmScanner.grantsPermission();
        if (granted) {
            grantPermission(device);
        }
        Intent fillIn = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return PalmScanner.DEVICE_NAME.equals(device.getDeviceName()) ? new PalmScanner.Connection(device) : null;
    }
}
