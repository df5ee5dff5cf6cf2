package com.talvivel.mobile.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import kotlin.math.max

/**
 * Draws graphics over the camera preview. Graphics give their positions in camera image
 * coordinates; translateX/translateY map them to this view, where the image fills the view like
 * the preview does (scaled to cover it, centred). Everything runs on the main thread.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    abstract class Graphic(val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)
    }

    private val graphics = mutableListOf<Graphic>()
    private var imageWidth = 0
    private var imageHeight = 0

    /** Size of the (upright) camera image, set by whoever feeds the frames. */
    fun setImageSourceInfo(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
    }

    private val scale: Float
        get() = max(width.toFloat() / imageWidth, height.toFloat() / imageHeight)

    fun translateX(x: Float): Float = x * scale - (imageWidth * scale - width) / 2
    fun translateY(y: Float): Float = y * scale - (imageHeight * scale - height) / 2
    fun translateRect(rect: Rect): RectF = RectF(
        translateX(rect.left.toFloat()), translateY(rect.top.toFloat()),
        translateX(rect.right.toFloat()), translateY(rect.bottom.toFloat())
    )

    fun add(graphic: Graphic) {
        graphics.add(graphic)
    }

    fun clear() {
        graphics.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        graphics.forEach { it.draw(canvas) }
    }
}
