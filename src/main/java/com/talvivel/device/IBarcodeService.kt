package com.talvivel.device

import android.content.Context

/**
 * A handheld's barcode scanner, loaded by BarcodeHelper from the device's feature module.
 */
interface IBarcodeService {
  val isConnected: Boolean

  fun initBarcodeReader(context: Context, callback: IBarcodeCallback)
  fun resumeBarcodeReader()
  fun pauseBarcodeReader()
  fun freeBarcodeReader()
  fun isScanKey(keyCode: Int): Boolean
  fun startBarcodeScan()
}
