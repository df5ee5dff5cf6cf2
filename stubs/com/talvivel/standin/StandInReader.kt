// Stand-in for a handheld's RFID reader and barcode scanner, which the device feature modules
// (alien, c72e, zebra) drive through vendor SDKs and hardware this machine lacks. The module
// classes RFIDService / BarcodeService are thin subclasses of this one; its state is the companion's
// tags in range, barcode under the scanner and battery level, which a test or a run sets.
package com.talvivel.standin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import com.talvivel.device.IBarcodeCallback
import com.talvivel.device.IBarcodeService
import com.talvivel.device.IRFIDEventHandler
import com.talvivel.device.IRFIDService
import com.talvivel.device.RFIDTag
import kotlinx.coroutines.delay

open class StandInReader : IRFIDService, IBarcodeService {
    companion object {
        const val SCAN_KEY = KeyEvent.KEYCODE_BUTTON_1
        val inRange = mutableListOf<RFIDTag>()
        var barcode: String? = null
        var battery = 100
        /** Readers initialised and not yet freed. */
        val open = mutableSetOf<StandInReader>()

        /** The trigger key pressed on the handheld, reported by every open RFID reader. */
        fun pressTrigger(keyCode: Int) = open.forEach { it.handler?.onTriggerPressed(keyCode) }
    }

    private var handler: IRFIDEventHandler? = null
    private var callback: IBarcodeCallback? = null
    private var paused = false
    private var connected = false
    override var isScanning = false
    override val isRFIDReader get() = connected
    override val isConnected get() = callback != null

    override fun initRFIDReader(context: Context, handler: IRFIDEventHandler) {
        this.handler = handler
        open.add(this)
        // The hardware answers later, as a real reader does
        Handler(Looper.getMainLooper()).post {
            connectRFIDReader()
            handler.onRFIDInitCompleted()
        }
    }

    override fun connectRFIDReader() {
        if (connected) return
        handler?.let {
            connected = true
            it.onRFIDConnectionStatusChanged(true, javaClass.name)
        }
    }

    override fun disconnectRFIDReader() {
        stopRFIDScan()
        if (!connected) return
        connected = false
        handler?.onRFIDConnectionStatusChanged(false, javaClass.name)
    }

    override fun freeRFIDReader() {
        disconnectRFIDReader()
        handler = null
        open.remove(this)
    }

    override fun setRFIDParameters(power: Int, q: Int, session: Int, target: Int, acqTid: Boolean) {
        handler?.onRFIDUserMessage("Power $power, Q $q, session $session, target $target, TID $acqTid")
    }

    // The stand-in keeps no list of read tags: every read cycle reports all tags in range
    override fun clean() {}

    override fun checkBattery() {
        if (battery < 20) handler?.onRFIDUserMessage("Reader battery low ($battery%)")
    }

    override suspend fun connectRFIDExtra() = connectRFIDReader()

    override suspend fun startRFIDScan(mask: String?) {
        if (!connected) {
            handler?.onRFIDUserMessage("Reader not connected")
            return
        }
        isScanning = true
        while (isScanning) {
            inRange.filter { mask.isNullOrEmpty() || it.epc?.startsWith(mask, true) == true }
                .forEach { handler?.onTagFound(it) }
            delay(100)
        }
    }

    override suspend fun startRFIDGeigerScan(mask: String?) = startRFIDScan(mask)

    override fun stopRFIDScan() {
        isScanning = false
    }

    override fun initBarcodeReader(context: Context, callback: IBarcodeCallback) {
        this.callback = callback
        open.add(this)
    }

    override fun resumeBarcodeReader() {
        paused = false
    }

    override fun pauseBarcodeReader() {
        paused = true
    }

    override fun freeBarcodeReader() {
        callback = null
        open.remove(this)
    }

    override fun isScanKey(keyCode: Int) = keyCode == SCAN_KEY

    override fun startBarcodeScan() {
        if (paused) return
        barcode?.let { callback?.onBarcodeScanFinished(it) } ?: callback?.onBarcodeUserMessage("No barcode read")
    }
}
