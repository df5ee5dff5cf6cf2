package com.talvivel.mobile.bluetooth

import java.util.UUID

/**
 * How the fingerprint reader shows itself over Bluetooth LE. The UUIDs are placeholders: they must
 * match the GATT table of the reader in use.
 */
object U20BTGattAttributes {
    /** Address prefix that marks the reader in scan results. */
    const val SECUGEN_MAC_ADDRESS = "CC:35:5A"
    val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    /** Command packets are written here. */
    val COMMAND_CHARACTERISTIC: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    /** The reader's answers come as notifications of this one. */
    val NOTIFY_CHARACTERISTIC: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    /** The standard client characteristic configuration descriptor, which turns notifications on. */
    val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
