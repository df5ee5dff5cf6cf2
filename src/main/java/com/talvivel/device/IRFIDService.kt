package com.talvivel.device

import android.content.Context

/**
 * A handheld's RFID reader, loaded by RFIDHelper from the device's feature module.
 */
interface IRFIDService {
  val isScanning: Boolean
  val isRFIDReader: Boolean

  fun initRFIDReader(context: Context, handler: IRFIDEventHandler)
  fun connectRFIDReader()
  fun disconnectRFIDReader()
  fun freeRFIDReader()
  fun setRFIDParameters(power: Int, q: Int, session: Int, target: Int, acqTid: Boolean)
  fun clean()
  fun checkBattery()
  suspend fun connectRFIDExtra()
  suspend fun startRFIDScan(mask: String?)
  suspend fun startRFIDGeigerScan(mask: String?)
  fun stopRFIDScan()
}
