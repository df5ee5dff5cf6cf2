package com.secugen.fmssdk

object FMSAPI {
    @JvmStatic fun cmdGetTemplate(): ByteArray = TODO()
    @JvmStatic fun cmdGetSerialNumber(): ByteArray = TODO()
    @JvmStatic fun cmdSetSystemInfo(templateType: Short, templateSize: Short): ByteArray = TODO()
    @JvmStatic fun parseResponse(packet: ByteArray): String = TODO()
}
