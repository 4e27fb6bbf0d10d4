/*
 * Draws a stroked rectangle to mark the face area last passed to setFace, each time the view
 * redraws. Drawing works on a copy of that rectangle, mirrored horizontally across the view's
 * width when the mirror flag is set. transForm is a separate helper that maps rectangles from a
 * 640 by 480 camera frame into view coordinates, rotating them a quarter turn and scaling them to
 * the given view size.
 */
package com.example.palmaardemo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class FaceView : View {
    private var mPaint: Paint? = null
    /**
     * Face area in view pixels; while it is null, onDraw draws nothing.
     */
    private var mFaces: Rect? = null
    private var isMirror = false
    private var mColor = "#42ed45"
    private var faces: IntArray? = null

    fun isMirror(): Boolean {
        return isMirror
    }

    fun setMirror(mirror: Boolean) {
        isMirror = mirror
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        init()
    }

    constructor(context: Context, attributes: AttributeSet, defStyleAttr: Int) : super(
        context,
        attributes,
        defStyleAttr
    ) {
        init()
    }

    fun init() {
        mPaint = Paint()
        mPaint!!.color = Color.parseColor(mColor)
        mPaint!!.style = Paint.Style.STROKE
        // Stroke width is 2dp converted to pixels; for example, it is 6 pixels at a density of 3.
        mPaint!!.strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            context.resources.displayMetrics
        )
        mPaint!!.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mFaces != null) {
            // 在副本上镜像,避免每次重绘时来回翻转
            val rect = Rect(mFaces!!)
            if (isMirror) {
                mirror(rect)
            }
            canvas.drawRect(rect, mPaint!!)
        }
    }

    fun setFace(faces: Rect) {
        // Keeps the caller's Rect itself, so later changes to that object show on the next redraw.
        mFaces = faces
        invalidate()
    }

    fun setFaceLine(faces: IntArray) {
        this.faces = faces
        invalidate()
    }

    fun clearFaceInfo() {
        postInvalidate()
    }

    /** 将相机预览坐标旋转90度后缩放到视图坐标 */
    fun transForm(faces: List<Rect>, w: Int, h: Int): ArrayList<RectF> {
        val rectList = ArrayList<RectF>()
        for (rect in faces) {
            val mat = Matrix()
            val cameraHeight = 480
            val cameraWidth = 640
            mat.setScale(1f, 1f)
            mat.postTranslate(0f, 0f)

            // After the quarter turn the 480 side runs across the view, so x scales by w/480 and y
            // by h/640; for a 1080 by 1440 view both factors are 2.25.
            mat.postScale(w / cameraHeight.toFloat(), h / cameraWidth.toFloat())
            // Rotates each point (x, y) to (480 - y, x); for example, camera rect (100, 50, 300,
            // 250) becomes (230, 100, 430, 300), and 2.25 scaling then gives (517.5, 225, 967.5,
            // 675).
            val left = (cameraHeight - rect.bottom).toFloat()
            val top = rect.left.toFloat()
            val right = (cameraHeight - rect.top).toFloat()
            val bottom = rect.right.toFloat()
            val dstRect = RectF()
            val srcRect = RectF(left, top, right, bottom)
            mat.mapRect(dstRect, srcRect)
            rectList.add(dstRect)
        }
        return rectList
     }

    fun mirror(rect: Rect) {
        // Reflects the rectangle across the view's vertical center line while keeping its size; in
        // a 1080-wide view, left 100 and right 300 become 780 and 980.
        rect.offsetTo(width - rect.right, rect.top)
    }
}
