/*
 * Creates the RFID service for the detected handheld by reflectively loading the RFIDService class
 * from that device's package, or returns null when no supported device is detected.
 */
package com.talvivel.device

class RFIDHelper {
  companion object {
    private const val rfidServiceClassName = "RFIDService"

    // Loads the device-specific RFID service by reflection
    @Throws(ClassNotFoundException::class, InstantiationException::class, IllegalAccessException::class)
    fun getRFIDService(): IRFIDService? {
      val rfidService: IRFIDService?
      if(SDKHelper.getDevice() != Device.None) {
        // A ZebraDataWedge device loads com.talvivel.zebra.RFIDService, with no .dw subpackage.
        val rfidServiceClass = Class.forName(SDKHelper.getDevicePackageName() + "." + rfidServiceClassName)
        rfidService = rfidServiceClass.getDeclaredConstructor().newInstance() as IRFIDService
      }
      else {
        rfidService = null
      }

      return rfidService
    }
  }
}
