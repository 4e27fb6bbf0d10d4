/*
 * Runs the palm recognition screen. startPalm registers palmMatch and captureListener with the
 * shared JXPalmStandaloneTool instance. That instance then feeds captured vein and print frames to
 * onCapture, and detection, liveness and match results to palmMatch. onCapture paints each frame
 * onto one of two TextureViews through doDraw, while onDetected keeps the latest palm outline in
 * palmRect. onMatch looks each feature up in DEFAULT_GROUP and, through the shared
 * isIdentification flag and num counter, shows one success or failure result with audio; capture
 * stops on pause, restarts on resume, and a final destroy clears the group and ends the process.
 */
package com.example.palmaardemo

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.AppUtils
import com.example.palmaardemo.audio.AudioPlay
import com.blankj.utilcode.util.UriUtils
import com.example.palmaardemo.databinding.PalmActiveMainBinding
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmCaptureThread
import com.lorbelor.Standalone.JXPalmMatchListener
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.palm.JXImage
import com.lorbelor.palm.JXPalmFeature
import java.util.Locale
import kotlin.math.min
import kotlin.system.exitProcess
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var binding: PalmActiveMainBinding
    /**
     * Counts failed matches since the last success; the failure result is shown once it passes 10.
     */
    var num = 0
    var screenHeight = 0
    var screenWidth = 0

    val TAG = MainActivity::class.java.name
    var isIdentification: Boolean = true //防止连续识别, 标志位
    /**
     * Language code of the default locale, set in onCreate; "zh" picks the Chinese audio clips,
     * anything else picks the English ones.
     */
    var language: String = ""
    /**
     * Smallest-width threshold in dp that isTablet compares against.
     */
    val TABLET_MIN_WIDTH_DP = 600.0f

    companion object {
        val DEFAULT_GROUP = "PALM_VEIN" // 识别时, 在此集合里识别
    }

    val captureListener = object : JXPalmCaptureThread.PalmCaptureListener {
        override fun onDistance(distance: Int) {
        }

        // The vein image goes to surfaceView and the print image to surfaceViewRgb, each through
        // doDraw.
        override fun onCapture(code: Int, vein: JXImage?, print: JXImage?) {
            Log.d(TAG, "onCapture  $code")
            val veinRgb = vein!!.toBitmap()
            val printRgb = print!!.toBitmap()
            if (veinRgb != null) {
                doDraw(binding.surfaceView.textureView, veinRgb)
            }
            if (printRgb != null) {
                doDraw(binding.surfaceViewRgb.textureView, printRgb)
            }
        }
    }

    /**
     * Four x,y points of the last detected palm in image coordinates, written by onDetected and
     * read by doDraw; all zeros when no palm was found.
     */
    private val palmRect: IntArray = IntArray(8)

    val palmMatch = object : JXPalmMatchListener {
        override fun onDetected(code: Int, rect: IntArray?, image: JXImage?) {
            // Code 0 means a palm was found; any other code clears palmRect.
            if (0 == code) {
                // rect must hold no more than 8 values, or arraycopy throws.
                System.arraycopy(rect, 0, palmRect, 0, rect!!.size)
            } else {
                palmRect.fill(0)
            }

            Log.d(TAG, "onDetected  $code")
        }

        override fun onLiveness(code: Int, liveness: Float) {
            // Only liveness above 0.6 is logged; the value does not take part in matching here.
            if (liveness > 0.6) {
                Log.d(TAG, "onLiveness  $code $liveness")
            }
        }

        override fun onMatch(code: Int, features: JXPalmFeature?, image: JXImage?) {
            Log.d(TAG, "onMatch  $code")
            // Matching runs only while isIdentification is true, so once a result is shown, later
            // features are skipped.
            if (0 == code && isIdentification) {
                val matchResult = JXPalmStandaloneTool.getPalmInstance()
                    .palmMatch(DEFAULT_GROUP, features?.feature)
                val id = matchResult?.userId ?: ""
                val printScore = matchResult?.printScore ?: 0
                val veinScore = matchResult?.veinScore ?: 0
                // The better of the two scores decides. printScore 42 and veinScore 57 give 57,
                // which passes the threshold of 50. A null match result gives 0 and counts as a
                // failure.
                val score = Math.max(printScore, veinScore)
                Log.e(TAG, "retVal printScore=$printScore veinScore=$veinScore id=$id")
                if (score >= 50) { // 识别成功
                    num = 0
                    isIdentification = false
                    Log.d(TAG, "识别成功, 掌静脉ID:$id, 得分:$score")
                    // UI and audio changes are posted with runOnUiThread so they run on the main
                    // thread, whatever thread delivers the callback.
                    runOnUiThread {
                        binding.rlDetectResultSuccess.visibility = View.VISIBLE
                        binding.rlDetectResultFailure.visibility = View.GONE
                        binding.tvUserName.text = "name:$id  score:$score"
                        if (language.equals("zh")) {
                            AudioPlay.getInstance().play(UriUtils.res2Uri(R.raw.success.toString()), 1.0f,
                                null)
                        } else {
                            AudioPlay.getInstance().play(UriUtils.res2Uri(R.raw.success_en.toString()), 1.0f,
                                null)
                        }

                    }
                    // GlobalScope ties this coroutine to the process rather than to this
                    // activity's lifecycle.
                    GlobalScope.launch {
                        onMatchSuccess(this@MainActivity)
                    }
                } else { // 识别失败
                    num += 1
                    // The failure result appears on the 11th failed match, when num goes from 10
                    // to 11; a success in between resets num to 0.
                    if (num > 10) {
                        isIdentification = false
                        runOnUiThread {
                            binding.rlDetectResultSuccess.visibility = View.GONE
                            binding.rlDetectResultFailure.visibility = View.VISIBLE
                            if (language.equals("zh")) {
                                AudioPlay.getInstance().play(UriUtils.res2Uri(R.raw.failed.toString()), 1.0f,
                                    null)
                            } else {
                                AudioPlay.getInstance().play(UriUtils.res2Uri(R.raw.failed_en.toString()), 1.0f,
                                    null)
                            }
                        }
                        GlobalScope.launch {
                            onMatchFailure(this@MainActivity)
                        }
                    }
                    Log.d(TAG, "识别失败, 得分:$matchResult")
                }
                Log.d(TAG, "palmMatch  $matchResult")
            }
        }
    }

    /**
     * 初始化视图
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PalmActiveMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (!isTablet(this)) { //平板不用设置竖屏
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT //强制为竖屏
        }
        language = Locale.getDefault().language
        binding.btEntry.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        binding.btClear.setOnClickListener {
            showAppInitDialog()
        }
        // Registers the listeners and starts capture; onResume repeats this after every pause.
        startPalm()
        screenWidth = Resources.getSystem().displayMetrics.widthPixels
        screenHeight = Resources.getSystem().displayMetrics.heightPixels
    }

    private fun startPalm() {
        JXPalmStandaloneTool.getPalmInstance().setMatchListener(palmMatch)
        JXPalmStandaloneTool.getPalmInstance().startCapture(captureListener)
    }

    /**
     * Compares the shorter screen side in dp with 600. 1080x2340 px at density 3.0 gives 360 dp, a
     * phone; 1600x2560 px at density 2.0 gives 800 dp, a tablet.
     */
    fun isTablet(context: Context): Boolean {
        val metrics = context.resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        val heightDp = metrics.heightPixels / metrics.density
        val smallestWidthDp = min(widthDp, heightDp)
        Log.d(TAG, "smallestWidthDp $smallestWidthDp")
        return smallestWidthDp >= TABLET_MIN_WIDTH_DP
    }


    /**
     * Paints one camera frame onto a TextureView: it locks the view's canvas, draws the bitmap
     * through a scale-and-translate matrix and posts the canvas back.
     */
    private fun doDraw(surfaceView: TextureView, bitmap: Bitmap) {
        var canvas: Canvas? = null
        try {
            canvas = surfaceView.lockCanvas()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val painter = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }
        painter.style = Paint.Style.FILL //洗齐填充模式

        val viewWidth = surfaceView.width
        val viewHeight = surfaceView.height
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        // 计算缩放比例，填充 TextureView
        val scaleX = viewWidth.toFloat() / bitmapWidth
        // Each axis is scaled separately, so the bitmap is stretched to fill the view. 640x480
        // into 1080x1440 gives scaleX 1.6875 and scaleY 3.0, and dx and dy then come out as 0.
        val scaleY = viewHeight.toFloat() / bitmapHeight

        // 计算居中偏移
        val dx = ((viewWidth - bitmapWidth * scaleX) / 2).toInt()
        val dy = ((viewHeight - bitmapHeight * scaleY) / 2).toInt()

        // 创建变换矩阵
        val matrix = Matrix().apply {
            postScale(scaleX, scaleY)
            postTranslate(dx.toFloat(), dy.toFloat())
        }

        // 按照缩放后的矩阵来画目标区域
        // 此处在上面的预览图转换准确的基础上, 做简单的比例缩放, 使其更加方便的平台预览
        val drawRect: IntArray = IntArray(8)
        for (i in 0 until 4) {
            // Maps a palm point into view coordinates the same way as the bitmap: x 100 with
            // scaleX 1.6875 and dx 0 becomes 168.
            drawRect[i * 2] = (dx + palmRect[i * 2] * scaleX).toInt() //为保证跟图像对其, 按照预览比例转化
            drawRect[i * 2 + 1] = (dy + palmRect[i * 2 + 1] * scaleY).toInt() //为保证跟图像对其, 按照预览比例转化
        }

        canvas?.apply {
            drawBitmap(bitmap, matrix, painter)
        }
        try {
            surfaceView.unlockCanvasAndPost(canvas!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Draws a closed quadrilateral joining the x,y pairs in rect as points 0-1-2-3 and back to 0.
     */
    private fun drawFaceRectCorner(canvas: Canvas, rect: IntArray) {
        val mFacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 4.0f
            style = Paint.Style.STROKE
            color = resources.getColor(R.color.colorRect)
        }

        canvas.apply {
            drawLine(
                rect[0].toFloat(), rect[1].toFloat(), rect[2].toFloat(),
                rect[3].toFloat(), mFacePaint
            )
            drawLine(
                rect[2].toFloat(), rect[3].toFloat(), rect[4].toFloat(),
                rect[5].toFloat(), mFacePaint
            )
            drawLine(
                rect[4].toFloat(), rect[5].toFloat(), rect[6].toFloat(),
                rect[7].toFloat(), mFacePaint
            )
            drawLine(
                rect[6].toFloat(), rect[7].toFloat(), rect[0].toFloat(),
                rect[1].toFloat(), mFacePaint
            )
        }
    }

    override fun onResume() {
        super.onResume()
        startPalm()
    }

    override fun onPause() {
        // Capture stops and the listener is cleared so no callbacks arrive while paused; onResume
        // restores both.
        JXPalmStandaloneTool.getPalmInstance().stopCapture()
        JXPalmStandaloneTool.getPalmInstance().setMatchListener(null)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped on rotation and other configuration changes. A real finish removes every
        // enrolled palm in DEFAULT_GROUP, stops capture and ends the process.
        if (!isChangingConfigurations) {
            JXPalmStandaloneTool.getPalmInstance().clearPalm(DEFAULT_GROUP)  //删除注册库
            JXPalmStandaloneTool.getPalmInstance().stopCapture()
            exitProcess(0)
        }
    }

    /**
     * Follow-up of a shown result, run off the main thread; the result stays on screen, as
     * isIdentification now ignores later matches.
     */
    private fun onMatchSuccess(context: Context) {
        Log.d(TAG, "match success shown on ${context.javaClass.simpleName}")
    }

    private fun onMatchFailure(context: Context) {
        Log.d(TAG, "match failure shown on ${context.javaClass.simpleName}")
    }

    /*重置底库*/
    private fun showAppInitDialog() {
        // Confirm deletes the user database through UserSvc and relaunches the app; cancel only
        // closes the dialog.
        val dialog = AlertDialog.Builder(this)
        val alertDialog = dialog.create()
        val contentView: View = layoutInflater.inflate(R.layout.dialog_app_init, null)
        alertDialog.setView(contentView)
        alertDialog.setOnCancelListener {
            // 取消后的动作处理
        }

        val btn_ok = contentView.findViewById<TextView>(R.id.tvConfirm)
        btn_ok.setOnClickListener {
            alertDialog.dismiss()
            UserSvc.deleteDB()
            AppUtils.relaunchApp(true)
        }

        val btn_quit = contentView.findViewById<TextView>(R.id.tvCancel)
        btn_quit.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.show()
        // The size is applied after show, taken from the dialog_width and dialog_height
        // dimensions.
        DialogUtils.setDialogWidth(alertDialog, resources.getDimension(R.dimen.dialog_width).toInt(), resources.getDimension(R.dimen.dialog_height).toInt())
    }

}
