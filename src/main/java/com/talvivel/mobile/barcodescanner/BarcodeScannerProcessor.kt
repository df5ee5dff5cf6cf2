/*
 * Runs barcode scanning on images passed in through detectInImage and reports the results into a
 * shared WorkflowModel. The scanner client is created once in init, with zoom suggestions only
 * when a zoom callback is given, and stop closes it. Each successful result first adds a reticle
 * graphic. In single scan it then accepts the first barcode lying fully inside the reticle box. In
 * multi scan it publishes all results and draws a box for each one.
 */
package com.talvivel.mobile.barcodescanner

import android.content.Context
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.talvivel.mobile.camera.CameraReticleAnimator
import com.talvivel.mobile.camera.GraphicOverlay
import com.talvivel.mobile.camera.WorkflowModel

/** A processor to run the barcode detector.  */
class BarcodeScannerProcessor(
    context: Context,
    graphicOverlay: GraphicOverlay,
    private val workflowModel: WorkflowModel,
    zoomCallback: ZoomSuggestionOptions.ZoomCallback?,
    private val isMultiScan: Boolean = false
) : VisionProcessorBase<List<Barcode>>(context) {

    private val cameraReticleAnimator: CameraReticleAnimator = CameraReticleAnimator(graphicOverlay)
    /**
     * Assigned exactly once in init, before any call to detectInImage can reach it.
     */
    private var barcodeScanner: BarcodeScanner

    init {
        // Zoom suggestion options let the scanner request a zoom ratio through the supplied
        // callback.
        barcodeScanner = if (zoomCallback != null) {
            val optionsBuilder = BarcodeScannerOptions.Builder()
                .setZoomSuggestionOptions(ZoomSuggestionOptions.Builder(zoomCallback).build())
            BarcodeScanning.getClient(optionsBuilder.build())
        } else {
            BarcodeScanning.getClient()
        }
    }

    override fun stop() {
        // The base class stops first; the scanner client is then released and must not process
        // further images.
        super.stop()
        barcodeScanner.close()
    }

    override fun detectInImage(image: InputImage): Task<List<Barcode>> {
        return barcodeScanner.process(image)
    }

    override fun onSuccess(results: List<Barcode>, graphicOverlay: GraphicOverlay) {
        // A reticle is added for every result, even an empty one, and the single
        // CameraReticleAnimator carries its animation state across frames.
        graphicOverlay.add(BarcodeReticleGraphic(graphicOverlay, cameraReticleAnimator))

        if (results.isEmpty()) {
            Log.v(TAG, "No barcode has been detected")
            workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTING)
        } else if (!isMultiScan) {
            // Only accept a barcode that lies fully inside the reticle box.
            results.firstOrNull { barcode ->
                val boundingBox = barcode.boundingBox ?: return@firstOrNull false
                // The box is translated into overlay space so it can be compared with the reticle
                // box. A box of (100,100,200,150) inside a reticle of (50,50,300,300) is accepted,
                // and one crossing the reticle edge is rejected. Barcodes with no bounding box are
                // skipped.
                val box = graphicOverlay.translateRect(boundingBox)
                PreferenceUtils.getBarcodeReticleBox(graphicOverlay).contains(box)
            }?.let {
                // The state is set to DETECTED before detectedBarcode is given the barcode.
                workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTED)
                workflowModel.detectedBarcode.value = it
                // This early return skips the invalidate call at the end for this frame.
                return
            } ?: run {
                Log.v(TAG, "No barcode has been detected")
                workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTING)
            }
        } else {
            for (barcode in results) {
                Log.d(TAG, "Barcode: ${barcode.rawValue}")
                graphicOverlay.add(BarcodeGraphic(graphicOverlay, barcode))
                // Each pass assigns the full results list and keeps DETECTING, so multi scan never
                // sets DETECTED here.
                workflowModel.detectedBarcodes.value = results
                workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTING)
            }
        }

        graphicOverlay.invalidate()
    }

    override fun onFailure(e: Exception) {
        // A failure is only logged; the workflow state and the overlay are left unchanged.
        Log.e(TAG, "Barcode detection failed $e")
    }

    companion object {
        private const val TAG = "OPIQ_BarcodeProcessor"
    }

}
