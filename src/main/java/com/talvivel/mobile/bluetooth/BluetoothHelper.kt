/*
 * Manages one Bluetooth LE fingerprint device for an activity: it checks permissions and adapter
 * state, scans for devices, connects through a bound BluetoothLeService and sends device commands
 * built by FMSAPI. The init block gets the adapter and binds the service, and onServiceConnected
 * hands the service mResponseHandler so that raw replies come back to the main thread as messages.
 * Scan results, GATT broadcasts and adapter state broadcasts all update a shared set of flags, and
 * the current flags are reported through listener.onBTConnectionChange. initConnections and
 * pauseConnections register and unregister the receivers in pairs, and destroy unbinds the
 * service.
 */
package com.talvivel.mobile.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.talvivel.mobile.R
import com.secugen.fmssdk.FMSAPI
import com.secugen.fmssdk.FMSData
import com.secugen.fmssdk.FMSHeader

import java.io.UnsupportedEncodingException
import java.util.ArrayList

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The init block binds BluetoothLeService with BIND_AUTO_CREATE, so each instance needs one
 * matching destroy() call to unbind it.
 */
class BluetoothHelper(val activity: AppCompatActivity, val listener: IBluetoothServiceListener) {
    /**
     * Stays null until initBTManager runs while the runtime permissions are granted, so every use
     * checks for null first.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Holds the devices found since the last clear(), with no duplicates. It is also the only
     * place getDeviceByAddress looks when a connection is reported.
     */
    private val mLeDevices: ArrayList<BluetoothDevice> = ArrayList()
    /**
     * Set in onServiceConnected. It is null before the bind completes, after the service
     * disconnects and after destroy().
     */
    private var mBluetoothLeService: BluetoothLeService? = null
    /**
     * The device to connect to. softDisconnect keeps it so that initConnections can reconnect, and
     * disconnect() clears it.
     */
    private var mDeviceAddress: String? = null
    private var mConnected = false
    private val mGattCharacteristics = ArrayList<ArrayList<BluetoothGattCharacteristic>>()
    private var isScanning = false
    /**
     * Coroutine that stops a scan after SCAN_PERIOD. It is cancelled and replaced each time a scan
     * starts.
     */
    private var scanTimeout: Job? = null

    var connectedDevice: BluetoothDevice? = null
    var isBluetoothEnabled = false
    var isBluetoothPermissionsGranted = false
    var isBluetoothDeviceConnected = false
    var isLocationServicesEnabled = false
    /**
     * Set by connectDevice and cleared by any GATT broadcast or by a disconnect, so a repeated
     * connect request for the same address is ignored while a connection is pending.
     */
    private var isConnecting = false

    /**
     * Runs on the main looper. Message what 1 carries a read response as a ByteArray in obj.
     * Message what 2 carries the written packet in obj and the GATT status in arg2.
     */
    private val mResponseHandler = object : Handler(Looper.getMainLooper()) {
        @SuppressLint("DefaultLocale")
        override fun handleMessage(msg: Message) {
            val temp: ByteArray
            when (msg.what) {
                1 -> { // MESSAGE_READ_RESPONSE
                    Log.d(TAG, "mResponseHandler: MESSAGE_READ_RESPONSE")
                    temp = msg.obj as ByteArray

                    // The header is parsed from the start of the raw reply and supplies the
                    // command byte, error code, param1 and the declared data size.
                    val header = FMSHeader(temp)

                    // A capture response (0x43) with param1 == 1 is not parsed as data
                    val fmsData: FMSData? = if (header.pkt_command != 0.toByte() && temp.size >= header.pkt_datasize1 &&
                            (header.pkt_command != (0x43).toByte() || header.pkt_param1 != 1.toShort())) {
                        // Reached only when the command byte is nonzero and the buffer is at least
                        // pkt_datasize1 bytes long. In every other case fmsData stays null.
                        FMSData(temp)
                    } else null

                    // Dispatches on the echoed command byte. A command with no branch here is
                    // dropped without notice.
                    when {
                        header.pkt_command == (0x05).toByte() || header.pkt_command == (0x51).toByte() -> { // CMD_GET_VERSION, CMD_FP_REGISTER_END
                            // These two replies are passed whole to FMSAPI.parseResponse, and the
                            // listener gets its result unchanged.
                            listener.onDataReceived(FMSAPI.parseResponse(temp))
                        }
                        header.pkt_command == (0x40).toByte() -> { // CMD_GET_TEMPLATE
                            // An error code of 0 means success. Any other code is shown in
                            // lowercase hex without padding, so an error of 26 reads "Error:
                            // [1a]".
                            if (header.pkt_error == 0.toShort()) {

                                try {
                                    if (fmsData != null) {
                                        // Base64.DEFAULT breaks lines every 76 characters, and
                                        // removing the newlines gives one unbroken string. An
                                        // empty payload still sends "" to both callbacks.
                                        val template: String = if (fmsData.dataLength > 0)
                                            Base64.encodeToString(fmsData.get(), Base64.DEFAULT).replace("\n", "")
                                        else ""
                                        listener.onDataReceived(template)
                                        listener.onFingerScanned(template)
                                    } else {
                                        listener.onDataFailed("Template data is null")
                                    }
                                } catch (e: UnsupportedEncodingException) {
                                    e.printStackTrace()
                                }
                            } else {
                                listener.onDataFailed("Error: [${Integer.toHexString(header.pkt_error.toInt())}]")
                            }
                        }
                        header.pkt_command == (0xf6).toByte() -> { // CMD_GET_SERIAL_NUMBER
                            if (header.pkt_error == 0.toShort()) {
                                // The payload bytes are decoded as UTF-8 text.
                                listener.onDataReceived("Serial Number: ${String(fmsData!!.get(), Charsets.UTF_8)}")
                            } else {
                                listener.onDataFailed("Error: [${Integer.toHexString(header.pkt_error.toInt())}]")
                            }
                        }
                        header.pkt_command == (0x20).toByte() -> { // CMD_SET_SYSTEM_INFO
                            if (header.pkt_error == 0.toShort()) {
                                listener.onDataReceived("SET SYSTEM INFO - OK")
                            } else {
                                listener.onDataFailed("Error: [${Integer.toHexString(header.pkt_error.toInt())}]")
                            }
                        }
                        header.pkt_command == (0x30).toByte() -> { // CMD_GET_SYSTEM_INFO
                            if (header.pkt_error == 0.toShort()) {
                                listener.onDataReceived("Serial Number: ${String(fmsData!!.get(), Charsets.UTF_8)}")
                            } else {
                                listener.onDataFailed("Error: [${Integer.toHexString(header.pkt_error.toInt())}]")
                            }
                        }
                        else -> {
                        }
                    }
                }
                // Reports whether a command was sent. It does not carry the device's answer, which
                // arrives later as a what 1 message.
                2 -> { // MESSAGE_WRITE_RESPONSE
                    Log.d(TAG, "mResponseHandler: MESSAGE_WRITE_RESPONSE")
                    temp = msg.obj as ByteArray
                    val fmsHeader = FMSHeader(temp)
                    val packet = ByteArray(12)
                    // The copy needs the written packet to be at least 12 bytes long, because a
                    // shorter array makes System.arraycopy throw.
                    System.arraycopy(temp, 0, packet, 0, 12)
                    val hexString = StringBuilder(12)
                    // Uppercase with a trailing space per byte: 0x0A then 0x00 give "0A 00 ".
                    for (i in 0..11) hexString.append(String.format("%02X ", packet[i]))
                    Log.d(TAG,
                            String.format(
                                    "Write Response: %s // send %s",
                                    hexString.toString(),
                                    if(msg.arg2 != BluetoothGatt.GATT_SUCCESS) "failed" else "success"
                            )
                    )

                    // Send Failed message
                    if (msg.arg2 != BluetoothGatt.GATT_SUCCESS) {

                        // Only failed sends reach here. The command byte of the packet that failed
                        // selects the message, and a command not listed here produces nothing.
                        when (fmsHeader.pkt_command) {
                            (0x05).toByte() -> {
                                displayData("CMD_GET_VERSION command transfer failed.")
                            }
                            (0x50).toByte() -> {
                                displayData("CMD_FP_REGISTER_START command transfer failed.")
                            }
                            (0x51).toByte() -> {
                                displayData("CMD_FP_REGISTER_END command transfer failed.")
                            }
                            (0x55).toByte() -> {
                                displayData("CMD_FP_VERIFY command transfer failed.")
                            }
                            (0x56).toByte() -> {
                                displayData("CMD_FP_IDENTIFY command transfer failed.")
                            }
                            (0x54).toByte() -> {
                                displayData("CMD_FP_DELETE command transfer failed.")
                            }
                            (0x43).toByte() -> {
                                displayData("CMD_FP_CAPTURE command transfer failed.")
                            }
                            (0x40).toByte() -> {
                                displayData("CMD_GET_TEMPLATE command transfer failed.")
                            }
                            (0xd0).toByte() -> {
                                displayData("CMD_INSTANT_VERIFY command transfer failed.")
                            }
                            (0xf6).toByte() -> {
                                displayData("CMD_GET_SERIAL_NUMBER command transfer failed.")
                            }
                            (0x30).toByte() -> {
                                displayData("CMD_GET_SYSTEM_INFO command transfer failed.")
                            }
                            (0x20).toByte() -> {
                                displayData("CMD_SET_SYSTEM_INFO command transfer failed.")
                            }
                            else -> {
                            }
                        }

                    }
                }
                else -> {
                }
            }
        }
    }

    private fun hasPermission(permissionType: String): Boolean {
        return activity.checkSelfPermission(permissionType) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * On Android 12 and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed. Earlier
     * versions need fine location permission and location turned on. Because && stops early,
     * isLocationServicesEnabled is refreshed only when the location permission is already granted.
     */
    private fun hasRequiredRuntimePermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
                    hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && hasEnabledLocation()
        }
    }

    private fun hasEnabledLocation(): Boolean {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // On API 28 and later, the overall location switch is used. Earlier versions check only
        // the GPS provider, so network-only location counts as off.
        isLocationServicesEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            locationManager.isLocationEnabled
        else locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return isLocationServicesEnabled
    }

    /**
     * Sets both permission and enabled flags and always ends by reporting the state. Permissions
     * are checked first so that the enable prompt is shown only when permissions are granted.
     */
    fun checkPermissions() {
        if (!hasRequiredRuntimePermissions()) {
            isBluetoothPermissionsGranted = false
            listener.onPermissionsRequested()
        } else {
            isBluetoothPermissionsGranted = true
        }

        // The checks go in order: no LE hardware, then no adapter, then adapter off. No adapter
        // also covers the case where permissions were missing when initBTManager ran, since the
        // adapter is not fetched then.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            isBluetoothEnabled = false
            Toast.makeText(activity, R.string.error_ble_not_supported, Toast.LENGTH_SHORT).show()
        } else if (mBluetoothAdapter == null) {
            isBluetoothEnabled = false
            Toast.makeText(activity, R.string.error_bt_not_supported, Toast.LENGTH_SHORT).show()
        } else if (mBluetoothAdapter == null || !mBluetoothAdapter!!.isEnabled) {
            if (isBluetoothPermissionsGranted) {
                promptEnableBluetooth()
            }
            isBluetoothEnabled = false
        } else {
            isBluetoothEnabled = true
        }
        listener.onBTConnectionChange(isBluetoothEnabled, isScanning, isBluetoothDeviceConnected)
    }

    /**
     * Fetches the adapter once, and only when permissions are granted. Until then it asks the
     * listener to request them, so the adapter first appears on a later initConnections call after
     * the grant.
     */
    private fun initBTManager() {
        if (!hasRequiredRuntimePermissions()) {
            listener.onPermissionsRequested()
        } else if (mBluetoothAdapter == null) {
            val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            mBluetoothAdapter = bluetoothManager.adapter
        }
    }

    fun initConnections() {
        if (mBluetoothAdapter == null) initBTManager()

        // Unregistering first means that a repeated initConnections does not register the local
        // receiver twice and receive each broadcast twice.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mGattUpdateReceiver)
        LocalBroadcastManager.getInstance(activity).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter())
        activity.registerReceiver(
                bluetoothStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        checkPermissions()

        // Reconnects only when the service is bound and a device is remembered, which is the state
        // softDisconnect leaves.
        if (mBluetoothLeService != null && !mDeviceAddress.isNullOrEmpty()) connectDevice(mDeviceAddress!!)
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so call this only after initConnections. The device address is kept for the next
     * initConnections.
     */
    fun pauseConnections() {
        scanLeDevice(false)
        softDisconnect()

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mGattUpdateReceiver)
        activity.unregisterReceiver(bluetoothStateReceiver)
    }

    /**
     * Call it once, because unbinding a connection that is no longer bound throws
     * IllegalArgumentException.
     */
    fun destroy() {
        clear()
        activity.unbindService(mServiceConnection)
        mBluetoothLeService = null
    }

    fun startScanningDevices() {
        // Emptying the list means devices found in an earlier scan are reported to
        // onNewDeviceFound again.
        clear()
        scanLeDevice(true)
        scanTimeout?.cancel()
        // lifecycleScope cancels the timer when the activity is destroyed. The timer starts even
        // if scanLeDevice refused to scan.
        scanTimeout = activity.lifecycleScope.launch { stopScanningDelayed() }
    }

    fun stopScanningDevices() {
        scanLeDevice(false)
    }

    private suspend fun stopScanningDelayed() {
        Log.d("DeviceScanActivity", "postDelayed")
        delay(SCAN_PERIOD)
        scanLeDevice(false)
    }

    /**
     * Returns early only for the same address while it is connected or connecting. A different
     * address goes ahead without disconnecting the current device.
     */
    fun connectDevice(macAddress: String) {
        if (mDeviceAddress == macAddress && (isBluetoothDeviceConnected || isConnecting)) return
        isConnecting = true
        // The scan is stopped directly, not through scanLeDevice, so the enabled and permission
        // guard is skipped and scanning is always reported as off.
        if (isScanning) {
            @Suppress("DEPRECATION")
            mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mLeScanCallback)
            isScanning = false
            listener.onBTConnectionChange(isBluetoothEnabled, false, isBluetoothDeviceConnected)
        }
        mDeviceAddress = macAddress
        // Initializes the service again before each connect. If the service is not bound yet, the
        // connect below does nothing and onServiceConnected later connects to mDeviceAddress.
        initBTService()
        mDeviceAddress?.let { mBluetoothLeService?.connect(it) }
    }

    private fun initBTService() {
        if (mBluetoothLeService != null && mBluetoothAdapter != null &&
                !mBluetoothLeService!!.initialize(mResponseHandler, mBluetoothAdapter!!)) {
            Log.e(TAG, "Unable to initialize Bluetooth")
        }
    }

    /**
     * A full disconnect: it also forgets the address and the found devices, so initConnections
     * will not reconnect.
     */
    fun disconnect() {
        mBluetoothLeService?.disconnect()
        mBluetoothLeService?.close()
        connectedDevice = null
        mDeviceAddress = null
        isBluetoothDeviceConnected = false
        isConnecting = false
        clear()
        listener.onBTConnectionChange(isBluetoothEnabled, isScanning, isBluetoothDeviceConnected)
    }

    /**
     * Unlike disconnect(), it keeps mDeviceAddress and mLeDevices, so the device can be
     * reconnected on resume.
     */
    private fun softDisconnect() {
        mBluetoothLeService?.disconnect()
        mBluetoothLeService?.close()
        connectedDevice = null
        isBluetoothDeviceConnected = false
        isConnecting = false
        listener.onBTConnectionChange(isBluetoothEnabled, isScanning, false)
    }

    private fun promptEnableBluetooth() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter!!.isEnabled) {
            listener.onBTEnableRequested()
        }
    }

    /**
     * Start and stop requests both return early when Bluetooth is off or permissions are missing,
     * so a stop request in that state leaves isScanning unchanged.
     */
    @SuppressLint("MissingPermission")
    private fun scanLeDevice(enable: Boolean) {
        if (!isBluetoothEnabled || !isBluetoothPermissionsGranted) {
            displayData("Bluetooth not enabled or missing Bluetooth permissions.")
            return
        }
        if (enable) {
            isScanning = true
            @Suppress("DEPRECATION")
            mBluetoothAdapter?.bluetoothLeScanner?.startScan(mLeScanCallback)
        } else {
            isScanning = false
            @Suppress("DEPRECATION")
            mBluetoothAdapter?.bluetoothLeScanner?.stopScan(mLeScanCallback)
        }
        listener.onBTConnectionChange(isBluetoothEnabled, isScanning, isBluetoothDeviceConnected)
    }

    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // The state is read from the adapter, not from the intent. Intermediate states
                // such as turning on or off, and a null adapter, leave the flag unchanged but are
                // still reported.
                val state = mBluetoothAdapter?.state

                // Update the state flags based on the new Bluetooth state
                if (state == BluetoothAdapter.STATE_OFF) {
                    // Bluetooth is OFF
                    isBluetoothEnabled = false
                } else if (state == BluetoothAdapter.STATE_ON) {
                    // Bluetooth is ON
                    isBluetoothEnabled = true
                }

                listener.onBTConnectionChange(isBluetoothEnabled, isScanning, isBluetoothDeviceConnected)
            }
        }
    }

    private val mLeScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)

            // Results are moved onto the UI thread, where mLeDevices and the listener are
            // otherwise used.
            activity.runOnUiThread {
                result?.device?.let { device ->
                    device.address?.let { address ->
                        if (address.indexOf(U20BTGattAttributes.SECUGEN_MAC_ADDRESS) == 0) {
                            // An indexOf result of 0 means the address starts with the
                            // SECUGEN_MAC_ADDRESS prefix, so every other device is ignored.
                            addDevice(device)
                        }
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            displayData("Scan Failed: $errorCode")
        }
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast works only because BluetoothLeService returns its LocalBinder from the same
            // process.
            mBluetoothLeService = (service as BluetoothLeService.LocalBinder).service
            // A failed initialize is only logged, and the remembered device is still connected to
            // below.
            if (mBluetoothAdapter == null || mBluetoothLeService?.initialize(mResponseHandler, mBluetoothAdapter!!) != true) {
                Log.e(TAG, "Unable to initialize Bluetooth")
            }

            // Connects to the remembered device, if any.
            if (mDeviceAddress != null) mBluetoothLeService?.connect(mDeviceAddress)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
        }

        override fun onBindingDied(name: ComponentName?) {
            super.onBindingDied(name)
            // Reports scanning and connection as off and reads the adapter's live enabled state.
            // mBluetoothLeService is left unchanged.
            listener.onBTConnectionChange(mBluetoothAdapter?.isEnabled ?: false, false, false)
        }
    }

    /**
     * contains() uses BluetoothDevice.equals, which compares addresses, so each address is
     * reported once per scan. A missing or empty name becomes the unknown_device string followed
     * by the address in parentheses.
     */
    fun addDevice(device: BluetoothDevice) {
        if (!mLeDevices.contains(device)) {
            mLeDevices.add(device)
            val name = device.name
            listener.onNewDeviceFound(
                if (!name.isNullOrEmpty()) name else "${activity.getString(
                    R.string.unknown_device
                )} (${device.address})", device.address
            )
        }
    }

    fun clear() {
        mLeDevices.clear()
    }

    private fun getDeviceByAddress(address: String): BluetoothDevice? {
        // Returns null when the address was not found in the current device list.
        return mLeDevices.firstOrNull { it.address == address }
    }

    /**
     * Whatever the action, every broadcast clears isConnecting and reports the current state.
     */
    private val mGattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothLeService.ACTION_GATT_CONNECTED -> {
                    isBluetoothDeviceConnected = true

                    // The template-type command is sent as soon as the link comes up. Its reply is
                    // handled by the 0x20 branch of mResponseHandler.
                    setTemplateType()

                    mDeviceAddress?.let { macAddress ->
                        connectedDevice = getDeviceByAddress(macAddress)
                        connectedDevice?.let {
                            // The Elvis operator only replaces a null name, so an empty name is
                            // kept here, unlike in addDevice.
                            val connectedDeviceName = it.name ?: "${activity.getString(
                                    R.string.unknown_device
                                )} (${it.address})"
                            listener.onDeviceConnected(
                                connectedDeviceName,
                                it.address,
                                true
                            )
                        }
                    }
                }
                BluetoothLeService.ACTION_GATT_DISCONNECTED -> {
                    // Only the flag is cleared here, and connectedDevice keeps its last value.
                    isBluetoothDeviceConnected = false
                }
                BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED -> {
                }
                BluetoothLeService.ACTION_DATA_AVAILABLE -> {
                }
            }
            isConnecting = false
            listener.onBTConnectionChange(isBluetoothEnabled, isScanning, isBluetoothDeviceConnected)
        }
    }

    /**
     * Kotlin runs initializers in the order they are declared. This block sits after
     * mServiceConnection and the receivers so that bindService gets an initialized connection
     * object.
     */
    init {
        initBTManager()
        activity.bindService(Intent(activity, BluetoothLeService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    fun getSerialNumber() {
        // The command is built twice, once for the log text and once for the write. Nothing is
        // sent while the service is unbound, and the reply goes to the 0xf6 branch.
        displayData("SEND: " + bytesToHexString(FMSAPI.cmdGetSerialNumber()))
        mBluetoothLeService?.writeCustomCharacteristic(FMSAPI.cmdGetSerialNumber())
    }

    fun getTemplate() {
        // The reply is handled by the 0x40 branch, which passes the Base64 template to
        // onFingerScanned.
        displayData("SEND: " + bytesToHexString(FMSAPI.cmdGetTemplate()))
        mBluetoothLeService?.writeCustomCharacteristic(FMSAPI.cmdGetTemplate())
    }

    // Sets template type 24 with a maximum size of 512
    fun setTemplateType() {
        displayData("SEND: " + bytesToHexString(FMSAPI.cmdSetSystemInfo(
                24.toShort(),
                512.toShort()
        )))
        // The non-null assertion throws if this runs before the service is bound.
        mBluetoothLeService!!.writeCustomCharacteristic(
                FMSAPI.cmdSetSystemInfo(
                        24.toShort(),
                        512.toShort()
                )
        )
    }

    private fun displayData(data: String) {
    }

    companion object {
        private const val REQUEST_ENABLE_BT = 1
        /**
         * 60000 ms, so a scan stops by itself after 60 seconds.
         */
        private const val SCAN_PERIOD: Long = 60000
        const val TAG = "OPIQ_BT"

        private fun bytesToHexString(bytes: ByteArray): String {
            val hexString = StringBuilder()
            var i = 0
            while (i < bytes.size) {
                // Masking with 0xFF stops sign extension: byte -1 becomes "ff" instead of
                // "ffffffff". Output is lowercase with a space after each byte, so bytes 0x0A and
                // 0xFF give "0a ff ".
                hexString.append(String.format("%02x ", bytes[i].toInt() and 0xFF))
                i++
            }
            return hexString.toString()
        }

        private fun bytesToHexString(bytes: ByteArray, sizes: Int): String {
            val hexString = StringBuilder()
            var i = 0
            while (i < sizes) {
                hexString.append(String.format("%02x", bytes[i].toInt() and 0xFF))
                i++
            }
            return hexString.toString()
        }

        private fun shortToHexString(data: Short): String {
            val hexString = StringBuilder()
            hexString.append(String.format("%02X", data.toInt() shr 8 and 0xFF))
            hexString.append(String.format("%02X", data.toInt() and 0xFF))
            return hexString.toString()
        }

        /**
         * Lists the four service actions that mGattUpdateReceiver handles when registered with
         * LocalBroadcastManager.
         */
        private fun makeGattUpdateIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
            intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
            return intentFilter
        }
    }
}
