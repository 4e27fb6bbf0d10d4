/*
 * Drives a USB palm reader as a process-wide singleton. openDevice claims the first interface,
 * records its bulk endpoints, sends a control-state request and reads a 64-byte config whose byte
 * 11 becomes the distance bias. capture resets the data endpoint, requests one image, reads
 * exactly grayImageLen bytes from the bulk IN endpoint and rotates them into the caller's array.
 * The open flag is static, and every device call uses mUsbDeviceConnection, so openDevice has to
 * succeed first. Status results are DEVICE_ERROR ordinals.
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

public class JXAndroid915Device extends JXPalmDevice {
    private final String TAG = JXAndroid915Device.class.getSimpleName();
    private static JXAndroid915Device sPalmDevice = null;
    /**
     * Static and shared by every instance. It turns true only at the end of a successful
     * openDevice and false in closeDevice, and capture checks it before touching the device.
     */
    private static boolean isDeviceOpen = false;

    private final static int PVD_CMD_GET_SINGLE_IMG = 0x10;
    private final static int PVD_CMD_SET_IR_LED = 0x15;
    private final static int PVD_CMD_SET_RGB_LED = 0x17;
    private final static int PVD_CMD_GET_DEVICE_CFG = 0x1E;
    private final static int PVD_CMD_RESET_DAT_EP = 0x1D;
    private final static int PVD_CMD_GET_PALM_HEIGHT = 0x32;
    private final static int PVD_CMD_SET_CTL_STATE = 0x22;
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
     * Subtracted from each raw distance. It stays 20 until a successful open replaces it with
     * config byte 11.
     */
    private int mTofBias = 20;
    private int mDeviceType = 0;

    private JXAndroid915Device() {
        mUsbManager = null;
        mUsbInterface = null;
        mUsbDeviceConnection = null;
    }

    public static JXPalmDevice getInstance() {
        // Takes this class's lock, so the instance is built at most once even under concurrent
        // calls.
        synchronized (JXAndroid915Device.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXAndroid915Device();
            }
        }
        return sPalmDevice;
    }

    @Override
    public int init() {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    @Override
    public synchronized int openDevice(Context context, UsbDevice device){
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Log.e(TAG, "getInterfaceCount " + device.getInterfaceCount());
        // 只取第一个接口
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            mUsbInterface = device.getInterface(i);
            Log.e(TAG, "mUsbInterface class:" + mUsbInterface.getInterfaceClass());
            break;
        }

        if (mUsbInterface != null) {
            for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
                UsbEndpoint point = mUsbInterface.getEndpoint(i);
                Log.e(TAG, "mUsbInterface point " + point.getDirection() +
                        " " + point.getType());
                // Only bulk endpoints are kept. When several share a direction, the last one
                // listed wins.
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
            // If claimInterface fails, the connection is closed and OPEN_DEVICE_FAIL returned.
            mUsbDeviceConnection = mUsbManager.openDevice(device);
            if(mUsbDeviceConnection == null) {
                return JXPalmDevice.DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
            } else if(mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
                Log.e(TAG, "找到设备接口");
            }else {
                mUsbDeviceConnection.close();
                return JXPalmDevice.DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
            }
        } else {
            return JXPalmDevice.DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();
        }

        // setCtlState always returns 0 and its result is ignored here, so a failure of that
        // request shows only in the log.
        setCtlState();

        // The config must arrive in full. On failure the connection is closed, GET_CFG_FAIL is
        // returned and the open flag stays false.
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
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_PALM_HEIGHT, 0, 0,
                data, data.length, 2000);
        if (ret != data.length) {
            return -1;
        }
        
        // 字节按无符号处理需与上 0xFF，低字节在前
        int dist = (data[0] & 0xFF) | ( (data[1] & 0xFF) << 8 );
        // Bytes {0x2C,0x01} give 300, and minus a bias of 20 that is 280, inside 30..800. A raw 40
        // gives 20, which is raised to 30. A failed read returns -1, below the clamped range, so
        // callers can tell it apart.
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
        
        // 数据传输断点复位  
        int ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_RESET_DAT_EP, 0, 0, null, 0, 2000); 
        // The endpoint reset has to succeed before the single-image command is sent. No IR LED
        // step runs here, and each negative result has its own error code.
        if (ret < 0) {
            return JXPalmDevice.DEVICE_ERROR.RESET_POINT_CMD_FAIL.ordinal();
        }

        ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_GET_SINGLE_IMG, 0, 0, null, 0, 2000);
        if (ret < 0) {
            return JXPalmDevice.DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
        }

        RawImage915 rawImage = RawImage915.obtain();
        // The read requests grayImageLen bytes and accepts only all of them, for example 307200
        // for a 480x640 frame. Any shorter count, or a failure, recycles the buffer and returns
        // READ_IMAGE_ERROR.
        int len = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, rawImage.data, grayImageLen, 8000);
        if (len != grayImageLen) {
            rawImage.recycle();
            return JXPalmDevice.DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
        } else {
            // The raw data goes straight to rotateImage90 with no YUV conversion step, and the
            // buffer is recycled once the rotated copy has been written.
            JXImageUtil.rotateImage90(rawImage.data, outGrayImage);
            rawImage.recycle();
        }

        return JXPalmDevice.DEVICE_ERROR.SUCCESS.ordinal();
    }

    @Override
    public synchronized int setLED(int red, int green, int blue) {
        byte[] ledByte = {0, 1, 0};
        // The colours are packed into the request as value red + green*256 and index blue. The
        // method returns the raw transfer result, negative on failure.
        return mUsbDeviceConnection.controlTransfer(0x40, 
                PVD_CMD_SET_RGB_LED, red + (green << 8), blue, ledByte, 0, 2000);
    }

    @Override
    public synchronized boolean isOpen() {
        return isDeviceOpen;
    }

    /**
     * The config counts only if exactly 64 bytes come back. The requested and received lengths are
     * logged either way.
     */
    private synchronized byte[] getDeviceCfg() {
        byte[] pbData = new byte[64];
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_DEVICE_CFG, 0, 0, 
                pbData, pbData.length, 2000);
        Log.e(TAG, "getDeviceCfg length " + pbData.length + " " + ret);
        if(ret != pbData.length){
            return null;
        }
        return pbData;
    }
    
    private synchronized int setCtlState() {
        byte[] pbData = new byte[64];
        // Sends the request with value 1 and a data length of 0. The transfer count is only
        // logged.
        int ret = mUsbDeviceConnection.controlTransfer(0x40, PVD_CMD_SET_CTL_STATE, 1, 0, 
                pbData, 0, 2000);
        Log.e(TAG, "setCtlState " + pbData.length + " " + ret);
        return 0;
    }

    @Override
    public String getDeviceFWVersion() {
        byte[] buffer = new byte[64];
        // A device-to-host request for up to 64 bytes: a positive count turns the buffer into a
        // string through byteArrayToString, and anything else yields an empty string. Unlike most
        // methods here, this one is not synchronized.
        int ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_CMD_GET_FW_VERSION, 1, 0, buffer, buffer.length, 2000);
        if (ret > 0) {
            return byteArrayToString(buffer);
        } else {
            return "";
        }
    }
}
