package com.talvivel.device

class BarcodeHelper {
  companion object {
    private const val barcodeServiceClassName = "BarcodeService"

    // Loads the device-specific barcode service by reflection; DataWedge devices use the ".dw" subpackage
    @Throws(ClassNotFoundException::class, InstantiationException::class, IllegalAccessException::class)
    fun getBarcodeService(): IBarcodeService? {
      val barcodeService: IBarcodeService?
      if(SDKHelper.getDevice() == Device.ZebraDataWedge) {
        // DataWedge devices share the Zebra package, so this resolves to e.g.
        // "com.talvivel.zebra.dw.BarcodeService".
        val barcodeServiceClass = Class.forName(SDKHelper.getDevicePackageName() + ".dw." + barcodeServiceClassName)
        // The class needs a no-argument constructor and must implement IBarcodeService, or the
        // cast throws.
        barcodeService = barcodeServiceClass.getDeclaredConstructor().newInstance() as IBarcodeService
      }
      else if(SDKHelper.getDevice() != Device.None) {
        val barcodeServiceClass = Class.forName(SDKHelper.getDevicePackageName() + "." + barcodeServiceClassName)
        barcodeService = barcodeServiceClass.getDeclaredConstructor().newInstance() as IBarcodeService
      }
      else {
        barcodeService = null
      }

      return barcodeService
    }
  }
}
