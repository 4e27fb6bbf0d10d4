/*
 * Drives a USB palm-vein sensor over Android OTG as a lazily created singleton JXPalmDevice.
 * openDevice must run first: it takes the first interface, sorts its bulk endpoints, opens and
 * claims the connection, sends a control-state command, reads a 64-byte configuration block for
 * the distance offset, marks the device open, discards one frame and runs the license check. Later
 * queries are vendor control transfers on that shared connection with 2000 ms timeouts, and
 * capture adds chunked bulk reads. Methods that use the connection are synchronized on the
 * instance.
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
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXLicense;
import com.lorbelor.palm.OTGBuf;
import com.lorbelor.tool.JXImageUtil;

public class JXAndroid915OTGDevice extends JXPalmDevice {

  private final String TAG = JXAndroid915OTGDevice.class.getSimpleName();
  private static JXAndroid915OTGDevice sPalmDevice;

  /**
   * Static flag set only after a successful configuration read in openDevice and cleared by
   * closeDevice; capture checks it instead of the connection.
   */
  private static boolean isDeviceOpen = false;

  private final int MAX_DISTANCE = 800;
  private final int MIN_DISTANCE = 30;
  /**
   * Subtracted from every raw distance; starts at 20 and is replaced by configuration byte 11 when
   * openDevice succeeds.
   */
  private int mTofBias = 20;
  private int mDeviceType = 0;

  private byte[] mSerialNumber;
  private byte[] mFvdParams;

  private UsbManager mUsbManager = null;
  private UsbInterface mUsbInterface = null;
  private UsbEndpoint mUsbEpOut;
  /**
   * Bulk IN endpoint that capture reads image bytes from; every bulk IN endpoint not at 0x83 is
   * assigned here, so the last one found wins.
   */
  private UsbEndpoint mUsbEpInCapture;
  private UsbEndpoint mUsbEpIn;
  private UsbDeviceConnection mUsbDeviceConnection = null;

  private static final int PVD_CMD_GET_MODEL_KEY = 0x80;
  private static final int PVD_CMD_GET_DIGEST    = 0x82;

  private static final int PVD_CMD_GET_PALM_HEIGHT  = 0x32;  // tof距离值测试
  private static final int PVD_CMD_SET_RGB_LED     = 0x17;
  private static final int PVD_CMD_RESET_DAT_EP    = 0x1D;
  private static final int PVD_CMD_GET_SINGLE_IMG  = 0x10;
  private static final int PVD_CMD_SET_IR_LED      = 0x15;
  private static final int PVD_CMD_GET_DEVICE_CFG  = 0x1E;
  private static final int PVD_CMD_GET_FW_VERSION = 0x20;

  private static final int PVD_CMD_SET_CTL_STATE = 0x22;

  private static final int PVD_VCMD_GET_DEV_SERIAL = 0x45; 

  /**
   * clearBuf asks capture for 480 × 640 = 307200 bytes.
   */
  private static final int PVD_RAW_IMG_COLS = 480;
  private static final int PVD_RAW_IMG_ROWS = 640;

  private JXAndroid915OTGDevice() {

  }

  /**
   * Locking on the class keeps two first callers from creating two instances.
   */
  public static JXPalmDevice getInstance() {
    synchronized(JXAndroid915OTGDevice.class) {
      if(sPalmDevice == null) {
        sPalmDevice = new JXAndroid915OTGDevice();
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
  synchronized public int openDevice(Context context, UsbDevice usbDevice ) {
    mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    // 只使用第一个接口
    if (usbDevice.getInterfaceCount() > 0) {
      mUsbInterface = usbDevice.getInterface(0);
    }

    if (mUsbInterface == null) {
      return DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();
    }

    //查找输入输出端点
    for(int nIndex=0; nIndex <mUsbInterface.getEndpointCount(); nIndex++){
      UsbEndpoint usbEndpoint = mUsbInterface.getEndpoint(nIndex);
      // Only bulk endpoints are assigned; all other transfer types are skipped.
      if (usbEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
        continue;
      }
      //输入端点
      if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
        Log.e(TAG, "point " + usbEndpoint.getAddress());
        if (usbEndpoint.getAddress() == 0x83) {
          mUsbEpIn = mUsbInterface.getEndpoint(nIndex);
        } else {
          mUsbEpInCapture = mUsbInterface.getEndpoint(nIndex);
        }
      } else {
        mUsbEpOut = mUsbInterface.getEndpoint(nIndex);
      }
    }

    // Lets mUsbEpIn be used on a device whose only bulk IN endpoint is not at 0x83.
    if (mUsbEpIn == null) {
      mUsbEpIn = mUsbEpInCapture;
    }

    // Only the capture endpoint is required; a missing OUT endpoint is not checked.
    if (mUsbEpInCapture == null) {
      return DEVICE_ERROR.END_POINT_IN_NOT_FOUND.ordinal();
    }

    mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
    if (mUsbDeviceConnection == null) {
      return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
    }
    //占有usb设备接口
    if (mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
      Log.e(TAG, "找到设备接口");
    }else{
      mUsbDeviceConnection.close();
      return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
    }
    //设置状态
    setCtlState();

    // A failed read returns before isDeviceOpen is set, so capture keeps refusing to run.
    byte[] cfg = getDeviceCfg();
    if (cfg == null) {
      Log.e(TAG, "获取设备参数失败");
      mUsbDeviceConnection.close();
      return DEVICE_ERROR.GET_CFG_FAIL.ordinal();
    }

    // 使用byte读取会为负数
    mTofBias = cfg[11] & 0xFF;

    // Set before clearBuf because capture returns DEVICE_NOT_OPEN while this flag is false.
    isDeviceOpen = true;

    clearBuf();
    // 校验license 
    int code = JXLicense.authenByDevice(this);
    Log.e(TAG, "license code=" + code);

    return DEVICE_ERROR.SUCCESS.ordinal();
  }

  // 清理缓存，重新获取
  private void clearBuf() {
    // Reads one full frame with isForce true and ignores the result, draining queued data even if
    // the capture command is rejected.
    JXImage img = new JXImage(PVD_RAW_IMG_COLS, PVD_RAW_IMG_ROWS, 1);
    capture(img.getData(), img.width * img.height, true);
    img.recycle();
  }

  @Override
  synchronized public int closeDevice() {
    if (mUsbDeviceConnection != null) {
      mUsbDeviceConnection.close();
      mUsbDeviceConnection = null;
    }

    isDeviceOpen = false;
    return 0;
  }

  @Override
  synchronized public int getDistance() {
    if (mUsbDeviceConnection == null) {
      return -1;
    }

    // distance
    int length = 2;
    byte[] buf = new byte[length];
    // Request type 0xC0 is a vendor request from device to host; exactly two bytes must return or
    // -1 is reported.
    int ret = mUsbDeviceConnection.controlTransfer(0x00C0,
        PVD_CMD_GET_PALM_HEIGHT, 0, 0, buf, length, 2000);
    if (ret != length) {
      return -1;
    }
    // Little-endian value, bias removed, clamped to 30..800: bytes {0x2C, 0x01} give 300, minus 20
    // is 280; raw 40 becomes 30; raw 900 becomes 800.
    int height = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
    height = Math.min(height - mTofBias, MAX_DISTANCE);
    height = Math.max(height, MIN_DISTANCE);
    return height;
  }

  @Override
  public int capture(byte[] grayData, int imgDataLen) {
    return capture(grayData, imgDataLen, false);
  }

  synchronized public int capture(byte[] grayData, int imgDataLen, boolean isForce) {
    if (!isDeviceOpen) {
      return DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
    }

    // 重置采集缓存
    int ret = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, PVD_CMD_RESET_DAT_EP, 0, 0, null, 0, 2000);
    if (ret < 0) {
      return DEVICE_ERROR.RESET_POINT_CMD_FAIL.ordinal();
    }

    ret = mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, PVD_CMD_GET_SINGLE_IMG, 0, 0, null, 0, 2000);
    // With isForce set, a failed image command is ignored and the bulk reads still run.
    if (ret < 0 && !isForce) {	// 强制读取
      return DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
    }

    RawImage915 imgBuf = RawImage915.obtain();
    int dataGetLen = 0;
    int index = 0;
    int transLen = 0;
    OTGBuf buf = OTGBuf.obtain();
    // Reads at most 16384 bytes per transfer, 8000 ms timeout each; 307200 bytes take 18 full
    // chunks plus one of 12288.
    while(dataGetLen < imgDataLen) {
      transLen = imgDataLen-dataGetLen;
      if(transLen>16*1024) {
        transLen=16*1024;
      }
      ret = mUsbDeviceConnection.bulkTransfer(mUsbEpInCapture, buf.data, transLen, 8000);
      if(ret==-1) {
        buf.recycle();
        imgBuf.recycle();
        return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
      }
      System.arraycopy(buf.data, 0, imgBuf.data, index, ret);
      index += ret;
      dataGetLen+=ret;
    }
    buf.recycle();

    if(dataGetLen!=imgDataLen) {
      imgBuf.recycle();
      return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
    }
    // grayData is filled only here, after every byte has arrived.
    JXImageUtil.rotateImage90(imgBuf.data, grayData);
    imgBuf.recycle();
    return DEVICE_ERROR.SUCCESS.ordinal();
  }

  /**
   * rgb灯控制 [0x17]
   *
   * wValue: r+g 左移8位
   * wIndex: b
   */
  @Override
  synchronized public int setLED(int r, int g, int b) {
    byte[] dat = {0, 1, 0};
    // For example r=1, g=2 gives 3 << 8 = 768; the result is the raw controlTransfer return.
    int wValue = ((r+g) << 8);
    return mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, PVD_CMD_SET_RGB_LED, wValue, b, dat, 0, 2000);
  }

  @Override
  public boolean isOpen() {
    return isDeviceOpen;
  }

  // get device params
  synchronized private byte[] getDeviceCfg() {
    int length = 64;
    byte[] buf = new byte[length];
    int ret = mUsbDeviceConnection.controlTransfer(0x00C0,
        PVD_CMD_GET_DEVICE_CFG, 0, 0, buf, length, 2000);
    // Anything other than exactly 64 bytes is treated as failure.
    if (ret != length) {
      return null;
    }

    return buf;
  }

  synchronized private int setCtlState() {
    int length = 64;
    byte[] buf = new byte[length];
    // Host-to-device vendor request with wValue 1 and no data stage; the result is ignored and 0
    // is returned.
    mUsbDeviceConnection.controlTransfer(0x0040,
        PVD_CMD_SET_CTL_STATE, 1, 0, buf, 0, 2000);

    return 0;
  }

  // get fw version
  @Override
  synchronized public String getDeviceFWVersion() {
    int length = 64;
    byte[] buf = new byte[length];
    int ret = mUsbDeviceConnection.controlTransfer(0x00C0,
        PVD_CMD_GET_FW_VERSION, 1, 0, buf, length, 2000);
    // Any positive length counts as success; otherwise an empty string is returned.
    if (ret > 0) {
      return byteArrayToString(buf);
    }

    return "";
  }

  // get device serial number
  @Override
  synchronized public String getDeviceSerialNumber() {
    int length = 64;
    byte[] buf = new byte[length];
    int ret = mUsbDeviceConnection.controlTransfer(0x00C0,
        PVD_VCMD_GET_DEV_SERIAL, 0, 0, buf, length, 2000);
    if (ret > 0) {
      return byteArrayToString(buf);
    }

    return "";
  }
}
