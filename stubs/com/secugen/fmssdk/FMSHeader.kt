// Stand-in for the reader maker's SDK: reads the 12-byte packet header laid out in FMSAPI.kt.
package com.secugen.fmssdk

import java.nio.ByteBuffer
import java.nio.ByteOrder

class FMSHeader(packet: ByteArray) {
    private val header = ByteBuffer.wrap(packet, 0, FMSAPI.HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
    val pkt_command: Byte = header.get(0)
    val pkt_param1: Short = header.getShort(2)
    val pkt_datasize1: Int = header.getShort(6).toInt() and 0xffff
    val pkt_error: Short = header.getShort(8)
}
