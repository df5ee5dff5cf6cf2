package com.talvivel.mobile

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

// Extension methods

fun BaseActivity.logAndToast(text: String, toast: Boolean = false) {
    // Always logs; the toast is shown only when requested, and needs a UI-capable context.
    Log.d(TAG, text)
    if (toast) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}

// Permission related methods

fun Context.hasPermission(permissionType: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permissionType) == PackageManager.PERMISSION_GRANTED
}

fun Context.hasRequiredRuntimePermissions(): Boolean {
    // Android 12 (S) split Bluetooth access into BLUETOOTH_SCAN and BLUETOOTH_CONNECT; before it,
    // BLE scanning needs BLUETOOTH plus fine location.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        hasPermission(Manifest.permission.BLUETOOTH_SCAN) && hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        hasPermission(Manifest.permission.BLUETOOTH) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

fun Context.hasEnabledLocation(): Boolean {
    val systemService = getSystemService(Context.LOCATION_SERVICE)
    val locationManager = systemService as LocationManager
    // Only the GPS provider counts; network-only location returns false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

fun Context.hasEnabledBluetooth(): Boolean {
    val systemService = getSystemService(Context.BLUETOOTH_SERVICE)
    val bluetoothManager = systemService as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter
    // Returns false when BLE is unsupported or there is no adapter, and shows a toast in those
    // cases.
    var enabled = false
    val bleFeatureExists = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    if (!bleFeatureExists) {
        Toast.makeText(this, R.string.error_ble_not_supported, Toast.LENGTH_SHORT).show()
    } else {
        if (bluetoothAdapter != null) {
            enabled = bluetoothAdapter.isEnabled
        } else {
            Toast.makeText(this, R.string.error_bt_not_supported, Toast.LENGTH_SHORT).show()
        }
    }
    return enabled
}
