package com.talvivel.mobile.camera

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.mlkit.vision.barcode.common.Barcode

class WorkflowModel : ViewModel() {
    val detectedBarcode = MutableLiveData<Barcode>()
    val detectedBarcodes = MutableLiveData<List<Barcode>>()

    fun setWorkflowState(workflowState: WorkflowState) {}

    enum class WorkflowState { DETECTING, DETECTED }
}
