package com.talvivel.mobile.camera

import android.animation.ValueAnimator

/**
 * The reticle's ripple: one run grows a ring out of the reticle box while it fades out.
 * BarcodeReticleGraphic starts the next run when it draws, so the ripple stops with the frames.
 */
class CameraReticleAnimator(graphicOverlay: GraphicOverlay) {
    /** 1 at the start of a run, 0 at its end. */
    var rippleAlphaScale = 0f
        private set
    /** 0 at the start of a run, 1 at its end. */
    var rippleSizeScale = 0f
        private set

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = DURATION_MS
        addUpdateListener {
            rippleSizeScale = it.animatedValue as Float
            rippleAlphaScale = 1f - rippleSizeScale
            graphicOverlay.invalidate()
        }
    }

    fun start() {
        if (!animator.isStarted) animator.start()
    }

    companion object {
        private const val DURATION_MS = 1000L
    }
}
