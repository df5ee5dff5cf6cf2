package com.talvivel.frontline

import android.os.Looper
import android.view.KeyEvent
import com.talvivel.device.BarcodeHelper
import com.talvivel.device.RFIDHelper
import com.talvivel.device.RFIDTag
import com.talvivel.device.SDKHelper
import com.talvivel.mobile.BaseActivity
import com.talvivel.standin.StandInReader
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer

/** Jobs H, I, J, O, Q: the handheld's reader and scanner (stand-ins under stubs/) as the app drives them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class DeviceTest {
    @Before
    fun reset() {
        StandInReader.inRange.clear()
        StandInReader.open.clear()
        StandInReader.barcode = null
        StandInReader.battery = 100
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Real time passes, for the app's timers and on the main looper's clock, until done (at most 5 s). */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle(50)
        }
        assertTrue(done())
    }

    private fun setDevice(brand: String, device: String, model: String = "") {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setDevice(device)
        ShadowBuild.setModel(model)
    }

    /** Starts the app on a handheld whose feature module the package manager lists as an installed split. */
    private fun start(brand: String, device: String, model: String = ""): ActivityController<MainActivity> {
        setDevice(brand, device, model)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).splitNames = arrayOf(SDKHelper.getDeviceModuleName())
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals("https://frontline.example.com/", shadowOf(c.get().webView).lastLoadedUrl)
        return c
    }

    private fun js(a: MainActivity) = PageScripts.jsInterface(a)

    @Test
    fun inventoryPushesEachMatchingTagOnceInBatches() {
        val a = start("chainway", "c72").get()
        val s = PageScripts.of(a.webView)
        assertTrue(s.contains("rfidOnStatusChanged(true, 'com.talvivel.c72e.RFIDService');"))
        StandInReader.inRange += listOf(RFIDTag("E2001", "-40"), RFIDTag("F3001", "-45"), RFIDTag("E2002", "-50"))
        js(a).startRFIDScan("e2")
        idle()
        StandInReader.inRange += RFIDTag("E2003", "-60")
        idle(100)
        val pushed = { s.filter { it.startsWith("rfidAddBatch(") }.map { JSONArray(it.substring(13, it.length - 2)).toString() } }
        await { pushed().size > 1 }
        assertEquals(listOf("""[{"colEPC":"E2001","colRSSI":"-40"}]""",
            """[{"colEPC":"E2002","colRSSI":"-50"},{"colEPC":"E2003","colRSSI":"-60"}]"""), pushed())
        js(a).cleanLists()
        idle(100)
        assertEquals("""[{"colEPC":"E2001","colRSSI":"-40"}]""", pushed()[2])
        js(a).stopRFIDScan()
        assertFalse(StandInReader.open.any { it.isScanning })
        StandInReader.battery = 10
        assertTrue(js(a).isRfidReader())
        idle()
        assertEquals("showUserMessage('Reader battery low (10%)');", s.last())
    }

    @Test
    fun geigerSendsTheLastTagsRssiThenMinus100AfterTwoSecondsWithoutTag() {
        val a = start("chainway", "c72").get()
        val s = PageScripts.of(a.webView)
        StandInReader.inRange += RFIDTag("E2001", "-48")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        js(a).startRFIDScanGeiger("E2")
        idle()
        await { s.last() == "rfidAddGeiger(-48);" }
        assertTrue(BaseActivity.player!!.isPlaying && BaseActivity.player!!.isLooping)
        StandInReader.inRange.clear()
        await { s.last() == "rfidAddGeiger(-100);" }
        assertEquals(null, BaseActivity.player)
    }

    private val scanLink = linkTo("https://frontline.example.com/app/startscanning")

    @Test
    fun scanKeysAndBarcodesReachThePage() {
        val a = start("alien", "ALR_H460").get()
        val w = a.webView
        val s = PageScripts.of(w)
        val c = shadowOf(w).webViewClient
        assertTrue(c.shouldOverrideKeyEvent(w, KeyEvent(KeyEvent.ACTION_DOWN, StandInReader.SCAN_KEY)))
        assertEquals("onScanButtonTriggered(${StandInReader.SCAN_KEY});", s.last())
        StandInReader.pressTrigger(139)
        idle()
        assertEquals("onScanButtonTriggered(139);", s.last())
        StandInReader.barcode = "a'b\"c\\d"
        c.shouldOverrideUrlLoading(w, scanLink)
        idle()
        assertEquals("sendBarcode('a\\'b\\\"c\\\\d');", s.last())
        js(a).startRFIDScan()
        idle()
        c.shouldOverrideUrlLoading(w, scanLink)
        idle()
        assertEquals(1, s.count { it.startsWith("sendBarcode(") })

        val d = start("Zebra", "TC22", "TC22").get().webView
        val ds = PageScripts.of(d)
        val dc = shadowOf(d).webViewClient
        for (e in listOf(KeyEvent(KeyEvent.ACTION_DOWN, StandInReader.SCAN_KEY), KeyEvent(0, "4006381333931", 0, 0),
            KeyEvent(KeyEvent.ACTION_UP, StandInReader.SCAN_KEY), KeyEvent(KeyEvent.ACTION_DOWN, StandInReader.SCAN_KEY),
            KeyEvent(KeyEvent.ACTION_UP, StandInReader.SCAN_KEY))) assertFalse(dc.shouldOverrideKeyEvent(d, e))
        idle(300)
        assertEquals(listOf("sendBarcode('4006381333931');", "onRemoveScanFieldFocus();", "onRemoveScanFieldFocus();"), ds.takeLast(3))
    }

    @Test
    fun pauseStopsTheScanAndDisconnectsDestroyFreesTheReaders() {
        val c = start("chainway", "c72")
        val s = PageScripts.of(c.get().webView)
        js(c.get()).startRFIDScan()
        idle()
        c.pause()
        idle()
        assertFalse(StandInReader.open.any { it.isScanning })
        assertEquals(listOf("onStopScanClick();", "rfidOnStatusChanged(false, 'com.talvivel.c72e.RFIDService');", "onStopScanClick();"), s.takeLast(3))
        assertEquals(2, StandInReader.open.size)
        c.stop().destroy()
        assertTrue(StandInReader.open.isEmpty())
    }

    @Test
    fun sdkHelperMapsBrandDeviceAndModelToModuleAndServices() {
        for ((b, d, m, want) in listOf(
            listOf("zebra", "H450", "TC22", "Alien alien com.talvivel.alien com.talvivel.alien.RFIDService com.talvivel.alien.BarcodeService"),
            listOf("Chainway", "C72E", "", "Chainway c72e com.talvivel.c72e com.talvivel.c72e.RFIDService com.talvivel.c72e.BarcodeService"),
            listOf("chainway", "TC21", "", "None null null null null"),
            listOf("Zebra", "TC53", "tc22", "ZebraDataWedge zebra com.talvivel.zebra com.talvivel.zebra.RFIDService com.talvivel.zebra.dw.BarcodeService"),
            listOf("zebra", "TC21", "TC21", "Zebra zebra com.talvivel.zebra com.talvivel.zebra.RFIDService com.talvivel.zebra.BarcodeService"),
            listOf("google", "TC53", "TC22", "None null null null null"))) {
            setDevice(b, d, m)
            assertEquals(want, "${SDKHelper.getDevice()} ${SDKHelper.getDeviceModuleName()} ${SDKHelper.getDevicePackageName()} " +
                "${RFIDHelper.getRFIDService()?.javaClass?.name} ${BarcodeHelper.getBarcodeService()?.javaClass?.name}")
        }
    }
}
