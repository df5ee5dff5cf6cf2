package com.talvivel.mobile.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    abstract class Graphic(val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)
    }

    fun translateX(x: Float): Float = TODO()
    fun translateY(y: Float): Float = TODO()
    fun translateRect(rect: Rect): RectF = TODO()
    fun add(graphic: Graphic) {}
    fun clear() {}
}
