/*
 * Pulls an enrollment image from the USB device block by block and assembles it into a new 600x800
 * single-channel JXImage. It uses the connection and bulk IN endpoint inherited from
 * JXAndroidStandaloneDevice. For each block, a control request returns a status byte and a length,
 * and a bulk read then fetches that many bytes into a staging buffer.
 */
package com.lorbelor.device.android;

import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;

public class JXAndroid751StandaloneDevice extends JXAndroidStandaloneDevice {
    private final String TAG = JXAndroid751StandaloneDevice.class.getSimpleName();
    private static JXAndroid751StandaloneDevice sPalmDevice = null;

    private JXAndroid751StandaloneDevice() {
    }

    /**
     * Builds the single instance lazily under this class's lock, so every later call returns the
     * same object.
     */
    public static JXPalmDevice getInstance() {
        synchronized(JXAndroid751StandaloneDevice.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXAndroid751StandaloneDevice();
            }
        }
        return sPalmDevice;
    }
    
    // 导出登记图片
    @Override
    public synchronized ExportImageResult exportEnrollImg() {
        ExportImageResult result = new ExportImageResult(-1, null);

        final JXImage retImg = new JXImage(600, 800, 1);
        final byte[] retBytes = retImg.getData();
        
        final int transSize = 5;    // 传输状态信息长度：1字节状态 + 4字节数据长度(低字节在前)
        byte[] bytesTrans = new byte[transSize];
        
        final int maxNumBlk = 0xF000;   // 每次传输数据块的最大长度
        // 0xF000 is 61440. A 480000-byte buffer (600x800x1) holds 7 full blocks with 49920 bytes
        // left over, and that remainder raises the count to 8.
        int numBlk = retBytes.length / maxNumBlk;
        int lastBlk = retBytes.length % maxNumBlk;
        if (lastBlk != 0) {
            numBlk++; 
        }

        final byte[] bytesBlk = new byte[maxNumBlk];
        // Each status request sends the block index i as its index and maxNumBlk as its value. A
        // reply of any length other than 5 returns that count as the code, and a zero status byte
        // returns -1.
        for (int i = 0; i < numBlk; i++) {
            // 获取传输的图像数据大小
            result.code = mUsbDeviceConnection.controlTransfer(0xC0, 
                    0x53, maxNumBlk, i, bytesTrans, transSize, 2000);
            
            if (result.code != transSize) {
                return result;
            } else if (bytesTrans[0] == 0) {
                result.code = -1;
                Log.e(TAG, "PV_ERR_EXPORT_DATA");
                return result;
            }
            
            // The length is little-endian in bytes 1 to 4, so {_,0x00,0xF0,0,0} gives 61440. Any
            // length larger than the 61440-byte staging buffer is refused.
            int xferLen = (bytesTrans[1] & 0xFF);
            xferLen |= ((bytesTrans[2] & 0xFF) << 8);
            xferLen |= ((bytesTrans[3] & 0xFF) << 16);
            xferLen |= ((bytesTrans[4] & 0xFF) << 24);
            if (bytesBlk.length < xferLen) {
                Log.e(TAG, "PV_ERR_PARAM");
                result.code = -1;
                return result;
            }
            
            // 大数据块传输
            int offset = i * maxNumBlk;
            // Block i is always copied to offset i*61440, whatever the previous reads returned,
            // and only result.code bytes are copied. A read of zero or less aborts with -1.
            result.code = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, bytesBlk, xferLen, 8000);
            if(result.code <= 0) {
                Log.e(TAG, "PV_ERR_USB_BROKEN_PKT");
                result.code = -1;
                return result;
            }
            
            System.arraycopy(bytesBlk, 0, retBytes, offset, result.code);
        }

        // Code 0 is set only after all blocks arrive. Every earlier return leaves image null.
        result.code = 0;
        result.image = retImg;
        return result;
    }
}
