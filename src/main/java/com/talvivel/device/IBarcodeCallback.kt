package com.talvivel.device

/**
 * What a barcode scanner reports back to the app.
 */
interface IBarcodeCallback {
  fun onBarcodeScanFinished(barcode: String?)
  fun onBarcodeBTPermissionsRequested()
  fun onBarcodeUserMessage(message: String)
}
