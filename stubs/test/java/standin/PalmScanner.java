/*
 * STAND-IN for the USB palm-vein scanner that JXAndroid915OTGDevice drives. A run plugs it in and
 * out, decides whether permission is granted, and places a palm image on it (upright, 480x640
 * gray, as the SDK hands frames on) at a height, or takes it away: then the height reads far and
 * the frame is dark. The connection answers the driver's vendor requests: control state, the
 * 64-byte configuration (byte 11: the distance bias), the palm height, endpoint reset, single
 * image, firmware and serial, and serves the frame as the sensor's raw 640x480 landscape frame in
 * chunked bulk reads from the capture endpoint 0x81 (0x83 is the other IN endpoint).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;

public final class PalmScanner {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;
    /** Distance bias in the configuration block; the driver subtracts it from each raw height. */
    public static final int BIAS = 20;
    public static final int FAR = 900;

    private static volatile boolean grantOnRequest = true;
    private static volatile boolean plugged;
    private static volatile byte[] palm;
    private static volatile int palmHeight;
    private static UsbDevice device;

    private PalmScanner() {
    }

    public static synchronized UsbDevice device() {
        if (device == null) {
            UsbInterface usbInterface = new UsbInterface(0, 0, "palm", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            usbInterface.setEndpoints(new UsbEndpoint[] {
                    new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                    new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
            UsbConfiguration configuration = new UsbConfiguration(1, "palm", 0x80, 50);
            configuration.setInterfaces(new UsbInterface[] {usbInterface});
            device = new UsbDevice.Builder(DEVICE_NAME, 0x2109, 0x0960, 0, 0, 0, "Palm", "Palm scanner 960",
                    "1.00", new UsbConfiguration[] {configuration}, "SN0960", false, false, false, false, false)
                    .build(new IUsbSerialReader.Default());
        }
        return device;
    }

    /** Whether the next permission request is granted. */
    public static void grantOnRequest(boolean grant) {
        grantOnRequest = grant;
    }

    static boolean grantsPermission() {
        return grantOnRequest;
    }

    /** Attaches the scanner; permission is already held when granted is true. */
    public static void plugIn(Context context, boolean granted) {
        plugged = true;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device(), granted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device()));
    }

    public static void unplug(Context context) {
        plugged = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device()));
    }

    /** Holds an upright WIDTH x HEIGHT gray image over the sensor, height mm above it. */
    public static void place(byte[] image, int height) {
        palmHeight = height;
        palm = image;
    }

    public static void takeAway() {
        palm = null;
    }

    /** The open scanner: what the driver reads and sends. */
    public static final class Connection extends UsbDeviceConnection {
        private final byte[] frame = new byte[WIDTH * HEIGHT];
        private int served = frame.length;
        private boolean open = true;

        public Connection(UsbDevice device) {
            super(device);
        }

        @Override
        public boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return plugged;
        }

        @Override
        public void close() {
            open = false;
        }

        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                int timeout) {
            return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
        }

        @Override
        public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int offset, int length, int timeout) {
            if (!open || !plugged) {
                return -1;
            }
            switch (request) {
                case 0x1E: // device configuration
                    buffer[offset + 11] = (byte) BIAS;
                    return length;
                case 0x32: { // palm height
                    int raw = palm != null ? palmHeight + BIAS : FAR;
                    buffer[offset] = (byte) raw;
                    buffer[offset + 1] = (byte) (raw >> 8);
                    return 2;
                }
                case 0x10: // single image: the sensor takes the frame now
                    takeFrame();
                    return 0;
                case 0x20: // firmware version
                    return text("FW-960-1.0", buffer, offset, length);
                case 0x45: // serial number
                    return text("SN0960", buffer, offset, length);
                default: // control state, endpoint reset, LEDs
                    return length;
            }
        }

        private static int text(String text, byte[] buffer, int offset, int length) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            int n = Math.min(bytes.length, length);
            System.arraycopy(bytes, 0, buffer, offset, n);
            return length;
        }

        /** The raw landscape frame: the SDK turns it back 90 degrees clockwise. */
        private void takeFrame() {
            byte[] image = palm;
            for (int y = 0; y < WIDTH; y++) {
                for (int x = 0; x < HEIGHT; x++) {
                    frame[y * HEIGHT + x] = image == null ? 0 : image[x * WIDTH + (WIDTH - 1 - y)];
                }
            }
            served = 0;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Override
        public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                int timeout) {
            if (!open || !plugged || endpoint.getAddress() != 0x81 || served >= frame.length) {
                return -1;
            }
            int n = Math.min(length, frame.length - served);
            System.arraycopy(frame, served, buffer, offset, n);
            served += n;
            return n;
        }
    }
}
