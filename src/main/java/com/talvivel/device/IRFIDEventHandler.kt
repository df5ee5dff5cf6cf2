package com.talvivel.device

/**
 * What an RFID reader reports back to the app.
 */
interface IRFIDEventHandler {
  fun onTagFound(tag: RFIDTag?)
  fun onRFIDConnectionStatusChanged(connected: Boolean, deviceName: String)
  fun onRFIDBTPermissionsRequested()
  fun onRFIDInitCompleted()
  fun onRFIDUserMessage(message: String)
  fun onTriggerPressed(keyCode: Int)
  fun onTriggerReleased(keyCode: Int)
}
