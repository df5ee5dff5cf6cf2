package com.secugen.fmssdk

class FMSData(packet: ByteArray) {
    val dataLength: Int = 0
    fun get(): ByteArray = TODO()
}
