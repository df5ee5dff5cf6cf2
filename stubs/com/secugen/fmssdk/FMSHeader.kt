package com.secugen.fmssdk

class FMSHeader(packet: ByteArray) {
    var pkt_command: Byte = 0
    var pkt_param1: Short = 0
    var pkt_datasize1: Int = 0
    var pkt_error: Short = 0
}
