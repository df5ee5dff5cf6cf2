package com.talvivel.mobile.barcodescanner

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.talvivel.mobile.R
import com.talvivel.mobile.camera.CameraReticleAnimator
import com.talvivel.mobile.camera.GraphicOverlay

/** Draws the reticle box and its ripple, and starts the next ripple run. */
class BarcodeReticleGraphic(overlay: GraphicOverlay, private val animator: CameraReticleAnimator) : GraphicOverlay.Graphic(overlay) {
    private val boxPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = STROKE_WIDTH
    }

    private val ripplePaint = Paint().apply {
        color = ContextCompat.getColor(overlay.context, R.color.reticle_ripple)
        style = Paint.Style.STROKE
        strokeWidth = STROKE_WIDTH
    }
    private val rippleAlpha = ripplePaint.alpha

    override fun draw(canvas: Canvas) {
        val box = PreferenceUtils.getBarcodeReticleBox(overlay)
        canvas.drawRoundRect(box, CORNER_RADIUS, CORNER_RADIUS, boxPaint)

        ripplePaint.alpha = (rippleAlpha * animator.rippleAlphaScale).toInt()
        val grow = RIPPLE_MAX_GROW * animator.rippleSizeScale
        val rippleBox = RectF(box.left - grow, box.top - grow, box.right + grow, box.bottom + grow)
        canvas.drawRoundRect(rippleBox, CORNER_RADIUS, CORNER_RADIUS, ripplePaint)
        animator.start()
    }

    companion object {
        private const val STROKE_WIDTH = 4.0f
        private const val CORNER_RADIUS = 16.0f
        private const val RIPPLE_MAX_GROW = 32.0f
    }
}
