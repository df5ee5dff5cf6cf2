package com.talvivel.frontline

import android.os.Looper
import android.view.View
import com.talvivel.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class StartTest {
    @Test
    fun startLoadsTheEnvironmentUrlAndPageFinishedRunsTheConfigScript() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.webView
        val splash = activity.findViewById<View>(R.id.splashScreenImage)
        assertEquals("https://frontline.example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, splash.visibility)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://frontline.example.com/")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, splash.visibility)
        assertEquals("setAppConfig('1.2.5', '', 0, 0);", PageScripts.of(webView).last())
    }
}
