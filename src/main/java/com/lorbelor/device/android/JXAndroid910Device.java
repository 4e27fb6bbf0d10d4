/*
 * Drives a USB palm reader as a process-wide singleton. openDevice claims the first interface,
 * records its bulk endpoints, opens the connection and reads a 64-byte config whose byte 11
 * becomes the distance bias. getDistance and capture then send control requests over that
 * connection, and capture pulls the raw frame through the bulk IN endpoint and passes it to
 * JXImageUtil. Every method except init, destroy and isOpen uses mUsbDeviceConnection, so
 * openDevice has to succeed first. Status results are DEVICE_ERROR ordinals.
 */
package com.lorbelor.device.android;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.tool.JXImageUtil;

public class JXAndroid910Device extends JXPalmDevice {
    private final String TAG = JXAndroid910Device.class.getSimpleName();
    private static JXAndroid910Device sPalmDevice = null;
    /**
     * Static, so every instance shares it. Only a fully successful openDevice sets it, and
     * closeDevice clears it; capture refuses to run while it is false.
     */
    private static boolean isDeviceOpen = false;

    private final static int PVD_CMD_GET_SINGLE_IMG = 0x10;
    private final static int PVD_CMD_SET_IR_LED = 0x15;
    private final static int PVD_VCMD_SET_RGB_LED = 0x17;
    private final static int PVD_CMD_GET_DEVICE_CFG = 0x1E;
    private final static int PVD_CMD_RESET_DAT_EP = 0x1D;
    private final static int PVD_CMD_GET_PALM_HEIGHT = 0x32;
    private final static int PVD_CMD_GET_FW_VERSION = 0x20;

    private final static int PVD_RAW_IMG_COLS = 480;
    private final static int PVD_RAW_IMG_ROWS = 640;

    private UsbManager mUsbManager;
    private UsbInterface mUsbInterface;
    private UsbEndpoint mUsbEpIn;
    private UsbEndpoint mUsbEpOut;
    private UsbDeviceConnection mUsbDeviceConnection;

    private byte[] mSerialNumber;
    private byte[] mFvdParams;

    private final int MAX_DISTANCE = 800;
    private final int MIN_DISTANCE = 30;
    /**
     * Subtracted from every raw distance reading. The default of 20 is replaced by config byte 11
     * on each successful open.
     */
    private int mTofBias = 20;
    private int mDeviceType = 0;

    private JXAndroid910Device() {
        mUsbManager = null;
        mUsbInterface = null;
        mUsbDeviceConnection = null;
    }

    public static JXPalmDevice getInstance() {
        // Locks JXPalmDevice.class rather than this class, so it contends with any other code
        // holding that lock. The instance is created at most once.
        synchronized (JXPalmDevice.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXAndroid910Device();
            }
        }
        return sPalmDevice;
    }

    /**
     * Returns the buffer only when exactly 64 bytes arrive. A short or failed transfer gives null,
     * which openDevice reports as GET_CFG_FAIL.
     */
    private synchronized byte[] getDeviceCfg() {
        byte[] pbData = new byte[64];
        int ret = mUsbDeviceConnection.controlTransfer(0x80, PVD_CMD_GET_DEVICE_CFG,  0, 0, pbData, pbData.length, 2000);
        if(ret != pbData.length){
            return null;
        }
        return pbData;
    }

    @Override
    public synchronized int init() {
        return 0;
    }

    @Override
    public synchronized int destroy() {
        return 0;
    }

    @Override
    public synchronized boolean isOpen() {
        return isDeviceOpen;
    }

    /*
      打开设备接口
     */
    @Override
    public synchronized int openDevice(Context context, UsbDevice device){
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // 只取第一个接口
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            mUsbInterface = device.getInterface(i);
            break;
        }

        if (mUsbInterface != null) {
            for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
                UsbEndpoint point = mUsbInterface.getEndpoint(i);
                // Only bulk endpoints are kept. If several share a direction, the last one in the
                // list wins.
                if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                        mUsbEpIn = mUsbInterface.getEndpoint(i);
                    }else {
                        mUsbEpOut = mUsbInterface.getEndpoint(i);
                    }
                }
            }
            if(mUsbEpIn == null) {
                return JXPalmDevice.DEVICE_ERROR.END_POINT_IN_NOT_FOUND.ordinal();
            }
            // The returned codes are enum ordinals, so reordering DEVICE_ERROR changes the numbers
            // callers see.
            mUsbDeviceConnection = mUsbManager.openDevice(device);
            if(mUsbDeviceConnection == null) {
                return JXPalmDevice.DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
            } else if(!mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
                mUsbDeviceConnection.close();
                return JXPalmDevice.DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
            }
        } else {
            return JXPalmDevice.DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();
        }
 
        // The config is read only once a connection exists. On failure the connection is closed
        // and the open flag stays false.
        byte[] rgbCfgBytes = getDeviceCfg();
        if(rgbCfgBytes == null) {
            Log.e(TAG, "获取设备参数失败");
            mUsbDeviceConnection.close();
            return JXPalmDevice.DEVICE_ERROR.GET_CFG_FAIL.ordinal();
        } else{
            mTofBias = rgbCfgBytes[11] & 0xFF;
        }

        isDeviceOpen = true;
        return  JXPalmDevice.DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    public synchronized int closeDevice() {
        if(mUsbDeviceConnection != null){
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        isDeviceOpen = false;
        return 0;
    }

    @Override
    public synchronized int getDistance() {
        byte[] data = new byte[2];
        int ret = mUsbDeviceConnection.controlTransfer(0x80, PVD_CMD_GET_PALM_HEIGHT, 0, 0, data, data.length, 2000);
        if (ret != data.length) {
            return -1;
        }

        // 字节按无符号处理需与上 0xFF，低字节在前
        int dist = (data[0] & 0xFF) | ( (data[1] & 0xFF) << 8 );
        // The raw value is little-endian unsigned. Bytes {0x2C,0x01} give 300, and minus a bias of
        // 20 that is 280, inside 30..800. A raw 40 gives 20, which is raised to 30. A failed read
        // returns -1, outside that range, so callers can tell it apart.
        dist -= mTofBias;
        dist = Math.min(dist, MAX_DISTANCE);
        dist = Math.max(dist, MIN_DISTANCE);
        return dist;
    }

    @Override
    public synchronized int capture(byte[] outGrayImage, int grayImageLen){
        if (!isDeviceOpen) {
            return JXPalmDevice.DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
        }
        
        // 断点复位
        int ret = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT, PVD_CMD_RESET_DAT_EP, 0, 0, null, 0, 2000);
        // The capture steps run in order: endpoint reset, IR LED on, single-image command, then
        // the bulk read. A negative result at any step stops there with that step's own code.
        if (ret < 0) {
            return JXPalmDevice.DEVICE_ERROR.RESET_POINT_CMD_FAIL.ordinal();
        } 
        
        // 打开红外灯
        byte[] ledInfo = new byte[1];
        // The one-byte payload 1 goes with the IR LED command.
        ledInfo[0] = 1;

        ret = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT, PVD_CMD_SET_IR_LED, 0, 0, ledInfo, 1, 2000);
        if (ret < 0) {
            return JXPalmDevice.DEVICE_ERROR.OPEN_IR_CMD_FAIL.ordinal();
        }

        ret = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT, PVD_CMD_GET_SINGLE_IMG, 0, 0, null, 0, 2000);
        if (ret < 0) {
            return JXPalmDevice.DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
        }

        RawImage910 rawImage = RawImage910.obtain();
        // The read asks for up to 480*640 = 307200 bytes and passes only when exactly twice
        // grayImageLen arrive, for example grayImageLen 153600. The buffer from obtain is recycled
        // on both the success and failure paths.
        int len = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, rawImage.data, PVD_RAW_IMG_COLS * PVD_RAW_IMG_ROWS, 8000);
        if (len != grayImageLen * 2) {
            rawImage.recycle();
            return JXPalmDevice.DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
        } else {
            JXImageUtil.yuvToGrayRotateImage90(rawImage.data, outGrayImage);
            rawImage.recycle();
        }

        return JXPalmDevice.DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    public synchronized int setLED(int red, int green, int blue) {
        byte[] ledByte = {0, 1, 0};
        // Red and green are packed into the request value as red + green*256, and blue goes in the
        // index. The raw controlTransfer result is returned, not a DEVICE_ERROR ordinal.
        return mUsbDeviceConnection.controlTransfer(0x40,
                PVD_VCMD_SET_RGB_LED, red + (green << 8), blue, ledByte, 0, 2000);
    }

    @Override
    public String getDeviceFWVersion() {
        byte[] buffer = new byte[64];
        // A device-to-host request for up to 64 bytes: any positive transfer count turns the
        // buffer into a string through byteArrayToString, and zero or less gives an empty string.
        // Unlike its neighbours, this method is not synchronized.
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_FW_VERSION, 1, 0, buffer, buffer.length, 2000);
        if (ret > 0) {
            return byteArrayToString(buffer);
        } else {
            return "";
        }
    }
}
