/*
 * Runs a palm enrollment screen. It registers an enroll listener, starts enrollment and capture on
 * the palm tool singleton, and draws each successful capture's vein and print images to two
 * TextureViews stretched to fill them. Enroll callbacks either show a tip text, restart enrollment
 * a second after failure codes 101 and 103, or, on success, store the feature, close the isEnroll
 * gate and open a name dialog on the UI thread. Confirming saves each stored feature under the
 * name in UserSvc and the palm tool's default group, writes a JPEG snapshot and finishes, while
 * cancelling re-arms enrollment. Capture stops in onPause and restarts in onResume, and onDestroy
 * drops pending restarts and cancels enrollment.
 */
package com.example.palmaardemo

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.app.AlertDialog

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.example.palmaardemo.databinding.ActivityRegisterBinding
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmCaptureThread
import com.lorbelor.Standalone.JXPalmEnrollListener
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.palm.JXImage
import com.lorbelor.palm.JXPalmFeature

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {
    lateinit var binding: ActivityRegisterBinding
    var times:Int=0
    val TAG: String = RegisterActivity::class.java.simpleName
    /**
     * Tip codes the enroll callback passes as tip. getTip maps each one to a string resource, and
     * any code not listed here maps to the empty string.
     */
    val PV_TIP_INPUT_PALM: Int = 1 //请输入您的手掌
    val PV_TIP_MOVE_FARAWAY = 2
    val PV_TIP_MOVE_CLOSER = 3
    val PV_TIP_INVALID_BRIGHT = 4 //光照不均,请移动
    val PV_TIP_KEEP_PALM_STABLE = 5 //请保持不动
    val PV_TIP_KEEP_PALM_DIRECTION = 6 //请正对屏幕,保持不动
    val PV_TIP_MOVE_PALM_DOWN = 7
    val PV_TIP_MOVE_PALM_UP = 8
    val PV_TIP_MOVE_PALM_LEFT = 9
    val PV_TIP_MOVE_PALM_RIGHT = 10
    val PV_TIP_CAP_SUCCESS = 20 //正在识别,请稍候
    val PV_TIP_ENROLL_FINISH = 100 //注册完成

    /**
     * Gate for the success branch: only the first success while this is true adds a feature and
     * opens the dialog. Later successes are ignored until cancel sets it back to true.
     */
    var isEnroll = true
    /**
     * Number of progress items initView inflates, labelled 1 to 3.
     */
    val COLLECT_TIMES = 3
    /**
     * Features of the current enrollment. In the shown flow it holds at most one entry, because
     * the gate closes after the first add and both cancel and a confirmed save clear it.
     */
    var featureList= arrayListOf<JXPalmFeature?>()

    @SuppressLint("HandlerLeak")
    val handlerEnroll: Handler = Handler()
    private val mCaptureListener = object : JXPalmCaptureThread.PalmCaptureListener {
        override fun onDistance(distance: Int) {}

        // Only code 0 draws. On that code both images are dereferenced with !!, so each must be
        // non-null; the vein bitmap is skipped if toBitmap gives null, but the print bitmap is
        // not.
        override fun onCapture(code: Int, veinImage: JXImage?, printImage: JXImage?) {
            Log.e("onCapture", "code $code")
            when (code) {
                0 -> {
                    val bitmapVein = veinImage!!.toBitmap()
                    val bitmapPrint= printImage!!.toBitmap()

                    if (bitmapVein != null) {
                        doDraw(binding.surfaceView.textureView,bitmapVein)
                    }
                    doDraw(binding.surfaceViewRgb.textureView,bitmapPrint!!)
                }
            }
        }
    }

    /**
     * Four corner points stored as x,y pairs in bitmap pixels. doDraw scales them into view
     * coordinates and outlines them.
     */
    private val palmRect = IntArray(8)

    /**
     * 定义掌静脉注册事件监听器
     */
    val listener = object : JXPalmEnrollListener {
        // code 0 is a success and 101 or 103 is a failure; every other code only updates the tip
        // text. The listener can be called off the UI thread, so each UI step is posted with
        // runOnUiThread.
        override fun onEnroll(code: Int, tip: Int, feature: JXPalmFeature?, image: JXImage?) {

            Log.d(TAG, "onEnroll code $code $tip ")
            when (code) {
                0 -> {
                    if (isEnroll) {
                        isEnroll = false
                        Log.d(TAG, "palmMatch $tip")
                        featureList.add(feature)
                        runOnUiThread{
                            // The same bitmap is saved later as the snapshot if the user confirms.
                            showNameDialog(featureList, image!!.toBitmap())
                        }

                    }

                }
                // Failures restart enrollment after 1000 ms rather than at once. Posting through
                // handlerEnroll lets onDestroy drop a restart that is still pending.
                101,103->{                  //注册失败
                    runOnUiThread {
                        handlerEnroll.postDelayed(
                            {
                                JXPalmStandaloneTool.getPalmInstance().startEnroll()
                            }, 1000)
                    }
                }
                else -> {
                    // A tip code that getTip does not know clears the tip view to empty text.
                    setResult(getTip(tip))
                }
            }
        }




    }




    @SuppressLint("HandlerLeak")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "RegisterActivity onCreate")
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // The listener is set before startEnroll, so enrollment results have a receiver from the
        // start.
        JXPalmStandaloneTool.getPalmInstance().setEnrollListener(listener)    //设置监听器
        JXPalmStandaloneTool.getPalmInstance().startEnroll()                 //开始注册
        JXPalmStandaloneTool.getPalmInstance().startCapture(mCaptureListener)
        binding.ivBack.setOnClickListener {
            finish()
        }
        initView()

    }
    /**
     * Scales width and height separately, so the bitmap is stretched to fill the view and its
     * aspect ratio is not kept. For a 1080x720 view and a 640x480 bitmap, ratioW is 1.6875, ratioH
     * is 1.5 and both offsets are 0. Any offset here truncates to 0, because ratio × size equals
     * the view size.
     */
    private fun doDraw(surfaceView: TextureView, bitmap: Bitmap) {
        var mCanvas: Canvas? = null
        // If lockCanvas throws, the exception is logged and mCanvas stays null, so the null check
        // below ends the frame.
        try {
            mCanvas = surfaceView.lockCanvas()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val painter = Paint()
        painter.style = Paint.Style.FILL
        painter.isAntiAlias = true
        painter.isFilterBitmap = true
        val vw: Int = surfaceView.width
        val vh: Int = surfaceView.height
        val bw = bitmap.width
        val bh = bitmap.height
        val ratioW = vw / bw.toFloat()
        val ratioH = vh / bh.toFloat()
        val offx = ((vw - ratioW * bw) / 2).toInt()
        val offy = ((vh - ratioH * bh) / 2).toInt()
        val matrix = Matrix()
        matrix.postScale(ratioW, ratioH)
        matrix.postTranslate(offx.toFloat(), offy.toFloat())
        val rect: IntArray = IntArray(8)
        // Maps each corner with the same scale and offset as the bitmap. With the ratios above,
        // corner (100,200) becomes (168,300).
        for (i in 0..3) {
            rect[i * 2] =
                (palmRect[i * 2] * ratioW + offx).toInt()
            rect[i * 2 + 1] =
                (palmRect[i * 2 + 1] * ratioH + offy).toInt()
        }
        // lockCanvas gives null while the TextureView has no surface yet: skip the frame.
        if (mCanvas == null) return
        mCanvas.drawBitmap(bitmap, matrix, painter)
        drawFaceRectCorner(mCanvas, rect)
        surfaceView.unlockCanvasAndPost(mCanvas)
    }

    /**
     * Draws a closed outline through the corners in the order 0→1→2→3→0, using a 4 px stroke in
     * colorRect.
     */
    private fun drawFaceRectCorner(mCanvas: Canvas, rect: IntArray) {
        val mFacePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mFacePaint.strokeWidth = 4f
        mFacePaint.style = Paint.Style.STROKE
        mFacePaint.color = resources.getColor(R.color.colorRect)
        mCanvas.drawLine(
            rect[0].toFloat(),
            rect[1].toFloat(),
            rect[2].toFloat(),
            rect[3].toFloat(),
            mFacePaint
        )
        mCanvas.drawLine(
            rect[2].toFloat(),
            rect[3].toFloat(),
            rect[4].toFloat(),
            rect[5].toFloat(),
            mFacePaint
        )
        mCanvas.drawLine(
            rect[4].toFloat(),
            rect[5].toFloat(),
            rect[6].toFloat(),
            rect[7].toFloat(),
            mFacePaint
        )
        mCanvas.drawLine(
            rect[6].toFloat(),
            rect[7].toFloat(),
            rect[0].toFloat(),
            rect[1].toFloat(),
            mFacePaint
        )
    }

    override fun onPause() {
        super.onPause()
        JXPalmStandaloneTool.getPalmInstance().stopCapture()
    }

    /**
     * Compares against each code in turn and returns the matching string. An unmatched code
     * returns "", so getTip(0) gives an empty tip.
     */
    fun getTip(capTip: Int): String {
        Log.d(TAG, "tip $capTip")
        var tipString = ""
        if (capTip == PV_TIP_INPUT_PALM) {
            tipString = getString(R.string.activity_tip0)
        } else if (capTip == PV_TIP_MOVE_FARAWAY) {
            tipString = getString(R.string.activity_tip1)
        } else if (capTip == PV_TIP_MOVE_CLOSER) {
            tipString = getString(R.string.activity_tip2)
        } else if (capTip == PV_TIP_INVALID_BRIGHT) {
            tipString = getString(R.string.activity_tip3)
        } else if (capTip == PV_TIP_KEEP_PALM_STABLE) {
            tipString = getString(R.string.activity_tip4)
        } else if (capTip == PV_TIP_KEEP_PALM_DIRECTION) {
            tipString = getString(R.string.activity_tip5)
        } else if (capTip == PV_TIP_MOVE_PALM_DOWN) {
            tipString = getString(R.string.activity_tip6)
        } else if (capTip == PV_TIP_MOVE_PALM_UP) {
            tipString = getString(R.string.activity_tip7)
        } else if (capTip == PV_TIP_MOVE_PALM_LEFT) {
            tipString = getString(R.string.activity_tip8)
        } else if (capTip == PV_TIP_MOVE_PALM_RIGHT) {
            tipString = getString(R.string.activity_tip9)
        } else if (capTip == PV_TIP_CAP_SUCCESS) {
            tipString = getString(R.string.activity_tip10)
        } else if (capTip == PV_TIP_ENROLL_FINISH) {
            tipString = getString(R.string.activity_tip11)
        }
        return tipString
    }


    /**
     * This is not the Activity result setter. The overload takes a String, only sets the tip view,
     * and posts to the UI thread so callers on any thread can use it.
     */
    fun setResult(tipText:String){
        runOnUiThread {
            binding.tvTip.text=tipText
        }
    }



    /**
     * Each inflated item gets its 1-based index as its label text.
     */
    private fun initView() {
        //初始化进度条
        for (i in 0 until COLLECT_TIMES) {
            val itemLayout = View.inflate(this, R.layout.item_finger_input_progress, null)
            val index = itemLayout.findViewById<TextView>(R.id.tv_finger_input_progress_item_desc)
            index.text = (i.plus(1)).toString()

        }

    }

    override fun onResume() {
        super.onResume()
        // onPause stopped the capture: a return to the screen starts it again.
        JXPalmStandaloneTool.getPalmInstance().startCapture(mCaptureListener)
    }

    /**
     * 输入姓名框
     */
    private fun showNameDialog(features: ArrayList<JXPalmFeature?>, bitmap: Bitmap) {
        Log.e(TAG, " showNameDialog ")
        // getTip(0) matches no tip code, so this clears the tip text while the dialog is open.
        setResult(getTip(0))
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val alertDialog = builder.create()
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_person, null)
        alertDialog.setView(dialogView)
        alertDialog.setOnCancelListener {


        }
        val edtName: EditText = dialogView.findViewById(R.id.edtUser)
        val tvConfirm: TextView = dialogView.findViewById(R.id.tvConfirm)
        val tvCancel: TextView = dialogView.findViewById(R.id.tvCancel)
        tvConfirm.setOnClickListener {
            val name: String = edtName.text.toString()
            // An empty name only shows a toast. The dialog stays open and the gate stays closed.
            if (name.length == 0) {
                Toast.makeText(this, "姓名不能为空", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The saves run on an IO job and the click handler returns at once; confirm is
            // disabled so that a second tap saves nothing twice.
            tvConfirm.isEnabled = false
            // For each stored feature (each must be non-null), saves it under the name in UserSvc
            // and adds it to the palm tool in MainActivity.DEFAULT_GROUP. Then it writes the
            // snapshot, clears the list and dismisses the dialog. The toast and finish run on the
            // UI thread.
            CoroutineScope(Dispatchers.IO).launch {
                features.forEach { item ->
                    val feature= item!!.feature
                    UserSvc.save(name,feature)
                    JXPalmStandaloneTool.getPalmInstance().addPalm(MainActivity.DEFAULT_GROUP, name,0, item.feature
                    )
                }
                // The path it returns is not checked, so a failed snapshot save still leads to the
                // success toast.
                saveSnapshot(bitmap,name)
                featureList.clear()
                alertDialog.dismiss()
                runOnUiThread {
                    Toast.makeText(this@RegisterActivity, "录入成功", Toast.LENGTH_LONG).show()
                    finish()
                }


            }

        }
        tvCancel.setOnClickListener {
            // Drops the cancelled palm, re-arms the gate and restarts enrollment, so the next
            // successful result opens a new dialog.
            featureList.clear()
            isEnroll = true
            JXPalmStandaloneTool.getPalmInstance().startEnroll()
            alertDialog.dismiss()

        }

        alertDialog.show()
        DialogUtils.setDialogWidth(
            alertDialog, resources.getDimension(R.dimen.dialog_width).toInt(),
            resources.getDimension(R.dimen.dialog_height).toInt()
        )


    }

    /**
     * Pending restarts are removed before cancelEnroll, so a delayed startEnroll cannot run after
     * enrollment is cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        handlerEnroll.removeCallbacksAndMessages(null)
        JXPalmStandaloneTool.getPalmInstance().cancelEnroll()
    }
    /**
     * Returns the saved file's path. It returns null when the bitmap is null, when the name would
     * place the file outside palmReg, or when ImageUtils.save fails.
     */
    protected fun saveSnapshot(fpImage: Bitmap?,name:String): String?{
        if (fpImage == null) {
            Log.d(TAG, "fpImage  null")
            return null
        }
        val sdCardDir: String = Environment.getExternalStorageDirectory().absolutePath
        val dateDir = "$sdCardDir/palmReg" + File.separator
        FileUtils.createOrExistsDir(dateDir)
        // dateDir already ends in a separator, so the path has a doubled separator. Canonicalising
        // collapses it, for example <root>/palmReg//alice_123.jpg.
        val snapshotPath = (dateDir + File.separator + name + "_" + System.currentTimeMillis()
                + ".jpg")
        val basePath = File(dateDir).canonicalPath + File.separator
        // Rejects names that leave the directory. With the name "../x", the path
        // <root>/palmReg//../x_123.jpg canonicalises to <root>/x_123.jpg, which does not start
        // with <root>/palmReg/.
        if (!File(snapshotPath).canonicalPath.startsWith(basePath)) {
            Log.d(TAG, "fpImage  invalid snapshotPath$snapshotPath")
            return null
        }
        Log.d(TAG, "fpImage  snapshotPath$snapshotPath")
        val rs: Boolean = ImageUtils.save(fpImage, snapshotPath, Bitmap.CompressFormat.JPEG)
        if (rs) return snapshotPath
        return null
    }


}
