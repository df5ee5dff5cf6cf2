package com.talvivel.mobile.bluetooth

object U20BTGattAttributes {
    const val SECUGEN_MAC_ADDRESS = "CC:35:5A"
}
