package com.talvivel.mobile.barcodescanner

import android.content.Context
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.talvivel.mobile.camera.GraphicOverlay

/** Runs a detector on camera frames and hands its results, on the main thread, to onSuccess or onFailure. */
abstract class VisionProcessorBase<T>(context: Context) {
    private val executor = ContextCompat.getMainExecutor(context)
    private var isShutdown = false

    /**
     * Detects in one ImageAnalysis frame. The frame is closed only when detection is done, so
     * ImageAnalysis (keeping only the latest frame) hands over the next one after that: one at a time.
     */
    @OptIn(markerClass = [ExperimentalGetImage::class])
    fun processImageProxy(image: ImageProxy, graphicOverlay: GraphicOverlay) {
        val mediaImage = image.image
        if (isShutdown || mediaImage == null) {
            image.close()
            return
        }
        val rotation = image.imageInfo.rotationDegrees
        if (rotation % 180 == 0) {
            graphicOverlay.setImageSourceInfo(image.width, image.height)
        } else {
            graphicOverlay.setImageSourceInfo(image.height, image.width)
        }
        detectInImage(InputImage.fromMediaImage(mediaImage, rotation))
            .addOnSuccessListener(executor) { results ->
                if (!isShutdown) {
                    graphicOverlay.clear()
                    onSuccess(results, graphicOverlay)
                }
            }
            .addOnFailureListener(executor) { e -> if (!isShutdown) onFailure(e) }
            .addOnCompleteListener(executor) { image.close() }
    }

    open fun stop() {
        isShutdown = true
    }

    protected abstract fun detectInImage(image: InputImage): Task<T>
    protected abstract fun onSuccess(results: T, graphicOverlay: GraphicOverlay)
    protected abstract fun onFailure(e: Exception)
}
