/*
 * Centers an AlertDialog's window and sets its size in pixels; a width or height of zero or less
 * falls back to wrap content.
 */
package com.example.palmaardemo

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.ViewGroup

object DialogUtils {

    fun setDialogWidth(dialog: AlertDialog, width: Int, height: Int) {
        // An empty bitmap drawable replaces the window's default background.
        dialog.window!!.setBackgroundDrawable(BitmapDrawable())
        val lp = dialog.window!!.attributes
        lp.gravity = Gravity.CENTER
        // 设置对话框的宽高
        lp.width = if (width > 0) width else ViewGroup.LayoutParams.WRAP_CONTENT
        lp.height = if (height > 0) height else ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp
    }
}
