/*
 * Drives MainActivity under Robolectric with the PageScripts shadow on its WebView, so every
 * script the activity evaluates can be read back in order. Each test gets a fresh activity,
 * already resumed by setup(). It reads page state through the ShadowWebView and calls idle() so
 * that posted main-looper work has run before it asserts. The tests cover the splash and first
 * load, the app config following camera and microphone permissions, back handling while scanning,
 * and the release-build environment list.
 */
package com.talvivel.frontline

import android.Manifest
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.talvivel.mobile.Environments
import com.talvivel.mobile.Environments.Environment
import com.talvivel.mobile.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class MainScreenTest {
    /**
     * setup() takes the activity through create, start and resume, so the first load and the
     * splash have already happened when the fields below are read. JUnit builds a new test
     * instance per test, so no activity is shared between tests.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val page = activity.webView.let { shadowOf(it) }
    private val scripts = PageScripts.of(activity.webView)
    /**
     * Calling methods on this object stands in for the page calling the app through the interface
     * registered as "JSInterface".
     */
    private val js = PageScripts.jsInterface(activity)

    /**
     * Runs the main-looper tasks queued so far. Without it, the splash hiding and scripts posted
     * from callbacks would not have run yet when the asserts read them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startShowsSplashLoadsUrlAndPageFinishedHidesSplashAndRunsConfig() {
        val splash = activity.findViewById<View>(R.id.splashScreenImage)
        assertEquals("https://frontline.example.com/", page.lastLoadedUrl)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(true, activity.webView.settings.javaScriptEnabled)
        assertEquals(true, activity.webView.settings.domStorageEnabled)
        assertEquals(false, PageScripts.debugging)

        // The shadow WebView never loads anything, so the test reports the page finished itself.
        page.webViewClient.onPageFinished(activity.webView, "https://frontline.example.com/")
        idle()
        assertEquals(View.GONE, splash.visibility)
        assertEquals("setAppConfig('1.2.5', '', 0, 0);", scripts.last())
    }

    @Test
    fun appConfigFollowsCameraAndMicPermissions() {
        assertEquals("{\"appVersion\":\"1.2.5\",\"device\":\"\",\"camera\":0,\"mic\":0}", js.getAppConfig())

        // Pausing and resuming with unchanged permissions must not notify the page. The next block
        // changes permissions between resumes and expects exactly one onAppConfigChanged().
        controller.pause().resume()
        idle()
        assertEquals(0, scripts.count { it == "onAppConfigChanged();" })

        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        controller.pause().resume()
        idle()
        assertEquals(1, scripts.count { it == "onAppConfigChanged();" })
        assertEquals("{\"appVersion\":\"1.2.5\",\"device\":\"\",\"camera\":1,\"mic\":1}", js.getAppConfig())
    }

    @Test
    fun backStopsScanningFirstThenGoesBack() {
        // The camera is granted so that onScanLoginClick actually starts scanning instead of only
        // requesting the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        js.onScanLoginClick()
        // While scanning, the first back press is consumed: the page is told to stop scanning and
        // the WebView does not go back.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("onStopScanClick();", scripts.last())
        assertEquals(0, page.goBackInvocations)

        // Two history entries let the shadow WebView go back. The count of 1 below shows that the
        // first back also left the scanning state, so no second stop script is sent.
        page.pushEntryToHistory("https://frontline.example.com/")
        page.pushEntryToHistory("https://frontline.example.com/orders")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(1, page.goBackInvocations)
        assertEquals(1, scripts.count { it == "onStopScanClick();" })
    }

    @Test
    fun releaseBuildOffersProdAlone() {
        // A release build lists only Prod, and every enum value resolves to the same URL and login
        // domain.
        assertArrayEquals(arrayOf("Prod"), Environments.getEnvironments())
        for (environment in Environment.values()) {
            assertEquals("https://frontline.example.com/", Environments.getEnvironmentURL(activity, environment))
            assertEquals("login.example.net", Environments.getEnvironmentLoginDomain(activity, environment))
        }
        // from() matches the display name exactly: "ext-demo" (wrong case) and null both fall back
        // to PROD.
        assertEquals(Environment.EXT_DEMO, Environment.from("Ext-Demo"))
        assertEquals(Environment.PROD, Environment.from("ext-demo"))
        assertEquals(Environment.PROD, Environment.from(null))

        // The environment selector behind five taps on the splash is not offered in a release build.
        repeat(5) { activity.findViewById<View>(R.id.splashScreenImage).performClick() }
        idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
