/*
 * Brings the scanner up before the main screen is shown. Control passes from onCreate to the USB
 * permission callback, then to a worker thread that opens the device and fills the group, and back
 * to the UI thread to switch screens. DbManage.init comes first because that worker reads the
 * users through UserSvc.
 */
package com.example.palmaardemo

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.example.palmaardemo.db.DbManage
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmApi
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.device.JXPalmUSBManager
import com.lorbelor.device.JXPalmUSBManagerListener

/**
 * The demo's start: opens the users store, gets the scanner's permission, initializes it, loads
 * the stored users into MainActivity.DEFAULT_GROUP and then opens MainActivity.
 */
class SplashActivity : AppCompatActivity() {
    val TAG: String = SplashActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        DbManage.init(this)
        val usbManager = JXPalmUSBManager(applicationContext, object : JXPalmUSBManagerListener {
            override fun onCheckPermission(result: Int, device: UsbDevice?) {
                if (result == 0 && device != null) {
                    // Device setup and the database read run off the UI thread; without permission
                    // the screen simply stays here.
                    Thread({ openDevice(device) }, "palm-demo-init").start()
                } else {
                    Log.e(TAG, "USB permission denied (result=$result)")
                }
            }

            override fun onUSBArrived(device: UsbDevice?) {}

            override fun onUSBRemoved(device: UsbDevice?) {}
        })
        usbManager.registerUSBPermissionReceiver()
        usbManager.initUSBPermission()
    }

    private fun openDevice(device: UsbDevice) {
        val palm = JXPalmStandaloneTool.getPalmInstance()
        val ret = palm.initializeDevice(this, device, JXPalmApi.ANDROID_960_OTG_DEVICE)
        if (ret != 0) {
            Log.e(TAG, "initializeDevice failed ret=$ret")
            return
        }
        // initGroup replaces the group with an empty one, so users are not added twice if this
        // runs again; every stored user is added with index 0, in id order.
        palm.initGroup(MainActivity.DEFAULT_GROUP)
        for (user in UserSvc.getAll()) {
            palm.addPalm(MainActivity.DEFAULT_GROUP, user.name, 0, user.feature)
        }
        // finish removes the splash screen so Back does not return to it.
        runOnUiThread {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
