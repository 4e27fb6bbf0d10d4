/*
 * Two broadcast receivers feed the listener: one turns the system's answer to a permission request
 * into a result code, the other passes on only the attach and detach events of scanners.
 * registerUSBPermissionReceiver has to run before initUSBPermission, or the later answer to a
 * request finds no receiver. initUSBPermission acts on the first scanner it finds in the device
 * list and on no other.
 */
package com.lorbelor.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

/**
 * Finds the palm scanner among the attached USB devices (the device whose first interface is
 * vendor-specific), asks for permission to use it, and reports the answer, plugging and
 * unplugging to its listener.
 */
public class JXPalmUSBManager {
    private static final String TAG = "JXPalmUSBManager";
    private static final String ACTION_USB_PERMISSION = "com.lorbelor.device.USB_PERMISSION";

    private final Context context;
    private final JXPalmUSBManagerListener listener;
    private final UsbManager usbManager;

    /**
     * Receives the broadcast that initUSBPermission's PendingIntent sends. A missing grant extra
     * reads as false, so it reports -1 (refused) the same as an explicit refusal.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            listener.onCheckPermission(granted ? 0 : -1, device);
        }
    };

    /**
     * The filter carries only the attach and detach actions, so the else branch is the detach
     * case. A null device, or one whose first interface is not vendor-specific, never reaches the
     * listener.
     */
    private final BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!isScanner(device)) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onUSBArrived(device);
            } else {
                listener.onUSBRemoved(device);
            }
        }
    };

    public JXPalmUSBManager(Context context, JXPalmUSBManagerListener listener) {
        this.context = context;
        this.listener = listener;
        // The context is kept for registering receivers and for building the permission intent.
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void registerUSBPermissionReceiver() {
        IntentFilter usbEvents = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbEvents.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 on, registerReceiver needs an explicit export flag. The permission receiver
        // is registered not exported, and the attach and detach receiver exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION),
                    Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(attachReceiver, usbEvents, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            context.registerReceiver(attachReceiver, usbEvents);
        }
    }

    /** Reports a granted permission at once, or asks the user and reports the answer later. */
    public void initUSBPermission() {
        // The loop returns after the first scanner, so with two scanners attached only one is
        // handled.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!isScanner(device)) {
                continue;
            }
            // An existing grant is reported at once on the caller's thread, and no request goes
            // out.
            if (usbManager.hasPermission(device)) {
                listener.onCheckPermission(0, device);
            } else {
                // setPackage limits the broadcast to this app, which matches the permission
                // receiver being registered not exported.
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                // Mutable: the system fills in the device and the answer.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return;
        }
        // With no scanner attached the listener hears nothing here. A scanner plugged in later
        // shows up through attachReceiver's onUSBArrived.
        Log.w(TAG, "no palm scanner attached");
    }

    /**
     * Only interface 0 is looked at. A device with no interfaces is never treated as a scanner.
     */
    private static boolean isScanner(UsbDevice device) {
        return device != null && device.getInterfaceCount() > 0
                && device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC;
    }
}
