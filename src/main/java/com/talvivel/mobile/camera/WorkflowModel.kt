package com.talvivel.mobile.camera

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.mlkit.vision.barcode.common.Barcode

/** The scan's state and results, observed by ScannerActivity. */
class WorkflowModel : ViewModel() {
    val workflowState = MutableLiveData<WorkflowState>()
    val detectedBarcode = MutableLiveData<Barcode>()
    val detectedBarcodes = MutableLiveData<List<Barcode>>()

    fun setWorkflowState(workflowState: WorkflowState) {
        this.workflowState.value = workflowState
    }

    enum class WorkflowState { DETECTING, DETECTED }
}
