/*
 * Hosts the app's web pages in a WebView and steers their navigation around a login host,
 * remembering where the user came from. The client built in getWebViewClient reads loginDomain,
 * baseDomain and isRedirectSaved, which are set in onCreate and saveEnvironment. The origin it
 * records is kept in the activity's private preferences through saveRedirectUrl and
 * loadRedirectUrl. Links are sent to other apps, rewritten with LoginType=6, or turned into
 * scanner and permission actions. Scan results come back through sendBarcode, which either loads a
 * QR login URL or hands the code to page script.
 */
package com.talvivel.frontline

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.talvivel.device.Device
import com.talvivel.device.SDKHelper
import com.talvivel.mobile.BaseActivity
import com.talvivel.mobile.Environments
import com.talvivel.mobile.R
import com.talvivel.mobile.logAndToast

import java.net.URL
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : BaseActivity() {
    companion object {
        /**
         * Uses the screen density and truncates the result, so 10dp at density 2.75 gives 27.5 and
         * then 27.
         */
        fun convertDpToPx(context: Context, dp: Float): Int {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
        }

        /**
         * Preference key under which the scheme and host of the first base-domain page are kept.
         */
        private const val REDIRECT_URL = "redirect_url"
        private const val TAKE_PICTURE = 1
        private val player = MediaPlayer()
    }

    inner class JavaScriptInterface(private val activity: Activity) {

    }
    /**
     * Stops the origin being saved again on every base-domain page until a login page or an
     * environment change clears it.
     */
    var isRedirectSaved: Boolean = false
    /**
     * Compared with page hosts case-insensitively; when blank, every login-related branch is
     * skipped.
     */
    var loginDomain: String = ""
    var baseDomain: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseDomain = getString(R.string.base_domain)
        isRedirectSaved = false
        loginDomain = Environments.getEnvironmentLoginDomain(this, getEnvironment())
    }

    /**
     * Resets the save flag and login host for the new environment before the base class stores it,
     * so the next base-domain page records a fresh origin.
     */
    override fun saveEnvironment(environment: String?) {
            isRedirectSaved = false
            loginDomain = Environments.getEnvironmentLoginDomain(this, Environments.Environment.from(environment))
        super.saveEnvironment(environment)
    }

    override fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d("PAGE_URL: ", url.orEmpty())
                var newUrl: String? = url
                // Branches are tested in order and only the first match runs.
                when {
                    // On first launch, a login page is replaced by the saved origin after a 100 ms
                    // delay on the main looper; returning here skips the super call for the
                    // stopped load.
                    isFirstLaunch && loginDomain.isNotBlank() && Uri.parse(url).host.equals(loginDomain, true) -> {
                        Log.d("PAGE_URL_REDIRECT_IN: ", url.orEmpty())
                        val redirectUrl = loadRedirectUrl()
                        Log.d("PAGE_URL_REDIRECT_URL: ", redirectUrl.orEmpty())
                        newUrl = redirectUrl
                        if (redirectUrl != null) {
                            view?.stopLoading()
                            Handler(Looper.getMainLooper()).postDelayed({
                                view?.loadUrl(redirectUrl)
                                Log.d("PAGE_URL_REDIRECT_DONE: ", redirectUrl)
                            }, 100)
                            return
                        }
                    }
                    !isRedirectSaved && baseDomain.isNotBlank() && Uri.parse(newUrl).host.orEmpty().contains(baseDomain, true) -> {
                        saveRedirectUrl(URL(url).protocol + "://" + URL(url).host)
                        isRedirectSaved = true
                        Log.d("PAGE_URL_SAVE: ", url.orEmpty())
                    }
                    // Reached on a login page when the first-launch branch did not match. The
                    // origin is read before it is cleared so the history check below can still
                    // compare against it.
                    loginDomain.isNotBlank() && Uri.parse(newUrl).host.equals(loginDomain, true) -> {
                        val redirectUrl = loadRedirectUrl()

                        // remove redirect url from storage
                        saveRedirectUrl("")
                        isRedirectSaved = false
                        Log.d("PAGE_URL_CLEAR: ", url.orEmpty())

                        val envUrl = loadEnvironmentUrl()
                        Log.d("PAGE_URL_CLEAR_ENVURL: ", envUrl)

                        //check if browser back will give loginpage
                        val webHistory = webView.copyBackForwardList()

                        for (i in 0 until webHistory.size) {
                            val item = webHistory.getItemAtIndex(i)
                            Log.d("PAGE_URL_HISTORY_$i: ", item.url)
                        }
                        // The entry just before the current one, or empty when the current page is
                        // the first in history.
                        val lastUrl = if (webHistory.currentIndex > 0)
                            webHistory.getItemAtIndex(webHistory.currentIndex - 1).url
                        else ""
                        Log.d("PAGE_URL_LAST_URL: ", lastUrl)

                        // Reloads the environment URL only when some page came before and that
                        // page is neither the environment URL, the saved origin, nor this same
                        // login URL. Example: history [envUrl, dashboard] then login gives lastUrl
                        // = dashboard, so envUrl is loaded and history cleared.
                        if (webHistory.currentIndex > 0 &&
                            !envUrl.equals(url, true) &&
                            !lastUrl.equals(envUrl, true) &&
                            !lastUrl.equals(redirectUrl, true) &&
                            !lastUrl.equals(url, true)) {
                            view?.stopLoading()
                            view?.clearHistory()
                            Handler(Looper.getMainLooper()).postDelayed({
                                view?.loadUrl(envUrl)
                                Log.d("PAGE_URL_RELOAD: ", envUrl)
                            }, 100)
                            return
                        } else {
                            Log.d("PAGE_URL_PASS_ORIGINAL", "No redirect needed")
                        }
                    }
                }

                // ifEmpty falls back to the original URL when newUrl is an empty string.
                super.onPageStarted(view, newUrl?.ifEmpty { url }, favicon)
                Log.d("PAGE_URL_PASS: ", newUrl ?: url ?: "")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                Log.d("PAGE_URL_OVERRIDE: ", request?.url?.toString() ?: "")
                val url = request?.url?.toString() ?: ""
                // Parse the url; opaque uris have no query parameters
                val externalLink = if (request?.url?.isOpaque != true) request?.url?.getQueryParameter("externalLink") else null

                // externalLink of "true" in any case or "1", or any opaque URI such as mailto:, is
                // opened outside; true is returned even if launching fails, so the WebView never
                // loads it.
                if (externalLink?.lowercase(Locale.ROOT) == "true" || externalLink == "1" || request?.url?.isOpaque == true) {
                    try {
                        val intent = Intent()
                        intent.data = request?.url
                        // tel opens the dialer without placing a call. On API 30 and later, other
                        // schemes need a default non-browser handler, so a scheme only a browser
                        // claims ends in ActivityNotFoundException.
                        when(request?.url?.scheme) {
                            "http", "https" -> { intent.action = Intent.ACTION_VIEW }
                            "tel" -> { intent.action = Intent.ACTION_DIAL }
                            else -> {
                                intent.action = Intent.ACTION_VIEW
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    // Only open in the default non-browser app for this uri.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER or
                                            Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT
                                }
                            }
                        }
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {

                        // Names the missing handler by scheme, e.g. mailto gives "There is no
                        // default email client set up to open the link."
                        var type = "app to handle '" + request?.url?.scheme.orEmpty() + "'"
                        when (request?.url?.scheme) {
                            "tel" -> type = "phone app"
                            "http", "https" -> type = "browser"
                            "mailto" -> type = "email client"
                        }

                        val msg = "There is no default " + type + " set up to open the link."

                        logAndToast(msg, true)
                    }  catch (e: Exception) {
                        // Other launch failures are only printed.
                        e.printStackTrace()
                    }
                    return true
                }

                //if login domain add loginType in url
                //make sure last navigation is login page and loginType not exist
                if (loginDomain.isNotBlank() &&
                    request?.url?.host.equals(loginDomain, true) &&
                    !url.contains("LoginType=6", true)) {

                    Log.d("PAGE_URL_ADD_LOGINTYPE: ", url)
                    // The contains check above stops a loop, since the rewritten URL passes
                    // through this method again. The parameter is joined with '&' when a query
                    // already exists and with '?' otherwise, before any fragment.
                    val newUrl = request!!.url.buildUpon().appendQueryParameter("LoginType", "6").build().toString()
                    view?.loadUrl(newUrl)
                    return true
                }

                //Camera or mic permission or EIQScanner URL
                if (request?.url?.pathSegments?.contains("app") == true) {
                    if (request.url?.pathSegments?.contains("startscanning") == true) {
                        startScan()
                        return true
                    }
                    else if (request.url?.pathSegments?.contains("camera_permission") == true){
                        checkCameraPermission()
                        return true
                    }
                    else if (request.url?.pathSegments?.contains("mic_permission") == true){
                        checkMicPermission()
                        return true
                    }
                }
                // false lets the WebView load the URL itself.
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideSplashScreen()
                // scriptConfig receives the app version, the device value with ZebraDataWedge
                // reported as Zebra, and camera and mic flags as 1 or 0.
                val jsRes = String.format(getString(R.string.scriptConfig), getAppVersion(), (if (SDKHelper.getDevice() == Device.ZebraDataWedge) Device.Zebra else SDKHelper.getDevice()).value, if (isCameraAllowed) 1 else 0, if (isMicAllowed) 1 else 0)
                webView.evaluateJavascript(jsRes) { s ->
                    Log.d("PAGE_URL_JS", jsRes)
                    Log.d("PAGE_URL_JS", s)
                }
            }

            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent): Boolean {
                // Key handling is left to the activity.
                return this@MainActivity.onShouldOverrideKeyEvent(view, event)
            }
        }
    }

    /**
     * The base class decides whether scanning starts; ScannerActivity is launched only if
     * isScanning was set.
     */
    override fun startScan() {
        super.startScan()
        if (isScanning) {
            getScanResult.launch(Intent(this, ScannerActivity::class.java))
        }
    }

    override fun startMultiScan(multiScanFormats: JSONArray) {
        super.startMultiScan(multiScanFormats)
        if (isScanning) {
            val intent = Intent(this, ScannerActivity::class.java)
            // Formats travel as JSON text in a string extra.
            intent.putExtra("multiScanFormats", multiScanFormats.toString())
            getMultiScanResult.launch(intent)
        }

    }

    /**
     * A blank value removes the key so loadRedirectUrl returns null rather than an empty string;
     * apply writes in the background.
     */
    fun saveRedirectUrl(url: String) {
        val preferences = getPreferences(Context.MODE_PRIVATE)
        if (url.isBlank()) {
            preferences.edit().remove(REDIRECT_URL).apply()
        } else {
            preferences.edit().putString(REDIRECT_URL, url).apply()
        }
    }

    /**
     * Null when nothing was saved or after it was cleared.
     */
    fun loadRedirectUrl(): String? {
        return getPreferences(Context.MODE_PRIVATE).getString(REDIRECT_URL, null)
    }

    override fun sendBarcode(barcode: String) {
        // The QR login mode lasts for one scan only: isQRLogin is reset after the parse attempt,
        // even when the JSON is invalid or keys are missing, so the next scan goes to the page.
        if (isQRLogin) {
            try {
                logAndToast("sendBarcode: QR login")
                val jsonObject = JSONObject(barcode)
                // Both keys are required; otherwise no page is loaded.
                if (jsonObject.has("Identifier") && jsonObject.has("Data")){
                    val urlToLoad = String.format(
                        getString(R.string.login_by_qr),
                        jsonObject.getString("Identifier"), jsonObject.getString("Data"))
                    // post runs the load on the WebView's thread, whichever thread delivered the
                    // scan.
                    webView.post {
                        webView.loadUrl(urlToLoad)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            isQRLogin = false
        } else {
            // The code is escaped before it is placed into the scriptSendBarcode template.
            val jsSafeBarcode = getJSSafeBarcode(barcode)
            webView.post {
                webView.evaluateJavascript(String.format(getString(R.string.scriptSendBarcode), jsSafeBarcode)) {}
            }
            logAndToast("sendBarcode: RFID barcode - $barcode, jsSafe - $jsSafeBarcode")
        }
    }
}
