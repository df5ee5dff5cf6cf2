/*
 * Works out which supported handheld the app runs on by matching substrings of Android's
 * Build.DEVICE, Build.BRAND and Build.MODEL, ignoring case. getDevice, getDeviceModuleName and
 * getDevicePackageName each rerun the checks in the same order (Alien, Chainway, then Zebra), so
 * the first match wins and the three answers agree. The module and package names fold DataWedge
 * devices into the Zebra name and give Chainway the name c72e.
 */
package com.talvivel.device

import android.os.Build

class SDKHelper {
  companion object {
    /**
     * Alien matching uses only the device name, with no brand test.
     */
    private fun isAlienDevice(): Boolean {
      return (
          Build.DEVICE.contains("itek82_wet_kk", ignoreCase = true) ||
          Build.DEVICE.contains("ALR_H460", ignoreCase = true) ||
          Build.DEVICE.contains("H450", ignoreCase = true)
      )
    }
    private fun isChainwayDevice(): Boolean {
      val deviceName = Build.DEVICE
      return (
          Build.BRAND.contains("chainway", ignoreCase = true) && (
              deviceName.contains("c5", ignoreCase = true) ||
              deviceName.contains("c72", ignoreCase = true) ||
              deviceName.contains("Handheld", ignoreCase = true)
          )
      )
    }
    /**
     * This check tests Build.MODEL rather than Build.DEVICE, and getDevice runs it before
     * isZebraDevice.
     */
    private fun isZebraDataWedgeDevice(): Boolean {
      return (
          Build.BRAND.contains("zebra", ignoreCase = true) && (
              Build.MODEL.contains("TC22", ignoreCase = true)
          )
      )
    }
    private fun isZebraDevice(): Boolean {
      val deviceName = Build.DEVICE
      return (
          Build.BRAND.contains("zebra", ignoreCase = true) && (
              deviceName.contains("TC53", ignoreCase = true) ||
              deviceName.contains("TC27", ignoreCase = true) ||
              deviceName.contains("TC21", ignoreCase = true)
          )
      )
    }

    fun getDevice(): Device {
      // Order decides overlaps: a Zebra-brand device whose model contains TC22 reports
      // ZebraDataWedge even if its device name also contains TC21.
      return when {
        isAlienDevice() -> Device.Alien
        isChainwayDevice() -> Device.Chainway
        isZebraDataWedgeDevice() -> Device.ZebraDataWedge
        isZebraDevice() -> Device.Zebra
        else -> Device.None
      }
    }
    fun getDeviceModuleName(): String? {
      var deviceName: String? = null
      if(isAlienDevice()) {
        deviceName = Device.Alien.value
      }
      else if(isChainwayDevice()) {
        // Chainway uses c72e rather than Device.Chainway.value, the same name used in the package
        // below.
        deviceName = "c72e"
      }
      else if(isZebraDataWedgeDevice() || isZebraDevice()) {
        deviceName = Device.Zebra.value
      }

      return deviceName
    }
    /**
     * Returns null when no check matches, the case where getDevice() gives Device.None; e.g. Alien
     * gives "com.talvivel.alien".
     */
    fun getDevicePackageName(): String? {
      var packageName: String? = null
      if(isAlienDevice()) {
        packageName = "com.talvivel.${Device.Alien.value}"
      }
      else if(isChainwayDevice()) {
        packageName = "com.talvivel.c72e"
      }
      else if(isZebraDataWedgeDevice() || isZebraDevice()) {
        packageName = "com.talvivel.${Device.Zebra.value}"
      }

      return packageName
    }
  }
}
