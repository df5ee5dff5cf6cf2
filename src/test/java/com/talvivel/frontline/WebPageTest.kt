/*
 * Calls MainActivity's WebViewClient and WebChromeClient callbacks directly, because the shadow
 * WebView never fires them. Each test then checks loaded URLs, started intents, permission
 * requests, toasts or cookies. The login-host tests depend on three things: the saved redirect URL
 * read by loadRedirectUrl(), the shadow's history entries, and a delay of at most 100 ms before
 * the app reacts. Scripts are not recorded here, since PageScripts is not installed, but the
 * JavaScript interface is still reachable.
 */
package com.talvivel.frontline

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.RoboCookieManager
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.webView
    private val web = shadowOf(webView)
    private val client = web.webViewClient
    /**
     * env is the environment root with its trailing slash, origin the same without it, and login a
     * page on the login domain.
     */
    private val env = "https://frontline.example.com/"
    private val origin = "https://frontline.example.com"
    private val login = "https://login.example.net/authorize"

    private fun started(url: String) = client.onPageStarted(webView, url, null)
    /**
     * Advances the main-looper clock by 100 ms and runs tasks due by then, including the app's
     * delayed handling of a login-host page.
     */
    private fun after100ms() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * True means the app took the link itself, false that the WebView loads it.
     */
    private fun link(url: String) = client.shouldOverrideUrlLoading(webView, linkTo(url))

    @Test
    fun loginHostSendsFirstLaunchToSavedOriginAndLaterReloadsEnvironment() {
        started("about:blank")
        web.pushEntryToHistory(env)
        started(env)
        started(login)
        after100ms()
        // No page has finished yet and an origin is saved, so the login host is left for that
        // origin.
        assertEquals(origin, web.lastLoadedUrl)

        client.onPageFinished(webView, origin)
        // The history now ends origin, env orders, login: the entry before the login page is not
        // the environment root.
        for (url in listOf(origin, "${env}orders", login)) web.pushEntryToHistory(url)
        started(login)
        after100ms()
        assertNull(activity.loadRedirectUrl())
        assertTrue(web.wasClearHistoryCalled())
        // The saved URL is used up, history is cleared and the environment root is loaded again.
        assertEquals(env, web.lastLoadedUrl)
    }

    @Test
    fun loginHostWithNothingSavedOrEnvironmentBeforeItStays() {
        started(login)
        after100ms()
        // With nothing saved, the login host on first start leads to the environment root.
        assertEquals(env, web.lastLoadedUrl)

        client.onPageFinished(webView, env)
        web.pushEntryToHistory(env)
        started(env)
        assertEquals(origin, activity.loadRedirectUrl())
        web.pushEntryToHistory(login)
        // Here the entry before the login page is the environment root.
        started(login)
        after100ms()
        assertNull(activity.loadRedirectUrl())
        assertFalse(web.wasClearHistoryCalled())
        assertEquals(env, web.lastLoadedUrl)
        // cleared, so the next base-domain page is saved again
        started("${env}x")
        assertEquals(origin, activity.loadRedirectUrl())
    }

    @Test
    fun linksOpenOutsideGetLoginTypeOrAskPermissions() {
        val shadow = shadowOf(activity)
        for ((url, action) in listOf(
            "https://x.example.org/a?externalLink=True" to Intent.ACTION_VIEW,
            "https://x.example.org/a?externalLink=1" to Intent.ACTION_VIEW,
            "mailto:a@example.org" to Intent.ACTION_VIEW,
            "tel:123" to Intent.ACTION_DIAL)) {
            // externalLink as True or 1, mailto and tel links leave the app with the same URL: tel
            // as ACTION_DIAL, the rest as ACTION_VIEW.
            assertTrue(link(url))
            val intent = shadow.nextStartedActivity
            assertEquals(action, intent.action)
            assertEquals(url, intent.dataString)
        }
        assertTrue(link(login))
        // A login link without LoginType is loaded by the app with LoginType=6 appended, joined by
        // ? or by & when a query exists. Once it is present, the WebView loads the link itself.
        assertEquals("$login?LoginType=6", web.lastLoadedUrl)
        assertTrue(link("$login?a=1"))
        assertEquals("$login?a=1&LoginType=6", web.lastLoadedUrl)
        assertFalse(link("$login?a=1&LoginType=6"))
        assertFalse(link("frontline://orders/1"))

        // externalLink=false keeps the link in the WebView and starts nothing.
        assertFalse(link("${env}orders?externalLink=false"))
        assertNull(shadow.nextStartedActivity)
        // These two app paths are consumed and request the camera or microphone permission.
        assertTrue(link("${env}app/camera_permission"))
        assertEquals(CAMERA, shadow.lastRequestedPermission.requestedPermissions[0])
        assertTrue(link("${env}app/mic_permission"))
        assertEquals(RECORD_AUDIO, shadow.lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun outsideLinkWithNoAppToastsWhatIsMissing() {
        // Makes startActivity throw when no activity resolves. The app catches this and toasts
        // what is missing, naming the scheme when it is unknown, as with sms.
        shadowOf(activity.application).checkActivities(true)
        for ((url, missing) in listOf(
            "mailto:a@example.org" to "email client",
            "tel:123" to "phone app",
            "https://x.example.org/?externalLink=1" to "browser",
            "sms:123" to "app to handle 'sms'")) {
            assertTrue(link(url))
            assertEquals("There is no default $missing set up to open the link.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pageMediaRequestIsGrantedOnceWithWhatTheAppMayUse() {
        val granted = mutableListOf<List<String>>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(env)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += resources.toList() }
            override fun deny() {}
        }
        shadowOf(activity.application).grantPermissions(CAMERA)
        // Only the camera is granted, so just the video resource is granted and RECORD_AUDIO is
        // requested. grant is called once per request.
        web.webChromeClient.onPermissionRequest(request)
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)), granted)
        assertEquals(RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        granted.clear()
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        web.webChromeClient.onPermissionRequest(request)
        // With both permissions, every requested resource is granted.
        assertEquals(listOf(request.resources.toList()), granted)
    }

    /**
     * Holds what the app passes to the page's file-chooser callback.
     */
    private var handedBack: Array<Uri>? = null
    /**
     * Returns whether the app took the request. The chooser params are null.
     */
    private fun chooseFile(): Boolean = web.webChromeClient.onShowFileChooser(webView, { handedBack = it }, null)
    /**
     * The next activity started for a result: the chooser, or the permission request.
     */
    private fun chooser() = shadowOf(activity).nextStartedActivityForResult.intent

    @Test
    fun fileInputAsksCameraPermissionThenGetsPickedFilePhotoOrNone() {
        // FileProvider keeps the roots it found, with an earlier test's cache dir
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        assertFalse(chooseFile())
        assertEquals(CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Without the camera permission the app declines the request and asks for the permission,
        // so what was started is the permission request, not a chooser.
        assertNotEquals(Intent.ACTION_CHOOSER, chooser().action)

        shadowOf(activity.application).grantPermissions(CAMERA)
        assertTrue(chooseFile())
        var chooser = chooser()
        // With the permission, a chooser wraps a GET_CONTENT intent, and a picked document's URI
        // is handed back as the only element.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picked = Uri.parse("content://files.example/doc.pdf")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), handedBack)

        chooseFile()
        chooser = chooser()
        // The chooser's first extra intent takes a photo into a file already created in the cache
        // dir, shared through the app's FileProvider authority.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.talvivel.frontline.file_provider_authority", photo.authority)
        assertTrue(File(activity.cacheDir, photo.lastPathSegment!!).exists())
        // RESULT_OK with no data is taken as a photo, so the photo URI is handed back.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), handedBack)

        chooseFile()
        controller.pause()
        shadowOf(activity).receiveResult(chooser(), Activity.RESULT_CANCELED, null)
        controller.resume()
        // A cancel that arrives while paused still answers the page, with an empty array rather
        // than null.
        assertArrayEquals(arrayOf(), handedBack)
    }

    @Test
    fun clearCookiesClearsAllOrKeepsLoginCookiesFor30Days() {
        val written = mutableListOf<String>()
        val cookies = object : RoboCookieManager() {
            override fun setCookie(url: String, value: String, callback: ValueCallback<Boolean>?) {
                written += value
                super.setCookie(url, value, callback)
            }
        }
        // Installs the recording manager as the one CookieManager.getInstance() returns under
        // Robolectric.
        ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", cookies)
        val js = PageScripts.jsInterface(activity)
        // Pass false: all cookies go. Pass true: the login cookie stays.
        for (keep in listOf(false, true)) {
            cookies.setCookie(login, "sid=1")
            cookies.setCookie(env, "app=2")
            val zone = TimeZone.getDefault()
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14"))
            // The default zone is moved far from UTC during the call and restored even if it
            // throws. The written Expires must still parse to about 30 days from now, so its zone
            // name has to match the time it states.
            try { js.clearCookies(keep) } finally { TimeZone.setDefault(zone) }
            assertNull(cookies.getCookie(env))
            assertEquals(if (keep) "sid=1" else null, cookies.getCookie(login))
        }
        val expires = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .parse(written.single().substringAfter("Expires="))!!
        // 30 × 86,400,000 ms = 2,592,000,000 ms, allowing one minute for the time between writing
        // and checking.
        assertEquals(30 * 86_400_000.0, (expires.time - System.currentTimeMillis()).toDouble(), 60_000.0)
    }
}
