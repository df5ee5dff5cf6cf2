// Stand-in for the reader maker's SDK: the data after a packet's header (FMSAPI.kt), as long as the
// header's data size says, or as much of it as the packet holds.
package com.secugen.fmssdk

class FMSData(packet: ByteArray) {
    private val data = packet.copyOfRange(FMSAPI.HEADER_SIZE,
            minOf(packet.size, FMSAPI.HEADER_SIZE + FMSHeader(packet).pkt_datasize1))
    val dataLength: Int get() = data.size
    fun get(): ByteArray = data
}
