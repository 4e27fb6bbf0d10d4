/*
 * Tests the USB drivers and JXPalmUSBManager against PalmScanner. The OTG driver opens the
 * scanner, reads its serial number, and returns the placed image and its distance. The 910 and 915
 * drivers read the firmware version. The manager's listener writes arrivals, removals and
 * permission results as strings into events, and the tests compare the whole list in order.
 * tearDown closes the OTG singleton, unplugs the scanner and sets grant-on-request back to true,
 * since the permission test turns it off.
 */
package com.lorbelor.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import com.lorbelor.device.android.JXAndroid910Device;
import com.lorbelor.device.android.JXAndroid915Device;
import com.lorbelor.device.android.JXAndroid915OTGDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.PalmScanner;
import support.PalmImages;

@RunWith(RobolectricTestRunner.class)
public class JXPalmDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final JXPalmUSBManagerListener listener = new JXPalmUSBManagerListener() {
        @Override
        public void onCheckPermission(int result, UsbDevice device) {
            // A permission event records the result code and the device name, so a refusal (-1)
            // and a grant (0) can be told apart.
            events.add("permission " + result + " " + device.getDeviceName());
        }

        @Override
        public void onUSBArrived(UsbDevice device) {
            events.add("arrived");
        }

        @Override
        public void onUSBRemoved(UsbDevice device) {
            events.add("removed");
        }
    };

    @After
    public void tearDown() {
        JXAndroid915OTGDevice.getInstance().closeDevice();
        PalmScanner.takeAway();
        PalmScanner.grantOnRequest(true);
    }

    @Test
    public void otgDriverOpensAndCapturesThePlacedImageUpright() {
        PalmScanner.plugIn(app, true);
        JXPalmDevice device = JXAndroid915OTGDevice.getInstance();
        // openDevice returns 0 on success.
        assertEquals(0, device.openDevice(app, PalmScanner.device()));
        assertEquals("SN0960", device.getDeviceSerialNumber());

        byte[] palm = PalmImages.leftPalm(1);
        PalmScanner.place(palm, 200);
        // One byte per pixel, WIDTH times HEIGHT; capture fills the buffer in place.
        byte[] frame = new byte[PalmImages.WIDTH * PalmImages.HEIGHT];
        assertEquals(0, device.capture(frame, frame.length));
        // The frame equals the placed bytes exactly, so the driver returns the image unrotated and
        // unmirrored.
        assertArrayEquals(palm, frame);
        assertEquals(200, device.getDistance());

        PalmScanner.takeAway();
        // With no palm on the scanner, capture still returns 0, but with an all-zero frame and a
        // distance of 800.
        assertEquals(0, device.capture(frame, frame.length));
        assertArrayEquals(new byte[frame.length], frame);
        assertEquals(800, device.getDistance());

        device.closeDevice();
        // After closing, capture fails with the ordinal of DEVICE_NOT_OPEN.
        assertEquals(JXPalmDevice.DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal(), device.capture(frame, frame.length));
    }

    @Test
    public void builtInDriversReadTheFirmwareVersion() {
        PalmScanner.plugIn(app, true);
        // Each built-in driver is opened and closed in turn against the same plugged-in scanner.
        for (JXPalmDevice device : List.of(JXAndroid910Device.getInstance(), JXAndroid915Device.getInstance())) {
            assertEquals(0, device.openDevice(app, PalmScanner.device()));
            assertEquals("FW-960-1.0", device.getDeviceFWVersion());
            device.closeDevice();
        }
    }

    @Test
    public void permissionIsAskedForAndItsAnswerReported() {
        JXPalmUSBManager manager = new JXPalmUSBManager(app, listener);
        // The receiver is registered before the scanner is plugged in, so the arrival broadcast is
        // recorded as "arrived".
        manager.registerUSBPermissionReceiver();
        // Plugged in with false: permission is not held yet, so initUSBPermission has to ask for
        // it.
        PalmScanner.plugIn(app, false);
        // Idling the main looper delivers the pending broadcast to the receiver.
        ShadowLooper.idleMainLooper();
        PalmScanner.grantOnRequest(false);
        // A refused request is reported as "permission -1".
        manager.initUSBPermission();
        ShadowLooper.idleMainLooper();
        PalmScanner.grantOnRequest(true);
        manager.initUSBPermission();
        ShadowLooper.idleMainLooper();
        // Now held: reported at once.
        manager.initUSBPermission();
        // Expected order: arrival, refused, granted on request, then granted at once.
        assertEquals(List.of("arrived", "permission -1 " + PalmScanner.DEVICE_NAME,
                "permission 0 " + PalmScanner.DEVICE_NAME, "permission 0 " + PalmScanner.DEVICE_NAME), events);
    }

    @Test
    public void unplugAndPlugAreReported() {
        JXPalmUSBManager manager = new JXPalmUSBManager(app, listener);
        manager.registerUSBPermissionReceiver();
        PalmScanner.plugIn(app, true);
        // Unplugging is reported as "removed" once the broadcast is delivered.
        PalmScanner.unplug(app);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("arrived", "removed"), events);
        // With the scanner gone there is nothing to ask for.
        manager.initUSBPermission();
        // The count stays at 2, so no permission event was produced.
        assertEquals(2, events.size());
    }
}
