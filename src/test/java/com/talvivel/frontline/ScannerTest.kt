/*
 * Tests the barcode flow without a camera. MainActivity starts ScannerActivity for a result, and
 * the test builds that activity from the same intent. It feeds ML Kit Barcode objects straight
 * into the scanner's processor through its onSuccess method, then delivers the scanner's result
 * back to MainActivity. Barcodes are Proxy-backed BarcodeSource fakes that answer only a raw value
 * and a bounding box. The overlay is told frames are 100x100, so a box's position decides whether
 * it falls in the reticle.
 */
package com.talvivel.frontline

import android.Manifest
import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.talvivel.mobile.R
import com.talvivel.mobile.barcodescanner.VisionProcessorBase
import com.talvivel.mobile.camera.GraphicOverlay
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class ScannerTest {
    private lateinit var main: MainActivity
    // Frames are 100x100, cropped to the 320x470 overlay: this box is inside the reticle only when the crop is mapped.
    private val inside = Rect(60, 45, 70, 55)
    /**
     * The top-left corner, used for barcodes that must be ignored by the reticle check.
     */
    private val outside = Rect(0, 0, 10, 10)

    @Before
    fun start() {
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication()) // what its manifest provider does on a phone
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Builds an interface instance whose every method answers by method name alone, ignoring
     * arguments. Unlisted methods return null, which Proxy turns into a NullPointerException for
     * methods with a primitive return type.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /**
     * Only getRawValue and getBoundingBox answer. The box defaults to the inside one, so a barcode
     * counts unless the test moves it out.
     */
    private fun barcode(value: String, box: Rect = inside) =
        Barcode(fake<BarcodeSource> { if (it == "getRawValue") value else if (it == "getBoundingBox") box else null })

    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Returns true when the app handled the link itself instead of letting the WebView load it.
     */
    private fun link(path: String) = shadowOf(main.webView).webViewClient.shouldOverrideUrlLoading(
        main.webView, linkTo("https://frontline.example.com/$path"))

    private fun js() = PageScripts.jsInterface(main)

    private fun scripts() = PageScripts.of(main.webView)

    /** Opens the scanner main started, hands its processor one frame's barcodes per list, gives its result back to main. */
    private fun scan(vararg frames: List<Barcode>): ScannerActivity {
        // Takes the next activity main started for a result. It is null when nothing was started,
        // so scan must follow a call that opens the scanner.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, started.intent.component?.className)
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup().get()
        val overlay = scanner.findViewById<GraphicOverlay>(R.id.graphic_overlay)
        // Gives the overlay the source frame size, so bounding boxes are mapped from 100x100
        // frames onto the view.
        overlay.setImageSourceInfo(100, 100)
        // The processor is a private field, and onSuccess is not public on VisionProcessorBase, so
        // both are reached by reflection.
        val processor = ScannerActivity::class.java.getDeclaredField("processor").apply { isAccessible = true }.get(scanner)
        val onSuccess = VisionProcessorBase::class.java.getDeclaredMethod("onSuccess", Any::class.java, GraphicOverlay::class.java)
            .apply { isAccessible = true }
        // One onSuccess call per list, as if each camera frame's detection had just finished.
        frames.forEach { onSuccess.invoke(processor, it, overlay) }
        // Delivers the scanner's result code and data to main as the answer to the very intent it
        // started, then idles so scripts posted from that result have run.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return scanner
    }

    @Test
    fun scanLinkAsksForCameraThenReturnsTheBarcodeInsideTheReticleJsSafe() {
        assertTrue(link("app/startscanning"))
        assertTrue(Manifest.permission.CAMERA in shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertNull(shadowOf(main).nextStartedActivityForResult.intent.component) // the permission request
        // The permission request was the only start, so no scanner was opened.
        assertNull(shadowOf(main).nextStartedActivityForResult)

        grantCamera()
        assertTrue(link("app/startscanning"))
        // Only the barcode inside the reticle is returned. Its quote, double quote and backslash
        // each get a backslash, so a'b"c\d becomes 'a\'b\"c\\d' inside sendBarcode.
        scan(listOf(barcode("out", outside), barcode("a'b\"c\\d")))
        assertEquals("sendBarcode('a\\'b\\\"c\\\\d');", scripts().last())
    }

    @Test
    fun qrLoginLoadsLoginByQrAndEndsAfterOneBarcode() {
        grantCamera()
        val qr = "{\"Identifier\":\"id1\",\"Data\":\"d2\"}"
        js().onScanLoginClick()
        // A QR login barcode that is not JSON loads nothing new: the last URL is still the
        // environment root.
        scan(listOf(barcode("not json")))
        assertEquals("https://frontline.example.com/", shadowOf(main.webView).lastLoadedUrl)

        link("app/startscanning")
        // Through the plain scan link, even valid login JSON goes to the page with sendBarcode and
        // loads no login URL.
        scan(listOf(barcode(qr)))
        assertEquals("https://frontline.example.com/", shadowOf(main.webView).lastLoadedUrl)
        assertTrue(scripts().last().startsWith("sendBarcode("))

        js().onScanLoginClick()
        scan(listOf(barcode(qr)))
        // After onScanLoginClick, the JSON's Identifier and Data become the identifier and data
        // query values under the environment root, from a single barcode.
        assertEquals("https://frontline.example.com/account/qrlogin?identifier=id1&data=d2", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun multiScanReturnsOneMatchPerPatternInPatternOrder() {
        grantCamera()
        // The Kotlin escapes leave the JSON text ["^A\\d+$","^B\\d+$"], that is, the regexes
        // ^A\d+$ and ^B\d+$.
        js().startMultiBarcodeScan("[\"^A\\\\d+$\",\"^B\\\\d+$\"]")
        // Frame 1: X9 matches neither pattern, and B7 fills the second even though it lies outside
        // the reticle. Frame 2: A12 fills the first.
        val scanner = scan(listOf(barcode("X9"), barcode("B7", outside)), listOf(barcode("A12")))
        // Results follow pattern order, A12 then B7, not the order in which they were found.
        assertEquals("[\"A12\",\"B7\"]", shadowOf(scanner).resultIntent.getStringExtra("barcodes"))
        // The JSON array is escaped into the script the same way as single barcodes: each double
        // quote gets a backslash.
        assertEquals("sendMultiBarcode('[\\\"A12\\\",\\\"B7\\\"]');", scripts().last())
    }

    @Test
    fun scannerWithoutCameraStaysOpenClosesWithNoResultAndSwitchesTheTorchIcon() {
        // Started with no intent, so no scan mode is set.
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val flash = scanner.findViewById<ImageView>(R.id.flash_button)
        flash.performClick()
        // Each tap swaps the icon between flash on and off. This is checked by the resource the
        // drawable came from, with no camera torch to switch.
        assertEquals(R.drawable.ic_flash_on_vd_white_24, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertEquals(R.drawable.ic_flash_off_vd_white_24, shadowOf(flash.drawable).createdFromResId)
        assertFalse(scanner.isFinishing) // no camera here: logged, the screen stays open

        scanner.findViewById<View>(R.id.close_button).performClick()
        assertTrue(scanner.isFinishing)
        // Closing sets no result, so the caller sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }
}
