package com.talvivel.mobile.barcodescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.talvivel.mobile.camera.GraphicOverlay

abstract class VisionProcessorBase<T>(context: Context) {
    open fun stop() {}
    protected abstract fun detectInImage(image: InputImage): Task<T>
    protected abstract fun onSuccess(results: T, graphicOverlay: GraphicOverlay)
    protected abstract fun onFailure(e: Exception)
}
