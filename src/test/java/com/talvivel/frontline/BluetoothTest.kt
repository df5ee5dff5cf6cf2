package com.talvivel.frontline

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.secugen.fmssdk.FMSAPI
import com.talvivel.mobile.BaseActivity
import com.talvivel.mobile.bluetooth.BluetoothLeService
import com.talvivel.mobile.bluetooth.U20BTGattAttributes.CLIENT_CONFIG
import com.talvivel.mobile.bluetooth.U20BTGattAttributes.COMMAND_CHARACTERISTIC
import com.talvivel.mobile.bluetooth.U20BTGattAttributes.NOTIFY_CHARACTERISTIC
import com.talvivel.mobile.bluetooth.U20BTGattAttributes.SERVICE
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class BluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val reader = adapter.getRemoteDevice(READER)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var js: BaseActivity.JavaScriptInterface
    private val scripts get() = PageScripts.of(controller.get().webView)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app and has the page ask for the connected device. */
    private fun start(permitted: Boolean = true) {
        if (permitted) shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val binder = Robolectric.buildService(BluetoothLeService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java), binder)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        js = PageScripts.jsInterface(controller.get())
        js.getConnectedDevice()
        idle()
    }

    private fun scanResult(address: String) {
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
                .onScanResult(1, ScanResult(adapter.getRemoteDevice(address), null, -50, 0))
    }

    /** The page finds the reader and connects to it. */
    private fun connect(): BluetoothGatt {
        adapter.enable()
        shadowOf(reader).setName("Reader")
        start()
        js.startBtDeviceSearch()
        scanResult(READER)
        js.connectDevice(READER)
        return connected()
    }

    /** The GATT connection comes up; the reader's service is discovered after that. */
    private fun connected(): BluetoothGatt {
        val gatt = shadowOf(reader).bluetoothGatts.last()
        shadowOf(gatt).notifyConnection(READER)
        idle()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(SERVICE, 0).apply {
            addCharacteristic(BluetoothGattCharacteristic(COMMAND_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
                    .apply { addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, 0)) })
        })
        gatt.discoverServices()
        idle()
        return gatt
    }

    /** The reader answers the last command, in notifications of up to 20 bytes. */
    private fun answer(gatt: BluetoothGatt, error: Int, data: ByteArray, sent: ByteArray = shadowOf(gatt).latestWrittenBytes) {
        val packet = sent + data
        packet[6] = data.size.toByte()
        packet[8] = error.toByte()
        val notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY_CHARACTERISTIC)
        for (part in packet.toList().chunked(20)) {
            notify.value = part.toByteArray()
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, notify.value)
        }
        idle()
    }

    @Test
    fun getConnectedDeviceReportsTheStateOrAsksToEnableBluetooth() {
        adapter.enable()
        start()
        assertEquals("btSetActiveDevice(true, true, false, '', '');", scripts.last())
        adapter.disable()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        idle()
        assertEquals("btSetActiveDevice(false, true, false, '', '');", scripts.last())

        start()
        assertEquals("btSetActiveDevice(false, false, false, '', '');", scripts.last())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun missingBluetoothPermissionsAreAskedFor() {
        adapter.enable()
        start(permitted = false)
        assertArrayEquals(arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions)
        // the app is paused while the system's permission prompt is open
        val fragment = Fragment()
        controller.get().supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        controller.pause()
        assertEquals(Lifecycle.State.STARTED, fragment.lifecycle.currentState)
    }

    @Test
    fun searchReportsEachReaderOnceAndStops() {
        adapter.enable()
        shadowOf(reader).setName("Reader")
        start()
        js.startBtDeviceSearch()
        for (address in listOf(READER, READER, "00:11:22:33:44:55", "CC:35:5A:0A:0B:0C")) scanResult(address)
        idle()
        assertEquals(listOf("btOnNewDeviceFound('Reader', '$READER');",
                "btOnNewDeviceFound('Unknown device (CC:35:5A:0A:0B:0C)', 'CC:35:5A:0A:0B:0C');"),
                scripts.filter { it.startsWith("btOnNewDeviceFound") })
        js.stopBtDeviceSearch()
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun connectSetsTheTemplateTypeAndGetFingerprintSendsTheTemplate() {
        val gatt = connect()
        assertArrayEquals(FMSAPI.cmdSetSystemInfo(24, 512), shadowOf(gatt).latestWrittenBytes)
        assertEquals(1, scripts.count { it == CONNECTED })

        js.getFingerprint()
        assertArrayEquals(FMSAPI.cmdGetTemplate(), shadowOf(gatt).latestWrittenBytes)
        val template = ByteArray(70) { it.toByte() }
        answer(gatt, 0, template)
        assertEquals("btOnFingerScanned('${Base64.getEncoder().encodeToString(template)}');", scripts.last())

        js.getFingerprint()
        answer(gatt, 0x1a, ByteArray(0))
        assertTrue(ShadowLog.getLogs().any { it.msg == "Data Failed. message: Error: [1a]" })

        // a command code past 0x7f, as the serial number's 0xf6
        answer(gatt, 0, "SN-42".toByteArray(), FMSAPI.cmdGetSerialNumber())
        assertTrue(ShadowLog.getLogs().any { it.msg == "Data Received. data: Serial Number: SN-42" })
    }

    @Test
    fun pauseAndResumeReconnectAndDisconnectEnds() {
        val gatt = connect()
        controller.pause()
        assertTrue(shadowOf(gatt).isClosed)
        controller.resume()
        connected()
        assertEquals(2, scripts.count { it == CONNECTED })

        js.disconnectDevice()
        idle()
        assertTrue(shadowOf(reader).bluetoothGatts.all { shadowOf(it).isClosed })
        assertEquals("btSetActiveDevice(true, true, false, '', '');", scripts.last())
        controller.pause().resume()
        assertEquals(2, shadowOf(reader).bluetoothGatts.size)
    }

    companion object {
        const val READER = "CC:35:5A:01:02:03"
        const val CONNECTED = "btSetActiveDevice(true, true, true, 'Reader', '$READER');"
    }
}
