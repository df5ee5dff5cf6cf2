// Stand-in for the fingerprint reader maker's SDK (com.secugen.fmssdk), which no public Maven
// repository serves: only what BluetoothHelper calls, written from those calls. Its packet layout:
// a 12-byte header, then data. Header bytes (16-bit values little-endian): 0 command, 1 reserved,
// 2-3 param1, 4-5 param2, 6-7 data size, 8-9 error (0 = none), 10 reserved, 11 checksum (low byte
// of the sum of bytes 0-10).
package com.secugen.fmssdk

import java.nio.ByteBuffer
import java.nio.ByteOrder

object FMSAPI {
    const val HEADER_SIZE = 12

    @JvmStatic fun cmdGetTemplate(): ByteArray = command(0x40)
    @JvmStatic fun cmdGetSerialNumber(): ByteArray = command(0xf6)
    @JvmStatic fun cmdSetSystemInfo(templateType: Short, templateSize: Short): ByteArray = command(0x20, templateType, templateSize)

    /** For example "Command 0x05, param1 0, 4 data bytes: OK" or "...: error 0x1a". */
    @JvmStatic fun parseResponse(packet: ByteArray): String = with(FMSHeader(packet)) {
        "Command 0x%02x, param1 %d, %d data bytes: %s".format(pkt_command, pkt_param1, pkt_datasize1,
                if (pkt_error.toInt() == 0) "OK" else "error 0x%x".format(pkt_error))
    }

    private fun command(code: Int, param1: Short = 0, param2: Short = 0): ByteArray {
        val packet = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put(code.toByte()).put(0).putShort(param1).putShort(param2).array()
        packet[11] = packet.sum().toByte()
        return packet
    }
}
