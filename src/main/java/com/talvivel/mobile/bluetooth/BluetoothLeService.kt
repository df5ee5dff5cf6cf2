package com.talvivel.mobile.bluetooth

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder

class BluetoothLeService : Service() {
    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder = binder

    fun initialize(handler: Handler, adapter: BluetoothAdapter): Boolean = TODO()
    fun connect(address: String?): Boolean = TODO()
    fun disconnect() {}
    fun close() {}
    fun writeCustomCharacteristic(value: ByteArray) {}
}
