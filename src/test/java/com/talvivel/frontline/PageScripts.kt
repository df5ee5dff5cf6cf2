/*
 * A Robolectric shadow for WebView that appends each script passed to evaluateJavascript to a
 * per-WebView list, then lets ShadowWebView handle it as usual. Tests switch it on with
 * @Config(shadows = [PageScripts::class]). The companion reads that list or the registered
 * JavaScript interface back from a WebView, and replaces the static debugging switch so the
 * requested value can be checked. linkTo builds the request that the tests pass to
 * shouldOverrideUrlLoading.
 */
package com.talvivel.frontline

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.talvivel.mobile.BaseActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app runs in its WebView: @Config(shadows = [PageScripts::class]). */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    /**
     * Each WebView has its own shadow instance, so the list belongs to one WebView. Tests reach it
     * through of().
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /** What the app last asked of WebView.setWebContentsDebuggingEnabled. */
        var debugging: Boolean? = null

        /**
         * methodName ties this Kotlin function to the static WebView method it replaces, even
         * though the names differ.
         */
        @JvmStatic @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordDebugging(enabled: Boolean) { debugging = enabled }

        fun of(webView: WebView): MutableList<String> = Shadow.extract<PageScripts>(webView).scripts

        /** The object that the app hands the page as JSInterface. */
        fun jsInterface(activity: BaseActivity) =
            Shadow.extract<ShadowWebView>(activity.webView).getJavascriptInterface("JSInterface") as BaseActivity.JavaScriptInterface
    }
}

/** The request that a WebView hands its client for a link to url. */
fun linkTo(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    // Fixed answers: a main-frame GET with a user gesture, no redirect and no headers. Only the
    // URL varies.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}
