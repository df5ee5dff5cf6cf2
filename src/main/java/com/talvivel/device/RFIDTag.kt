package com.talvivel.device

import org.json.JSONObject

/**
 * One tag read by the RFID reader: its EPC and the signal strength (RSSI, in dBm) of the read.
 */
class RFIDTag(val epc: String?, val rssi: String?) {
  /** The RSSI as a number; a tag with no readable RSSI counts as out of range (-100). */
  val rssiValue: Double
    get() = rssi?.toDoubleOrNull() ?: -100.0

  /** One tag as the page's rfidAddBatch takes it. */
  fun toJson(): String {
    return JSONObject().put("colEPC", epc).put("colRSSI", rssi).toString()
  }
}
