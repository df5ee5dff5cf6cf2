package com.talvivel.mobile.bluetooth

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.secugen.fmssdk.FMSAPI
import com.secugen.fmssdk.FMSHeader

/**
 * The bound service that holds the GATT connection to the fingerprint reader. Commands are written
 * to the reader's command characteristic; its answers arrive as notifications and are put together
 * into whole packets (the header gives the data size). The handler gets what 1 with a whole answer
 * and what 2 with a written packet and the GATT status in arg2. Connection changes are broadcast
 * through LocalBroadcastManager.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class BluetoothLeService : Service() {
    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    private val binder = LocalBinder()
    private var handler: Handler? = null
    private var adapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    // Set once notifications are on; a command written before that waits in pending.
    private var command: BluetoothGattCharacteristic? = null
    private var pending: ByteArray? = null
    private var answer = ByteArray(0)

    override fun onBind(intent: Intent): IBinder = binder

    override fun onUnbind(intent: Intent): Boolean {
        close()
        return super.onUnbind(intent)
    }

    fun initialize(handler: Handler, adapter: BluetoothAdapter): Boolean {
        this.handler = handler
        this.adapter = adapter
        return adapter.isEnabled
    }

    fun connect(address: String?): Boolean {
        val adapter = adapter ?: return false
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return false
        close()
        // The callbacks run on the handler's thread, the main one.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback,
                BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler)
        return gatt != null
    }

    fun disconnect() {
        gatt?.disconnect()
    }

    @Synchronized
    fun close() {
        gatt?.close()
        gatt = null
        command = null
        pending = null
        answer = ByteArray(0)
    }

    @Synchronized
    fun writeCustomCharacteristic(value: ByteArray) {
        val characteristic = command
        if (characteristic == null) {
            pending = value
            return
        }
        characteristic.value = value
        if (gatt?.writeCharacteristic(characteristic) != true) {
            handler?.obtainMessage(2, 0, BluetoothGatt.GATT_FAILURE, value)?.sendToTarget()
        }
    }

    @Synchronized
    private fun onReady(characteristic: BluetoothGattCharacteristic?) {
        command = characteristic
        pending?.let {
            pending = null
            writeCustomCharacteristic(it)
        }
    }

    private fun broadcast(action: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            broadcast(ACTION_GATT_SERVICES_DISCOVERED)
            val notify = gatt.getService(U20BTGattAttributes.SERVICE)
                    ?.getCharacteristic(U20BTGattAttributes.NOTIFY_CHARACTERISTIC) ?: return
            gatt.setCharacteristicNotification(notify, true)
            val config = notify.getDescriptor(U20BTGattAttributes.CLIENT_CONFIG) ?: return
            config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(config)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            onReady(gatt.getService(U20BTGattAttributes.SERVICE)
                    ?.getCharacteristic(U20BTGattAttributes.COMMAND_CHARACTERISTIC))
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler?.obtainMessage(2, 0, status, characteristic.value)?.sendToTarget()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            answer += characteristic.value
            if (answer.size >= FMSAPI.HEADER_SIZE && answer.size >= FMSAPI.HEADER_SIZE + FMSHeader(answer).pkt_datasize1) {
                handler?.obtainMessage(1, answer)?.sendToTarget()
                answer = ByteArray(0)
                broadcast(ACTION_DATA_AVAILABLE)
            }
        }
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.talvivel.mobile.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.talvivel.mobile.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.talvivel.mobile.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.talvivel.mobile.ACTION_DATA_AVAILABLE"
    }
}
