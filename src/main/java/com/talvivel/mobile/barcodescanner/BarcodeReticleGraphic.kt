package com.talvivel.mobile.barcodescanner

import android.graphics.Canvas
import com.talvivel.mobile.camera.CameraReticleAnimator
import com.talvivel.mobile.camera.GraphicOverlay

class BarcodeReticleGraphic(overlay: GraphicOverlay, private val animator: CameraReticleAnimator) : GraphicOverlay.Graphic(overlay) {
    override fun draw(canvas: Canvas) {}
}
