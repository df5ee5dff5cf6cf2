package com.talvivel.mobile.barcodescanner

import android.graphics.RectF
import android.preference.PreferenceManager
import com.talvivel.mobile.R
import com.talvivel.mobile.camera.GraphicOverlay

object PreferenceUtils {
    private const val DEFAULT_RETICLE_WIDTH_PERCENT = 80
    private const val DEFAULT_RETICLE_HEIGHT_PERCENT = 35

    /** The reticle box, centred in the overlay; its size in percent of the overlay's. */
    fun getBarcodeReticleBox(overlay: GraphicOverlay): RectF {
        val context = overlay.context
        @Suppress("DEPRECATION")
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val width = overlay.width.toFloat()
        val height = overlay.height.toFloat()
        val boxWidth = width * preferences.getInt(context.getString(R.string.pref_key_barcode_reticle_width), DEFAULT_RETICLE_WIDTH_PERCENT) / 100
        val boxHeight = height * preferences.getInt(context.getString(R.string.pref_key_barcode_reticle_height), DEFAULT_RETICLE_HEIGHT_PERCENT) / 100
        return RectF((width - boxWidth) / 2, (height - boxHeight) / 2, (width + boxWidth) / 2, (height + boxHeight) / 2)
    }
}
