/*
 * Names the handheld families that device detection can report, each with an identifier string.
 */
package com.talvivel.device

enum class Device (val value: String) {
  None(""),
  Alien("alien"),
  Chainway("chainway"),
  Zebra("zebra"),
  ZebraDataWedge("zebra_dw");
}
