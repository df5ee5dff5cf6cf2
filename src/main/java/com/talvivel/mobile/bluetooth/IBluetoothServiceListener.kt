package com.talvivel.mobile.bluetooth

/**
 * What BluetoothHelper reports about the fingerprint reader and the Bluetooth state.
 */
interface IBluetoothServiceListener {
    fun onPermissionsChecked(isGranted: Boolean)
    fun onPermissionsRequested()
    fun onBTEnableRequested()
    fun onBTConnectionChange(isEnabled: Boolean, isScanning: Boolean, isConnected: Boolean)
    fun onNewDeviceFound(deviceName: String, deviceAddress: String)
    fun onDeviceConnected(deviceName: String, deviceAddress: String, isConnected: Boolean)
    fun onFingerScanned(template: String)
    fun onDataReceived(data: String)
    fun onDataFailed(message: String)
}
