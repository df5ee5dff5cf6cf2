/*
 * Draws a white stroked rectangle around one detected barcode on a GraphicOverlay. It maps the
 * barcode's bounding box from image space into overlay coordinates with translateX and translateY.
 */
package com.talvivel.mobile.barcodescanner

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.google.mlkit.vision.barcode.common.Barcode
import com.talvivel.mobile.camera.GraphicOverlay

import kotlin.math.max
import kotlin.math.min

/** Graphic instance for rendering a barcode's bounding box in an overlay view.  */
class BarcodeGraphic(
    overlay: GraphicOverlay,
    private val barcode: Barcode?
) : GraphicOverlay.Graphic(overlay) {
    private val rectPaint: Paint = Paint().apply {
        color = MARKER_COLOR
        style = Paint.Style.STROKE
        strokeWidth = STROKE_WIDTH
    }

    private val barcodePaint: Paint = Paint().apply {
        color = TEXT_COLOR
        textSize = TEXT_SIZE
    }

    private val labelPaint: Paint = Paint().apply {
        color = MARKER_COLOR
        style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas) {
        // The constructor accepts a null barcode, so the check happens only when drawing, where it
        // throws IllegalStateException.
        checkNotNull(barcode) { "Attempting to draw a null barcode." }

        // Draws the bounding box around the BarcodeBlock.
        // Translated x coordinates may come out swapped, so they are reordered.
        val rect = RectF(barcode.boundingBox)
        // For example, if left 100 translates to 620 and right 300 translates to 420, min and max
        // give 420..620, so the rectangle is not inverted.
        val x0 = overlay.translateX(rect.left)
        val x1 = overlay.translateX(rect.right)
        rect.left = min(x0, x1)
        rect.right = max(x0, x1)
        // The Y values are translated without reordering, so top stays above bottom only if
        // translateY keeps their order.
        rect.top = overlay.translateY(rect.top)
        rect.bottom = overlay.translateY(rect.bottom)
        // With STROKE style and a width of 4, only the outline is painted and the barcode inside
        // stays visible.
        canvas.drawRect(rect, rectPaint)
    }

    companion object {
        private const val TEXT_COLOR = Color.BLACK
        private const val MARKER_COLOR = Color.WHITE
        private const val TEXT_SIZE = 54.0f
        private const val STROKE_WIDTH = 4.0f
    }
}
