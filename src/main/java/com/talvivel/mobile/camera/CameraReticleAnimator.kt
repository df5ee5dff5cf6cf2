package com.talvivel.mobile.camera

class CameraReticleAnimator(graphicOverlay: GraphicOverlay)
