/*
 * Runs MainActivity the way the device would and prints what it observes instead of asserting:
 * whether the splash shows, the URL loaded, and the script run once the page is reported finished.
 * It reports the finish with the same URL the WebView was asked to load.
 */
package com.talvivel.frontline

import android.os.Looper
import android.view.View
import com.talvivel.mobile.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app on its host here: MainActivity launched under Robolectric (README: "Start the app").
 * The host's part: it launches the activity and, as a WebView does, reports the page finished.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        println("Splash shown: " + (activity.findViewById<View>(R.id.splashScreenImage).visibility == View.VISIBLE))
        println("Loaded URL: " + webView.lastLoadedUrl)
        // No real page load happens under Robolectric, so the finish is reported by hand with the
        // URL the activity loaded.
        webView.webViewClient.onPageFinished(activity.webView, webView.lastLoadedUrl)
        // Runs the posted config script first. last() throws if no script was recorded.
        shadowOf(Looper.getMainLooper()).idle()
        println("Page script after page finished: " + PageScripts.of(activity.webView).last())
    }
}
