package com.talvivel.mobile.barcodescanner

import android.graphics.RectF
import com.talvivel.mobile.camera.GraphicOverlay

object PreferenceUtils {
    fun getBarcodeReticleBox(overlay: GraphicOverlay): RectF = TODO()
}
