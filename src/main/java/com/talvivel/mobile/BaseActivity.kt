/*
 * Runs a web app inside a WebView and connects its page to native hardware: RFID readers, barcode
 * scanners, Bluetooth devices and the camera or file picker. Native events reach the page through
 * evaluateJavascript calls built from resource-string templates. Page requests come back through
 * the JavaScript interface object and through intercepted URLs whose path contains an "app"
 * segment. RFID tags are deduplicated into a queue that a timer sends to the page in batches,
 * while geiger mode turns the latest tag's signal strength into looping audio. Lifecycle callbacks
 * connect and release the readers, and permission launchers chain the Bluetooth and location
 * prompts that come before reader setup.
 */
package com.talvivel.mobile

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.splitcompat.SplitCompat
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.talvivel.device.BarcodeHelper
import com.talvivel.device.Device
import com.talvivel.device.IBarcodeCallback
import com.talvivel.device.IBarcodeService
import com.talvivel.device.IRFIDEventHandler
import com.talvivel.device.IRFIDService
import com.talvivel.device.RFIDHelper
import com.talvivel.device.RFIDTag
import com.talvivel.device.SDKHelper
import com.talvivel.mobile.bluetooth.BluetoothHelper
import com.talvivel.mobile.bluetooth.IBluetoothServiceListener
import com.talvivel.mobile.databinding.ActivityMainBinding
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import java.util.prefs.Preferences
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity implements the Bluetooth, RFID and barcode callback interfaces itself, so it passes
 * itself as the listener to initRFIDReader, initBarcodeReader and BluetoothHelper. Subclasses can
 * override the WebView setup, the client factories, the scan entry points and saveEnvironment.
 */
@Suppress("unused")
open class BaseActivity : AppCompatActivity(), IBluetoothServiceListener, IRFIDEventHandler, IBarcodeCallback {
    /**
     * onTagFound reads this flag to choose where a tag goes: false sends it to the batched list,
     * true sends it to the geiger tracker. rfidStartScan clears it and rfidStartScanGeiger sets
     * it.
     */
    protected var isGeigerScan = false
    /**
     * Set to true whenever the splash is shown (onCreate, saveEnvironment, showSplashScreen) and
     * cleared in hideSplashScreen, even when the splash stays visible because the launch timer is
     * still running.
     */
    protected var isFirstLaunch = true
    /**
     * Holds the EPCs already queued, so each tag is pushed to the page once per list. It is only
     * touched while holding the lock on tagListPushQueue, and only cleanLists empties it.
     */
    private val tagSet by lazy {
        HashSet<String>()
    }
    /**
     * Unique tags in arrival order. The list only grows until cleanLists runs, and it also serves
     * as the lock for tagSet and lastPushedTagIndex.
     */
    private val tagListPushQueue by lazy {
        ArrayList<RFIDTag>()
    }
    /**
     * Index of the last queued tag already sent to the page; -1 means nothing has been sent.
     * pushTags sends the range from this index plus one to lastIndex. For example, with 5 queued
     * tags and an index of 2, it sends items 3 and 4 and sets the index to 4.
     */
    private var lastPushedTagIndex = -1

    /**
     * A single slot shared by the Bluetooth-enable error and the Bluetooth-permission dialogs.
     * Each one dismisses whatever is in the slot before showing itself, so only one is visible at
     * a time.
     */
    private var bluetoothRequestDialog: AlertDialog? = null
    private lateinit var binding: ActivityMainBinding
    /**
     * Gate for hideSplashScreen. In dev and debug builds, onPostResume clears it and a timer sets
     * it again after SPLASH_TIMER. In other builds it stays true, so the splash hides as soon as
     * the page finishes loading.
     */
    private var isLaunchTimerFinished = true
    /**
     * Time of the most recent geiger tag. The reset task reads it on its timer thread to detect
     * that tags have stopped arriving.
     */
    private var lastAddedTime = Date()
    /**
     * Asset name of the sound currently looping, compared in pushTagsGeiger so the same clip is
     * not restarted on every tick.
     */
    private var fname = ""
    /**
     * A java.util.Timer cannot schedule tasks once it is cancelled, so each of these three timers
     * is cancelled and replaced with a new Timer before it is scheduled again.
     */
    private var geigerResetTimer = Timer()
    private var geigerTimer = Timer()
    private var tagPushTimer = Timer()
    /**
     * Coroutines launched here run on the main dispatcher, so reader calls and delays started from
     * bridge threads continue on the UI thread.
     */
    private val scope by lazy {
        CoroutineScope(Dispatchers.Main)
    }

    private lateinit var splashImage: ImageView
    /**
     * Milliseconds the splash stays up in dev and debug builds before the launch timer allows
     * hideSplashScreen to remove it.
     */
    val SPLASH_TIMER: Long = 4000
    /**
     * Counts taps on the splash image in dev and debug builds; it resets to 0 when the environment
     * selector opens on the fifth tap.
     */
    private var tapVersionCount: Int = 0

    companion object {
        const val APPID_CHAINWAY = "com.talvivel.c72e"
        const val APPID_ALIENRFID = "com.talvivel.alien"
        /**
         * Kept in the companion object, so one geiger MediaPlayer is shared across activity
         * instances. pushTagsGeiger replaces it and stopPlayer releases it and sets it to null.
         */
        var player: MediaPlayer? = null

        const val rfidMaskLength = 5

        const val TAG_EPC = "colEPC"
        const val TAG_COUNT = "colCount"

        const val TAKE_PICTURE = 1
        private const val SCAN = 3
        const val PERMISSION_REQUEST = 2

        /**
         * Preference key read from Preferences.userRoot() by showIcon. When the entry is absent,
         * the page is told false.
         */
        private const val isFingerPrintConfirmedEntryName = "oiq_confirmed"

        /**
         * The result of applyDimension is truncated by toInt. For example, 10 dp at a density of
         * 2.625 gives 26.25, which becomes 26 px.
         */
        fun convertDpToPx(context: Context, dp: Float): Int {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
        }

        /**
         * Records which kind of device flow asked for Bluetooth permissions; the value is stored
         * in btPermissionsOrigin.
         */
        enum class BTPermissionsOrigin {
            BARCODE_DEVICE, RFID_DEVICE, BT_DEVICE,
        }
    }

    private var isFingerPrintEnabled = false

    /**
     * Obtained lazily from RFIDHelper in onPostResume and left null if that fails, which is why
     * every use of it goes through a null check.
     */
    protected var iRFIDService: IRFIDService? = null
    var iBarcodeService: IBarcodeService? = null

    val ENVIRONMENT: String = "ENVIRONMENT"

    protected var isScanning = false
    protected var isQRLogin = false

    /**
     * Pending WebView file-chooser callbacks. Each is answered once through onReceiveValue and
     * then set to null, so the page is never answered twice for one request.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    private var mCameraPhotoPath: String? = null
    var mUploadMessageArray: ValueCallback<Array<Uri>>? = null

    private var uris = arrayOf<Uri>()

    /**
     * Camera output target created by the most recent onShowFileChooserEvent; getContentResult
     * falls back to it when the picker returns no content URI.
     */
    var picPath: String? = null
    var picUri: Uri? = null

    protected var isCameraAllowed = false
    protected var isMicAllowed = false

    protected var isRFIDConnected = false

    protected var shouldClearCookies = false

    private var bluetoothHelper: BluetoothHelper? = null

    /**
     * True between onPostResume and onPause. The timer tasks check it so that nothing is pushed to
     * the page and no audio starts while the activity is paused. onPause leaves it true while a
     * Bluetooth permission request is in flight.
     */
    private var isAppActive = false

    lateinit var webView: WebView
    open val TAG = "OPIQ"
    open val TAG_JS = "OPIQ_JS_INTERFACE"
    /**
     * Wraps showIcon in a Runnable so it can be posted to a handler or view.
     */
    val iconRun = Runnable { showIcon() }
    /**
     * Sets the isConfirmedSession flag on the page's login scope to true; the callback ignores the
     * script's return value.
     */
    val setConfirmationRequested = Runnable {
        webView.evaluateJavascript("angular.element(document.getElementById(\"LoginPage\")).scope().isConfirmedSession=true;") { value -> }
    }

    /**
     * Calls the page's showIcon and then sets isConfirmedSession from the stored preference.
     * Concatenating the Boolean writes it into the script as the literal true or false.
     */
    fun showIcon() {
        webView.evaluateJavascript("angular.element(document.getElementById(\"LoginPage\")).scope().showIcon();angular.element(document.getElementById(\"LoginPage\")).scope().isConfirmedSession=" + Preferences.userRoot().getBoolean(isFingerPrintConfirmedEntryName, false)) { value -> }
    }

    private var result: String? = null

    /**
     * Dismisses any earlier Bluetooth dialog first so dialogs do not stack. The new dialog is
     * built on the UI thread because callers include the JavaScript bridge thread and the
     * activity-result handlers.
     */
    private fun showBTEnableError() {
        bluetoothRequestDialog?.let {
            it.dismiss()
            bluetoothRequestDialog = null
        }

        //Run from UI thread
        runOnUiThread {
            val builder = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
            builder.setTitle("Bluetooth required")
                .setMessage("You have to enable Bluetooth in order to use wireless RFID reader or fingerprint device.")
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .setCancelable(false)
            bluetoothRequestDialog = builder.show()
        }
    }

    /**
     * SplitCompat.installActivity lets this activity use code and resources from on-demand feature
     * modules installed through the split install manager. It is called after super because it
     * needs the attached base context.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        SplitCompat.installActivity(this)
    }

    /**
     * The order matters here: the binding must exist before webView and splashImage are read, and
     * configureWebView must install the clients before the interface is added and a URL is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        isFirstLaunch = true
        webView = binding.webview

        splashImage = binding.splashScreenImage
        splashImage.visibility = View.VISIBLE
        configureWebView()
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The page reaches every method of JavaScriptInterface through the global name
        // JSInterface.
        webView.addJavascriptInterface(JavaScriptInterface(this), "JSInterface")
        Log.d(TAG_JS, "addJavascriptInterface")

        // Hidden gesture for dev and debug builds only: five taps on the splash open the
        // environment picker, and the counter then starts again from 0.
        if (arrayOf("dev", "debug").contains(BuildConfig.BUILD_TYPE)) {
            splashImage.setOnClickListener {
                tapVersionCount++
                if (tapVersionCount >= 5) {
                    tapVersionCount = 0
                    showEnvironmentSelector()
                }
            }
        }

        // Must be set before loadAndLaunchModule runs below and before onPostResume registers the
        // install listener, because splitInstallManager is lateinit.
        splitInstallManager = SplitInstallManagerFactory.create(this)
        // When the SDK names a device module, the page load waits for that module to be installed,
        // either right away in loadAndLaunchModule or later through the install listener. When the
        // name is null, the environment URL loads immediately.
        SDKHelper.getDeviceModuleName()?.let {
            loadAndLaunchModule(it)
        } ?: webView.loadUrl(loadEnvironmentUrl())

        // Back presses go to onBackPressedHandler, which either stops a running scan or navigates
        // the WebView back.
        onBackPressedDispatcher.addCallback {
            onBackPressedHandler()
        }
    }

    /**
     * While a Bluetooth permission request is active, the system prompt pauses and resumes the
     * activity, so this returns early without reconnecting readers and without resetting the
     * splash timer.
     */
    override fun onPostResume() {
        isAppActive = true
        if (isBTPermissionDialogActive) {
            super.onPostResume()
            return
        }
        try {
            //connect to device
            if (iRFIDService == null) {
                // initRFIDReader receives this activity as its event handler; onRFIDInitCompleted
                // later connects the reader and sets up the barcode reader.
                iRFIDService = RFIDHelper.getRFIDService()
                iRFIDService?.initRFIDReader(applicationContext, this)
            }
            if (iBarcodeService == null) iBarcodeService = BarcodeHelper.getBarcodeService()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // Notifies the page if camera or microphone grants changed while the app was away, for
        // example after a change in system settings.
        checkCameraAndMicConfig()
        splitInstallManager.registerListener(listener)

        // The DataWedge barcode reader is resumed from onRFIDConnectionStatusChanged instead of
        // here.
        if (SDKHelper.getDevice() != Device.ZebraDataWedge) {
            iBarcodeService?.resumeBarcodeReader()
        }

        iRFIDService?.connectRFIDReader()

        if (bluetoothHelper?.isBluetoothEnabled == true) {
            bluetoothHelper?.initConnections()
        }

        // Any chooser callback still pending at this point is answered with an empty array. This
        // covers a picker that returned without RESULT_OK, since getContentResult leaves the
        // callback pending in that case.
        if (mUploadMessageArray != null) {
            mUploadMessageArray?.onReceiveValue(arrayOf())
            mUploadMessageArray = null
        }

        //delay splash screen
        if (arrayOf("dev", "debug").contains(BuildConfig.BUILD_TYPE)) {
            // Keeps the splash up for SPLASH_TIMER milliseconds. The timer task hops to the UI
            // thread because it runs on the Timer's own thread.
            isLaunchTimerFinished = false
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        isLaunchTimerFinished = true
                        hideSplashScreen()
                    }
                }
            }, SPLASH_TIMER)
        }

        super.onPostResume()
    }

    /**
     * Mirrors onPostResume and is skipped during a Bluetooth permission request so that reader
     * connections survive the system prompt. It tells the page to stop scanning before stopping
     * the reader, so the page's state matches the hardware.
     */
    override fun onPause() {
        logAndToast(this, "onPause", false)
        if (isBTPermissionDialogActive) {
            super.onPause()
            return
        }
        isAppActive = false
        splitInstallManager.unregisterListener(listener)
        if (iRFIDService != null && iRFIDService!!.isScanning) {
            webView.post {
                webView.evaluateJavascript(getString(R.string.scriptStopScanClick)) { _ -> }
            }
        }
        rfidStopScan()
        iRFIDService?.disconnectRFIDReader()
        iBarcodeService?.pauseBarcodeReader()
        if (bluetoothHelper?.isBluetoothEnabled == true) {
            bluetoothHelper?.pauseConnections()
        }

        super.onPause()
    }

    /**
     * Frees the barcode reader, the RFID reader and the Bluetooth helper before the activity is
     * destroyed.
     */
    override fun onDestroy() {
        iBarcodeService?.freeBarcodeReader()
        iRFIDService?.freeRFIDReader()
        bluetoothHelper?.destroy()
        super.onDestroy()
    }

    /**
     * While either a camera scan or an RFID scan is running, back stops the scan and tells the
     * page to stop; WebView history is left untouched until a later press.
     */
    private fun onBackPressedHandler() {
        if (isScanning || iRFIDService?.isScanning == true) {
            isScanning = false
            webView.post {
                webView.evaluateJavascript(getString(R.string.scriptStopScanClick)) { _ -> }
            }
            rfidStopScan()
            return
        }
        webView.goBack()
    }

    /**
     * Compares the current grants with the cached flags and calls onAppConfigChanged only when one
     * of them differs. For example, if the camera was revoked in settings, the cached true no
     * longer matches false, so the flag is updated and the page is notified.
     */
    private fun checkCameraAndMicConfig() {
        val cameraGranted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val micGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (isCameraAllowed == cameraGranted && isMicAllowed == micGranted) return

        isCameraAllowed = cameraGranted
        isMicAllowed = micGranted
        onAppConfigChanged()
    }

    /**
     * Returns false and starts an asynchronous system prompt when the camera is not granted;
     * callers treat false as "not yet" rather than as a final denial. Storage permissions are
     * asked for in the same prompt.
     */
    protected fun checkCameraPermission(): Boolean {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                PERMISSION_REQUEST
            )
            return false
        }
        return true
    }

    /**
     * Same pattern as checkCameraPermission, for recording and audio-settings permissions.
     */
    protected fun checkMicPermission(): Boolean {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                ),
                PERMISSION_REQUEST
            )
            return false
        }
        return true
    }

    private lateinit var splitInstallManager: SplitInstallManager

    /**
     * Picking an entry saves it and reloads the page at once through saveEnvironment; cancel only
     * closes the dialog.
     */
    private fun showEnvironmentSelector() {
        val environments = Environments.getEnvironments()
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Change Environment")
        builder.setItems(environments) { _, which ->
            saveEnvironment(environments[which])
        }
        builder.setNegativeButton(getString(R.string.fingerprint_cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Only dev and debug builds honour the saved environment; every other build type always uses
     * PROD.
     */
    protected fun loadEnvironmentUrl(): String {
        if (arrayOf("dev", "debug").contains(BuildConfig.BUILD_TYPE)) {
            val env = getEnvironment()
            return Environments.getEnvironmentURL(this, env)
        }
        return Environments.getEnvironmentURL(this, Environments.Environment.PROD)
    }

    /**
     * The preference is stored in this activity's private preferences, and PROD's value is the
     * default when nothing has been saved.
     */
    protected fun getEnvironment(): Environments.Environment {
        val prefs: SharedPreferences = getPreferences(MODE_PRIVATE)
        return Environments.Environment.from(prefs.getString(ENVIRONMENT, Environments.Environment.PROD.value))
    }

    /**
     * A null environment removes the stored key, so getEnvironment falls back to PROD. The splash
     * is shown again and history is cleared so that back cannot return to the previous
     * environment's pages.
     */
    open fun saveEnvironment(environment: String?) {
        val prefs: SharedPreferences = getPreferences(MODE_PRIVATE)
        environment?.let {
            prefs.edit().putString(ENVIRONMENT, it).apply()
        } ?: prefs.edit().remove(ENVIRONMENT).apply()

        isFirstLaunch = true
        splashImage.visibility = View.VISIBLE
        webView.clearHistory()
        webView.loadUrl(Environments.getEnvironmentURL(this, Environments.Environment.from(environment)))
    }

    protected fun getAppVersion(): String {
        return BuildConfig.APP_VERSION
    }

    /**
     * The WebView and Chrome clients come from open factory methods so subclasses can replace
     * them. clearCache(true) runs on every creation, so page assets are fetched again at each
     * launch.
     */
    open fun configureWebView() {
        val settings = webView.settings
        settings.run {
            loadWithOverviewMode = true
            useWideViewPort = true
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
        }

        webView.isVerticalScrollBarEnabled = false
        webView.webViewClient = getWebViewClient()
        webView.webChromeClient = getWebChromeClient()
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted only on Lollipop and later, where
        // setAcceptThirdPartyCookies exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }

        webView.clearCache(true)
    }

    /**
     * Returning false when the camera is not granted tells WebView that this callback will not be
     * used. A callback that is still pending is answered with an empty array before it is
     * replaced, so the page is never left waiting.
     */
    open fun onShowFileChooserEvent(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        if (!checkCameraPermission()) return false

        if (mUploadMessageArray != null) {
            mUploadMessageArray!!.onReceiveValue(arrayOf())
        }

        mUploadMessageArray = filePathCallback

        var intentPicture: Intent? = null
        try {
            // The camera writes into a temporary cache file exposed through the FileProvider
            // authority built from the application id. If creating that file fails, the chooser
            // offers only the content picker.
            val pictureFile = createImageFile()
            picPath = pictureFile.path
            picUri = FileProvider.getUriForFile(this, "${BuildConfig.APPLICATION_ID}.file_provider_authority", pictureFile)
            intentPicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, picUri)
            }
        }
        catch (ex: IOException) {
            Log.e("Webview", "Image file creation failed", ex)
        }

        // The picker accepts any openable MIME type; the camera intent is added as an extra
        // initial option of the system chooser.
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        val intentArray: Array<Intent> = intentPicture?.let { arrayOf(it) } ?: arrayOf()

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Add Attachment")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        // The result arrives in getContentResult, which hands the chosen or captured URI to
        // mUploadMessageArray.
        getContentResult.launch(chooserIntent)
        return true
    }

    /**
     * Returning false lets the WebView handle the key itself, and returning true consumes it. On
     * Zebra devices, data that arrives as one ACTION_MULTIPLE event is sent as a barcode and only
     * clears focus on key up. Data typed as separate keystrokes gets an emulated Enter on key up
     * instead.
     */
    open fun onShouldOverrideKeyEvent(view: WebView?, event: KeyEvent): Boolean {
        // With no device SDK, every key goes to the page unchanged.
        if (SDKHelper.getDevice() == Device.None)
            return false

        val keyCode = event.keyCode
        if (SDKHelper.getDevice() == Device.Zebra || SDKHelper.getDevice() == Device.ZebraDataWedge) {
            if (event.action == KeyEvent.ACTION_DOWN && iBarcodeService?.isScanKey(keyCode) == true) {
                // A new trigger press starts a new read, so the flag from the previous read is
                // cleared.
                isKeyMultipleProcessed = false
                return false
            }
            if (event.action == KeyEvent.ACTION_UP && iBarcodeService?.isScanKey(keyCode) == true) {
                if (isKeyMultipleProcessed) {
                    clearInputFocus()
                    return false
                }

                emulateEnter()

                return false
            }

            // An ACTION_MULTIPLE event carries the whole scanned string in characters, which is
            // sent to the page in one piece.
            if (event.action == KeyEvent.ACTION_MULTIPLE && event.characters != null) {
                isKeyMultipleProcessed = true
                val barcode = event.characters
                sendBarcode(barcode)
            }
        } else {
            if (event.action == KeyEvent.ACTION_DOWN && iBarcodeService?.isScanKey(keyCode) == true) {
                // Only the first down event of a held trigger fires the page's trigger script;
                // auto-repeats are passed through.
                if (event.repeatCount != 0) {
                    return false
                }
                if (view != null) {
                    // The trigger script template receives the numeric key code, so the page can
                    // tell apart different trigger buttons.
                    val functionCall = String.format(getString(R.string.scriptButtonTriggered), keyCode)
                    view.evaluateJavascript(functionCall) { }
                }
                return true
            }
        }

        return false
    }

    open fun getWebChromeClient(): WebChromeClient {
        return object : WebChromeClient(){
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return onShowFileChooserEvent(webView, filePathCallback, fileChooserParams)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                Log.d("---","onpermission request")
                if (request == null) return

                // Each requested resource is granted only if the matching Android permission is
                // already held. Otherwise a runtime prompt starts and that resource is dropped
                // from this grant, so the page has to ask again after approval. For example, a
                // request for audio and video with only the camera granted prompts for the
                // microphone and grants video alone.
                val permitted = request.resources.filter {
                    when {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS), PERMISSION_REQUEST); false }
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> { requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_REQUEST); false }
                        else -> true
                    }
                }
                // When nothing is permitted, the request is neither granted nor denied here.
                if (permitted.isNotEmpty()) request.grant(permitted.toTypedArray())
            }
        }
    }

    /**
     * Both overloads intercept URLs whose path contains an "app" segment plus a command segment,
     * and return true so the URL is never loaded. For example, a path of /app/startscanning calls
     * startScan. All other URLs load normally.
     */
    open fun getWebViewClient(): WebViewClient {
        return object : WebViewClient(){

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false
                val uri = Uri.parse(url)

                if(uri.pathSegments.contains("app")){
                    if( uri.pathSegments.contains("startscanning")
                    ){
                        startScan()
                        return true
                    }
                    if( uri.pathSegments.contains("camera_permission")
                    ){
                        checkCameraPermission()
                        return true
                    }
                    if( uri.pathSegments.contains("mic_permission")
                    ){
                        checkMicPermission()
                        return true
                    }
                }
                return false
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                if(request != null && request.url?.pathSegments?.contains("app") == true){
                    if(request.url?.pathSegments?.contains("startscanning") == true){
                        startScan()
                        return true
                    }
                    if(request.url?.pathSegments?.contains("camera_permission") == true){
                        checkCameraPermission()
                        return true
                    }
                    if(request.url?.pathSegments?.contains("mic_permission") == true){
                        checkMicPermission()
                        return true
                    }
                }
                return false
            }
            
            /**
             * Runs after every page load, so the configuration is sent again after each
             * navigation. A DataWedge device is reported to the page as Zebra, and the camera and
             * microphone grants are passed as 1 or 0.
             */
            override fun onPageFinished(view: WebView, url: String) {
                logAndToast(this@BaseActivity, "Page load finished", false)
                hideSplashScreen()

                webView.evaluateJavascript(getString(R.string.scriptConfig, getAppVersion(), (if (SDKHelper.getDevice() == Device.ZebraDataWedge) Device.Zebra else SDKHelper.getDevice()).value, if (isCameraAllowed) 1 else 0, if (isMicAllowed) 1 else 0)) { }
            }

            /**
             * Delegates to onShouldOverrideKeyEvent so subclasses can change scanner key handling
             * without replacing the client.
             */
            override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent): Boolean {
                return onShouldOverrideKeyEvent(view, event)
            }
        }
    }

    /**
     * Reads the login domain's cookies before wiping all cookies, then, once removal finishes,
     * sets each name=value pair again with that domain, path / and an expiry 30 days from now.
     * getCookie returns only name=value pairs, so any other attributes the original cookies had
     * are not restored.
     */
    open fun clearWebViewCookies(keepLoginCookies: Boolean) {
        val env = Environments.getEnvironmentLoginDomain(this, getEnvironment())
        val cookieManager = CookieManager.getInstance()
        val loginCookies: String? = cookieManager.getCookie("https://$env")
        Log.d("PAGE_URL_LOGIN_COOKIES", if (loginCookies == null) "null" else "present")
        cookieManager.removeAllCookies {
            Log.d("PAGE_URL_CLEAR_COOKIES", "All cookies cleared")
            if(keepLoginCookies && !loginCookies.isNullOrEmpty()) {
                val cookies: List<String> = loginCookies.split(";").map { it.trim() }
                cookies.forEach {
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.DATE, 30)
                    val newExpiry = cal.time
                    // Produces an HTTP cookie date in GMT with US month and day names, so the
                    // Expires attribute does not depend on the device locale.
                    val newDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                    newDateFormat.timeZone = TimeZone.getTimeZone("GMT")
                    val expires = newDateFormat.format(newExpiry)
                    val newCookie = "$it; Domain=${env}; Path=/; Expires=$expires"
                    Log.d("PAGE_URL_LOGIN_COOKIES_EXP", "Domain=${env}; Path=/; Expires=$expires")
                    // Each restored cookie flushes the store once its set completes, so the
                    // cookies persist even if the process ends soon after.
                    cookieManager.setCookie("https://${env}", newCookie) {
                        Log.d("PAGE_URL_RESTORE_LOGIN_COOKIES", "Login cookies restored")
                        cookieManager.flush()
                    }
                }
            }
        }
    }

    /**
     * When launch is false, a finished module install does nothing here.
     */
    private fun onSuccessfulLoad(moduleName: String, launch: Boolean) {
        if (launch) {
            webView.loadUrl(loadEnvironmentUrl())
        }
    }

    /**
     * An already installed module loads the page at once. Otherwise an install session starts and
     * the page load waits for the listener to report INSTALLED or FAILED.
     */
    @Suppress("SameParameterValue")
    private fun loadAndLaunchModule(name: String) {
        if (splitInstallManager.installedModules.contains(name)) {
            onSuccessfulLoad(name, true)
            return
        }

        val request = SplitInstallRequest.newBuilder().addModule(name).build()
        splitInstallManager.startInstall(request)
    }

    /**
     * A session that covers more than one module does not trigger a page load on INSTALLED; only a
     * single-module session loads the page. FAILED still loads the page, so the app stays usable
     * without the module. REQUIRES_USER_CONFIRMATION opens the Play confirmation dialog with
     * request code 0, and all other statuses are ignored.
     */
    private val listener =
        SplitInstallStateUpdatedListener { state ->
            var isBaseModule = true
            if (state.moduleNames().size > 1) isBaseModule = false

            val names = state.moduleNames().joinToString(" - ")
            when (state.status()) {
                SplitInstallSessionStatus.INSTALLED -> {
                    onSuccessfulLoad(names, isBaseModule)
                }
                SplitInstallSessionStatus.FAILED -> {
                    logAndToast(this, "Error: ${state.errorCode()} for module ${state.moduleNames()}", true)
                    webView.loadUrl(loadEnvironmentUrl())
                }
                SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> {
                    splitInstallManager.startConfirmationDialogForResult(state, this, 0)
                }
            }
        }

    /**
     * Always clears isFirstLaunch but hides the splash only when the launch timer has finished. In
     * dev and debug builds the timer's own call hides it, so a page that finishes earlier leaves
     * the splash up until the timer fires. In other builds the page finishing hides it.
     */
    fun hideSplashScreen() {
        logAndToast(this, "Hide splash", false)

        isFirstLaunch = false
        if(isLaunchTimerFinished) {
            if (splashImage.visibility == View.VISIBLE)
                splashImage.visibility = View.GONE
        }
    }

    fun showSplashScreen() {
        isFirstLaunch = true
        splashImage.visibility = View.VISIBLE
    }

    /**
     * Restarts the tag push timer first. Without a hardware device, isScanning becomes whatever
     * checkCameraPermission returns; with a device, the hardware barcode scan starts and
     * isScanning stays false.
     */
    open fun startScan() {
        initTagPushTimer()

        isScanning = false
        if (SDKHelper.getDevice() == Device.None) {
            isScanning = checkCameraPermission()
        }
        else {
            iBarcodeService?.startBarcodeScan()
        }
    }

    /**
     * The base version only checks the camera permission and ignores the formats; subclasses can
     * override it to start an actual multi-format scan.
     */
    open fun startMultiScan(multiScanFormats: JSONArray) {
        Log.d(TAG, "startMultiScan()")

        isScanning = checkCameraPermission()
    }

    /**
     * Schedules a geiger tick every 300 ms, starting after 300 ms, and a reset check every second.
     * The check clears lastGeigerTag once more than 2000 ms pass without a tag. For example, with
     * the last tag at t and a check at t+2.5 s, 2500 > 2000 clears it, so the next tick stops the
     * sound and sends -100.
     */
    private fun initTagGeigerTimer() {
        geigerTimer.cancel()
        geigerTimer = Timer()
        val geigerTask = object : TimerTask() {
            override fun run() {
                pushTagsGeiger()
            }
        }
        geigerTimer.schedule(geigerTask, 300, 300)

        geigerResetTimer.cancel()
        geigerResetTimer = Timer()
        val geigerResetTask = object : TimerTask() {
            override fun run() {
                val diffTime = Date().time - lastAddedTime.time
                if (diffTime > 2000) {
                    lastGeigerTag = null
                    logAndToast(this@BaseActivity, "resetGeiger", false)
                }
            }
        }
        geigerResetTimer.schedule(geigerResetTask, 1000, 1000)
    }

    /**
     * The first batch is sent 1 s after scanning starts, then one batch every 2 s while the scan
     * runs.
     */
    private fun initTagPushTimer() {
        tagPushTimer.cancel()
        tagPushTimer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                pushTags()
            }
        }
        tagPushTimer.schedule(timerTask, 1000, 2000)
    }

    /**
     * True while a geiger clip is looping. stopPlayer clears it, and pushTagsGeiger reads it to
     * decide whether a new player must start.
     */
    protected var isMediaPlaying: Boolean = false
    private var lastGeigerTag: RFIDTag? = null

    /**
     * Runs on the geiger timer thread and moves to the UI thread for MediaPlayer and WebView work.
     * A missing tag or an RSSI of -100 or lower stops the sound. Below -55 plays b0, then below
     * -50 b1, below -40 b2, and anything else b3. For example, -48 is not below -55 or -50 but is
     * below -40, so b2 plays.
     */
    private fun pushTagsGeiger() {
        if (!isAppActive) {
            return
        }

        if (iRFIDService == null || !iRFIDService!!.isScanning)
            return

        runOnUiThread {
            val geigerTag = lastGeigerTag
            if (geigerTag == null || geigerTag.rssiValue <= -100) {
                stopPlayer()
                logAndToast(this, "Webview - rfidAddGeiger - stopPlayer: ${geigerTag?.rssi}", false)
            } else {
                val fileName = when {
                    geigerTag.rssiValue < -55 -> "b0.mp3"
                    geigerTag.rssiValue < -50 -> "b1.mp3"
                    geigerTag.rssiValue < -40 -> "b2.mp3"
                    else                      -> "b3.mp3"
                }

                // The player is rebuilt only when the clip changes or nothing is playing, so a
                // steady signal keeps one loop running without restarts.
                if (fname != fileName || !isMediaPlaying) {
                    fname = fileName
                    var fd: AssetFileDescriptor? = null
                    try {
                        // If the asset cannot be opened, fd stays null and no new player starts,
                        // but the old player is still stopped below.
                        fd = applicationContext.assets.openFd(fname)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    try {
                        stopPlayer()
                        // Rechecked here because the activity can pause between the timer tick and
                        // this UI-thread block.
                        if (isAppActive && fd != null) {
                            player = MediaPlayer()
                            player?.let {
                                it.setVolume(50.0f, 50.0f)
                                it.isLooping = true
                                it.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                                it.prepare()
                                it.start()
                            }
                            isMediaPlaying = true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logAndToast(this, "Error: $e", true)
                    } finally {
                        // MediaPlayer allows the caller to close the descriptor once setDataSource
                        // has returned, so it is closed here whether or not playback started.
                        fd?.close()
                    }
                }
            }

            // The page receives the tag's RSSI text, or "-100" when there is no tag, on every
            // tick, which also happens when the sound has stopped.
            webView.post {
                webView.evaluateJavascript(String.format(getString(R.string.rfidAddGeiger), geigerTag?.rssi ?: "-100")) { _ -> }
            }

            logAndToast(this, "Webview - rfidAddGeiger: ${geigerTag?.rssi ?: "-100"}", false)
        }
    }

    /**
     * Clears isMediaPlaying first. Exceptions from stop, reset or release, such as stop called in
     * an invalid state, are logged and player is set to null anyway.
     */
    private fun stopPlayer() {
        isMediaPlaying = false
        try {
            player?.let {
                it.stop()
                it.reset()
                it.release()
            }
        } catch (e: Exception) {
            logAndToast(this, "stopPlayer: $e", false)
        }
        player = null
    }

    /**
     * Building the batch and advancing lastPushedTagIndex happen together inside the lock, so each
     * tag is sent exactly once even when the timer and addTagGlobal race. An empty queue, or one
     * already fully sent, does nothing. The JavaScript call is posted to the WebView's thread.
     */
    private fun pushTags() {
        if (!isAppActive)  return

        // The timer, the UI thread and the page's bridge thread all reach the queue and the tag set.
        synchronized(tagListPushQueue) {
            if (tagListPushQueue.isNotEmpty() && lastPushedTagIndex < tagListPushQueue.lastIndex) {
                val arr = JSONArray()
                val last = tagListPushQueue.lastIndex

                for(i in lastPushedTagIndex+1..last)
                    arr.put(JSONObject(tagListPushQueue[i].toJson()))

                lastPushedTagIndex = last
                try {
                    webView.post {
                        Log.d(TAG_JS, "rfidAddBatch(${arr.length()})")
                        webView.evaluateJavascript(String.format(getString(R.string.rfidAddBatch), arr.toString())) { _ -> }

                        logAndToast(this, "scanFinished: barcodes - $arr", false)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    logAndToast(this, "Error: $e", true)
                }
            }
        }
    }

    /**
     * The WebView calls these methods on a background thread, not the UI thread, which is why UI
     * work is posted to webView or launched in scope. The activity parameter is used only to look
     * up the Bluetooth system service.
     */
    inner class JavaScriptInterface(private val activity: Activity) {

        /**
         * The page can call startRFIDScan with or without a mask; without one, the reader gets a
         * null mask.
         */
        @JavascriptInterface
        fun startRFIDScan() {
            rfidStartScan(null)
            Log.d(TAG_JS, "startRFIDScan()")
        }

        @JavascriptInterface
        fun startRFIDScan(mask: String) {
            rfidStartScan(mask)
            Log.d(TAG_JS, "startRFIDScan($mask)")
        }

        /**
         * Starts a geiger-mode scan, where only the latest tag's RSSI matters and nothing is
         * batched.
         */
        @JavascriptInterface
        fun startRFIDScanGeiger(mask: String?) {
            rfidStartScanGeiger(mask)
            Log.d(TAG_JS, "startRFIDScanGeiger($mask)")
        }

        @JavascriptInterface
        fun stopRFIDScan() {
            rfidStopScan()
            Log.d(TAG_JS, "stopRFIDScan")
        }

        @JavascriptInterface
        fun setRFIDParameters(power: Int, q: Int, session: Int, target: Int, acqTid: Boolean) {
            iRFIDService?.setRFIDParameters(power, q, session, target, acqTid)
            Log.d(TAG_JS, "setRFIDParameters")
        }

        /**
         * Resets deduplication under the lock so tags seen earlier can be pushed again. Setting
         * the index back to -1 makes the next addTagGlobal push immediately instead of waiting for
         * the timer.
         */
        @JavascriptInterface
        fun cleanLists() {
            synchronized(tagListPushQueue) {
                tagSet.clear()
                tagListPushQueue.clear()
                lastPushedTagIndex = -1
            }
            iRFIDService?.clean()
            Log.d(TAG_JS, "cleanLists")
        }

        /**
         * Also asks the reader to check its battery as a side effect; returns false when there is
         * no service.
         */
        @JavascriptInterface
        fun isRfidReader() : Boolean{
            iRFIDService?.checkBattery()

            return iRFIDService != null && iRFIDService!!.isRFIDReader
        }

        /**
         * Marks the scan as a QR login before starting it; isQRLogin is protected for subclasses
         * that handle the scan result.
         */
        @JavascriptInterface
        fun onScanLoginClick() {
            isQRLogin = true
            startScan()
        }

        @JavascriptInterface
        fun connectRFIDDevice() {
            // clean runs before connectRFIDExtra, both on the main thread, so the extra connection
            // starts from an empty reader state.
            scope.launch {
                iRFIDService?.clean()
                iRFIDService?.connectRFIDExtra()
            }
        }

        /**
         * Malformed JSON from the page is printed and ignored, so no scan starts.
         */
        @JavascriptInterface
        fun startMultiBarcodeScan(barcodeRegs: String) {
            Log.d(TAG_JS, "startMultiBarcodeScan($barcodeRegs)")
            try {
                val regsArr = JSONArray(barcodeRegs)
                startMultiScan(regsArr)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Creates the Bluetooth helper only when the adapter is enabled; otherwise the error
         * dialog shows and the page is told that everything is false. If a device is already
         * connected, a blank all-false state is sent first and the real state right after. If none
         * is connected, connections are started before the state is reported. Device name and
         * address are escaped before they are put into the script.
         */
        @JavascriptInterface
        fun getConnectedDevice() {
            Log.d(TAG_JS, "getConnectedDevice")
            if (bluetoothHelper == null) {
                val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                if (manager.adapter.isEnabled) {
                    bluetoothHelper = BluetoothHelper(this@BaseActivity, this@BaseActivity)
                } else {
                    showBTEnableError()
                }
            }

            if (bluetoothHelper != null && bluetoothHelper?.isBluetoothDeviceConnected == true) {
                webView.post {
                    webView.evaluateJavascript(String.format(getString(R.string.btSetActiveDevice), false, false, false, "", ""), { _ -> })
                }
            } else {
                bluetoothHelper?.initConnections()
            }

            webView.post {
                webView.evaluateJavascript(String.format(getString(R.string.btSetActiveDevice), bluetoothHelper?.isBluetoothEnabled ?: false, bluetoothHelper?.isBluetoothPermissionsGranted ?: false, bluetoothHelper?.isBluetoothDeviceConnected ?: false, escapeForJsString(bluetoothHelper?.connectedDevice?.name ?: ""), escapeForJsString(bluetoothHelper?.connectedDevice?.address ?: ""))) { _ -> }
            }
        }

        /**
         * When there is no helper yet, this only does what getConnectedDevice does; a device
         * search starts on a later call, once the helper exists.
         */
        @JavascriptInterface
        fun startBtDeviceSearch() {
            if (bluetoothHelper == null) {
                getConnectedDevice()
            } else {
                bluetoothHelper?.disconnect()
                bluetoothHelper?.initConnections()
                bluetoothHelper?.startScanningDevices()
            }
            Log.d(TAG_JS, "startBtDeviceSearch")
        }

        @JavascriptInterface
        fun stopBtDeviceSearch() {
            bluetoothHelper?.stopScanningDevices()
            Log.d(TAG_JS, "stopBtDeviceSearch")
        }

        /**
         * The address from the page is passed to the helper as given.
         */
        @JavascriptInterface
        fun connectDevice(address: String) {
            bluetoothHelper?.connectDevice(address)
            Log.d(TAG_JS, "connectDevice: $address")
        }

        @JavascriptInterface
        fun disconnectDevice() {
            bluetoothHelper?.disconnect()
            Log.d(TAG_JS, "disconnectDevice")
        }

        @JavascriptInterface
        fun getFingerprint() {
            getFingerprintTemplate()
            Log.d(TAG_JS, "getFingerprint")
        }

        /**
         * Keeps the login-domain cookies only when the page asks for that; see
         * clearWebViewCookies.
         */
        @JavascriptInterface
        fun clearCookies(keepLoginCookies: Boolean) {
            this@BaseActivity.clearWebViewCookies(keepLoginCookies)
            Log.d(TAG_JS, "clearCookies")
        }

        /**
         * Returns synchronously the same values that onPageFinished pushes, formatted with the
         * configVariable template instead of the script template.
         */
        @JavascriptInterface
        fun getAppConfig(): String {
            Log.d(TAG_JS, "getAppConfig")
            return getString(R.string.configVariable, getAppVersion(), (if (SDKHelper.getDevice() == Device.ZebraDataWedge) Device.Zebra else SDKHelper.getDevice()).value, if (isCameraAllowed) 1 else 0, if (isMicAllowed) 1 else 0)
        }
    }

    /**
     * Builds and shows the dialog on the calling thread, so it must be called on the UI thread.
     */
    fun showAlert(text : String,title:String ) {

        MaterialAlertDialogBuilder(this@BaseActivity, R.style.DialogTheme)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }

    /**
     * The timestamped prefix becomes img_yyyyMMdd_HHmmss_, and createTempFile adds random digits
     * before .jpg, so two calls in the same second still get different files. The cache directory
     * is created if it is missing, and the absolute path is also stored in mCameraPhotoPath.
     */
    @Throws(IOException::class)
    fun createImageFile():File{
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val cacheDir: File? = getCacheDir()
        cacheDir?.let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        val file = File.createTempFile(imageFileName, ".jpg", cacheDir)

        file.deleteOnExit()

        mCameraPhotoPath = file.absolutePath
        return file
    }

    /**
     * Set when a scanner sends a whole string as ACTION_MULTIPLE, cleared on the next scan-key
     * down, and read on key up to choose between clearing focus and emulating Enter.
     */
    protected var isKeyMultipleProcessed: Boolean = false

    // Escapes characters that could end or alter a JS string literal as \uXXXX sequences
    private fun escapeForJsString(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            if (c < ' ' || c == '\'' || c == '"' || c == '\\' || c == '`' || c == '$' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.US, "\\u%04x", c.code))
            } else {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    // Escapes quotes and backslashes so the barcode can be embedded in a JS string literal
    open fun getJSSafeBarcode(barcode: String): String {
        // A zero-width lookahead matches just before each quote or backslash, and replaceAll
        // inserts a single backslash there without consuming the character. For example, ab"c
        // becomes ab\"c.
        val regex   : Pattern = Pattern.compile( "(?=['\"\\\\])", Pattern.MULTILINE )
        val matcher : Matcher = regex.matcher( barcode )
        return matcher.replaceAll( "\\\\" )
    }

    open fun sendBarcode(barcode: String) {
        val jsSafeBarcode = getJSSafeBarcode(barcode)

        webView.post {
            // Once the page has run the barcode script, the callback clears focus from the scan
            // field.
            webView.evaluateJavascript(String.format(getString(R.string.scriptSendBarcode), jsSafeBarcode)) {
                _ -> clearInputFocus()
            }
        }

        logAndToast(this, "sendBarcode: barcode - $barcode, jsSafe - $jsSafeBarcode", false)
    }

    /**
     * Uses the same quote escaping as sendBarcode but does not clear input focus afterwards.
     */
    open fun sendMultiBarcode(barcodes: String) {
        val jsSafeBarcodes = getJSSafeBarcode(barcodes)

        webView.post {
            webView.evaluateJavascript(String.format(getString(R.string.scriptSendMultiBarcode), jsSafeBarcodes)) {
                _ ->
            }
        }

        logAndToast(this, "sendMultiBarcode: \n barcodes - $barcodes, \n jsSafe - $jsSafeBarcodes", false)
    }

    /**
     * Posts a real Enter press and release to the WebView, then waits 200 ms on the main scope
     * before clearing focus. clearInputFocus also posts, so it runs after the key events.
     */
    private fun emulateEnter() {
        val downEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        val upEvent = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)

        scope.launch {
            webView.post {
                webView.dispatchKeyEvent(downEvent)
                webView.dispatchKeyEvent(upEvent)
            }
            delay(200)

            clearInputFocus()
        }
    }

    private fun clearInputFocus() {
        webView.post {
            webView.evaluateJavascript(getString(R.string.scriptOnRemoveScanFieldFocus)) { _ -> }
        }
    }

    /**
     * The push timer restarts before the reader starts, so tags found during this scan are sent in
     * batches. The reader call runs on the main thread through scope.
     */
    private fun rfidStartScan(mask: String?) {
        isGeigerScan = false

        initTagPushTimer()

        scope.launch{
            iRFIDService?.startRFIDScan(mask)
        }

        Log.d(TAG, "startRFIDScan($mask)")
    }

    private fun rfidStartScanGeiger(mask: String?) {
        isGeigerScan = true

        initTagGeigerTimer()
        // Cleared so a tag left over from an earlier geiger scan does not start the sound at once.
        lastGeigerTag = null

        scope.launch{
            iRFIDService?.startRFIDGeigerScan(mask)
        }
        Log.d(TAG, "startRFIDScanGeiger($mask)")
    }

    /**
     * Cancels all three timers, so no further batches or geiger ticks are scheduled. Stopping the
     * player is delayed by 300 ms, one geiger period, on the main thread.
     */
    private fun rfidStopScan() {
        iRFIDService?.stopRFIDScan()
        tagPushTimer.cancel()
        geigerTimer.cancel()
        geigerResetTimer.cancel()
        Log.d(TAG, "stopRFIDScan")

        scope.launch {
            delay(300)
            stopPlayer()
        }
    }

    open fun onSetRFIDParameters(power: Int, q: Int, session: Int, target: Int, acqTid: Boolean) { }

    open fun onStartRFIDScan() { }

    open fun onStartRFIDScan(mask: String) { }

    open fun onStartRFIDScanGeiger(mask: String?) { }

    open fun onStopRFIDScan() { }

    open fun onCleanLists() { }

    /**
     * Called from reader callbacks. An empty EPC is rejected before moving to the UI thread, and
     * the checks are repeated under the lock. The very first tag is pushed at once while later
     * ones wait for the timer. For example, A arrives with index -1, is sent, and the index
     * becomes 0; B arrives next and waits for the timer. pushTags takes the same lock again, which
     * JVM monitors allow.
     */
    fun addTagGlobal(tag: RFIDTag?) {
        logAndToast(this, "New tag found: ${tag?.epc}", false)
        if (!tag?.epc.isNullOrEmpty()) {
            runOnUiThread {
                synchronized(tagListPushQueue) {
                    if (tag == null ||
                        tag.epc.isNullOrEmpty() || tagSet.contains(tag.epc)){
                        return@runOnUiThread
                    }

                    if (!tagSet.contains(tag.epc)) {
                        tagSet.add(tag.epc!!)
                    }
                    tagListPushQueue.add(tag)

                    if (tagListPushQueue.isNotEmpty() && lastPushedTagIndex < 0)
                        pushTags()
                }

                logAndToast(this, "New tag added: ${tag.epc}", false)
            }
        }
    }

    /**
     * Keeps only the latest tag, with no lock, and records when it arrived for the reset check; a
     * null tag also clears the current one.
     */
    fun addTagGeiger(tag: RFIDTag?) {
        lastAddedTime = Date()
        lastGeigerTag = tag
    }

    private fun getFingerprintTemplate() {
        bluetoothHelper?.getTemplate()
    }

    /**
     * Posts the page's app-config-changed script. checkCameraAndMicConfig calls it when a camera
     * or microphone grant changes.
     */
    protected fun onAppConfigChanged() {
        logAndToast(this, "onAppConfigChanged", false)
        webView.post {
            webView.evaluateJavascript(getString(R.string.scriptOnAppConfigChanged)) { _ -> }
        }
    }

    /**
     * Registered as a field initializer because the activity-result API requires registration
     * before the activity starts. On RESULT_OK, the array callback receives the picked content
     * URI, or the camera URI when none was picked. Any other result leaves the callback pending
     * until onPostResume answers it with an empty array.
     */
    private val getContentResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Use the returned uri.
            if (mUploadMessage != null && picUri != null) {
                mUploadMessage!!.onReceiveValue(picUri)
                mUploadMessage = null

            } else if (mUploadMessageArray != null) {
                val pickedUri = result.data?.data
                if (pickedUri != null) {
                    uris = arrayOf(pickedUri)
                } else {
                    picUri?.let { uris = arrayOf(it) }
                }

                mUploadMessageArray!!.onReceiveValue(uris)
                mUploadMessageArray = null
                if (picUri != null){
                    val imgFile = File(picUri?.path ?: "")
                    if (imgFile.exists()) {
                        imgFile.delete()
                    }
                }
            }

            val resultUris : Array<Uri>? = if (picPath != null) {
                if (result.data == null) {
                    picPath?.let { arrayOf(Uri.parse(it)) }
                } else {
                    result.data?.dataString?.let { arrayOf(Uri.parse(it)) }
                }
            } else null

            mUploadMessageArray?.onReceiveValue(resultUris)
            mUploadMessageArray = null
        }
    }

    /**
     * The base activity reports no RFID reader; subclasses may override it.
     */
    open fun getIsRfidReader() : Boolean { return false }

    /**
     * Expects the scanning activity to return the code in the "barcode" extra. When the extra is
     * missing, an empty string is still sent to the page.
     */
    protected val getScanResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val barcode = intent?.getStringExtra("barcode") ?: ""
            sendBarcode(barcode)
        }
    }

    /**
     * Same as getScanResult, but reads the "barcodes" extra and passes it to sendMultiBarcode.
     */
    protected val getMultiScanResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val barcodes = intent?.getStringExtra("barcodes") ?: ""
            sendMultiBarcode(barcodes)
        }
    }

    /**
     * When the user enables Bluetooth, the error dialog is closed and the helper checks
     * permissions again. A cancel shows the error dialog instead.
     */
    private val getBLEnableResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            bluetoothRequestDialog?.let {
                it.dismiss()
                bluetoothRequestDialog = null
            }

            bluetoothHelper?.checkPermissions()
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            showBTEnableError()
        }
    }

    /**
     * Only a non-OK result shows an alert; an OK result needs no action here.
     */
    val getBLEPermissionResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            showAlert("Using a wireless fingerprint devices requires Bluetooth permissions.", "Action required")
        }
    }

    private var locationRequestDialog: AlertDialog? = null

    /**
     * An empty grants map (a cancelled prompt) or any denial shows the location explanation. When
     * everything is granted, the helper rechecks permissions and the RFID reader is initialised
     * again now that the permissions exist.
     */
    private val requestLocationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.isEmpty() || grants.values.contains(false)) {
            locationRequestDialog?.let {
                it.dismiss()
                locationRequestDialog = null
            }

            //Run from UI thread
            runOnUiThread {
                val builder = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
                builder.setTitle("Location permission required")
                    .setMessage("Starting from Android M (6.0), the system requires apps to be granted location access in order to scan for Bluetooth devices.")
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .setCancelable(true)
                locationRequestDialog = builder.show()
            }
        } else {
            bluetoothHelper?.checkPermissions()
            iRFIDService?.initRFIDReader(applicationContext, this)

            locationRequestDialog?.let {
                it.dismiss()
                locationRequestDialog = null
            }
        }
    }

    /**
     * A denial shows the settings hint only if no Bluetooth dialog is already showing, and
     * isBTPermissionDialogActive is cleared only when the user closes it. A full grant clears the
     * flag at once, so onPostResume and onPause go back to managing readers.
     */
    private val requestBTPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.isEmpty() || grants.values.contains(false)) {
            if (bluetoothRequestDialog == null || !bluetoothRequestDialog!!.isShowing) {
                //Run from UI thread
                runOnUiThread {
                    bluetoothRequestDialog?.let {
                        it.dismiss()
                        bluetoothRequestDialog = null
                    }
                    val builder = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
                    builder.setTitle("Bluetooth permissions required")
                        .setMessage("The app requires Bluetooth access in order to scan for and connect to Bluetooth devices.\n\nPlease allow Bluetooth Scan/Bluetooth Connect/Nearby Devices permissions in the application settings to continue.")
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            isBTPermissionDialogActive = false
                        }
                        .setOnCancelListener {
                            isBTPermissionDialogActive = false
                        }
                        .setCancelable(true)
                    bluetoothRequestDialog = builder.show()
                }
            }
        } else {
            bluetoothHelper?.checkPermissions()
            iRFIDService?.initRFIDReader(applicationContext, this)

            bluetoothRequestDialog?.let {
                it.dismiss()
                bluetoothRequestDialog = null
            }

            isBTPermissionDialogActive = false
        }
    }

    /**
     * Shows an explanation first; only its OK button asks for fine and coarse location, using
     * request code 0.
     */
    private fun requestLocationPermission() {
        locationRequestDialog?.let {
            it.dismiss()
            locationRequestDialog = null
        }

        //Run from UI thread
        runOnUiThread {
            val builder = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
            builder.setTitle("Location permission required")
                .setMessage("Starting from Android M (6.0), the system requires apps to be granted location access in order to scan for Bluetooth devices.")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
                                     ), 0
                    )
                }
                .setCancelable(false)

            locationRequestDialog = builder.show()
        }
    }

    /**
     * OK opens the system location settings when location services are still off; cancel just
     * closes the dialog.
     */
    private fun requestLocationEnable() {
        locationRequestDialog?.let {
            it.dismiss()
            locationRequestDialog = null
        }

        //Run from UI thread
        runOnUiThread {
            val builder = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
            builder.setTitle("Location services required")
                .setMessage("Starting from Android M (6.0), the system requires apps to be granted and enabled location access in order to scan for Bluetooth devices.")
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    if (bluetoothHelper?.isLocationServicesEnabled == true) {
                        di.dismiss()
                    } else {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                }
                .setNegativeButton(android.R.string.cancel) { di, _ ->
                    di.dismiss()
                }
                .setCancelable(false)

            locationRequestDialog = builder.show()
        }
    }

    /**
     * On Android 12 and later, a request already in flight blocks a second one. The flag is set
     * before the launcher starts so lifecycle methods skip reader work during the prompt. On
     * earlier versions, the rationale case only explains and does not prompt, and otherwise
     * BLUETOOTH and fine location are requested together.
     */
    private fun requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isBTPermissionDialogActive) {
                return
            }

            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                //Run from UI thread
                runOnUiThread {
                    val builder = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
                    builder.setTitle("Bluetooth permissions required")
                        .setMessage("Starting from Android 12, the system requires apps to be granted Bluetooth access in order to scan for and connect to Bluetooth devices.")
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            isBTPermissionDialogActive = true
                            requestBTPermissionLauncher.launch(
                                arrayOf(
                                    android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT
                                       )
                            )
                        }
                        .setCancelable(true)
                        .show()
                }
            } else {
                isBTPermissionDialogActive = true
                requestBTPermissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT
                               )
                )
            }
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                //Run from UI thread
                runOnUiThread {
                    MaterialAlertDialogBuilder(this, R.style.DialogTheme).setTitle("Location permission required")
                        .setMessage("Starting from Android M (6.0), the system requires apps to be granted location access in order to scan for Bluetooth devices.")
                        .setPositiveButton(android.R.string.ok) { _, _ -> }.setCancelable(true).show()
                }
            } else {
                requestLocationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION
                           )
                                                        )
            }
        }
    }

    /**
     * True from the moment a Bluetooth permission prompt is launched until it is granted or its
     * follow-up dialog is closed. While it is true, onPostResume and onPause return early.
     */
    private var isBTPermissionDialogActive = false
    /**
     * Set to the device flow that most recently asked for Bluetooth permissions.
     */
    private var btPermissionsOrigin: BTPermissionsOrigin? = null

    override fun onPermissionsChecked(isGranted: Boolean) {
        logAndToast(this, "Permissions Checked. Granted: $isGranted", false)
    }

    /**
     * Before Android 12, missing permissions lead to the location prompt; from 12 on, to the
     * Bluetooth prompt. With the permissions granted, only devices before 12 are asked to turn on
     * location services when they are off.
     */
    override fun onPermissionsRequested() {
        logAndToast(this, "onPermissionsRequested", false)
        if (!hasRequiredRuntimePermissions(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                this.requestLocationPermission()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                btPermissionsOrigin = BTPermissionsOrigin.BT_DEVICE
                this.requestBluetoothPermissions()
            }
        } else if (bluetoothHelper?.isLocationServicesEnabled != true && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            this.requestLocationEnable()
        }
    }

    /**
     * Launches the system enable-Bluetooth prompt only when some activity can handle it and
     * BLUETOOTH_CONNECT is held; otherwise it shows the error dialog.
     */
    override fun onBTEnableRequested() {
        try {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (intent.resolveActivity(this.packageManager) != null && hasPermission(
                    this, Manifest.permission.BLUETOOTH_CONNECT
                )
            ) {
                getBLEnableResult.launch(intent)
            } else {
                showBTEnableError()
            }
        } catch (err: Error) {
            logAndToast(this, "BT Enable error", false)
        }
    }

    /**
     * Routes each tag according to the scan mode chosen when the scan started.
     */
    override fun onTagFound(tag: RFIDTag?) {
        if (!isGeigerScan) {
            addTagGlobal(tag)
        } else {
            addTagGeiger(tag)
        }
    }

    /**
     * Always reports the status to the page with an escaped device name. On connect, the barcode
     * reader is set up if needed, or resumed for DataWedge. On disconnect, scanning stops on both
     * sides, and a DataWedge barcode reader is still set up or resumed so it keeps working without
     * RFID.
     */
    override fun onRFIDConnectionStatusChanged(connected: Boolean, deviceName: String) {
        isRFIDConnected = connected

        webView.post {
            webView.evaluateJavascript(String.format(getString(R.string.rfidOnStatusChanged), connected, escapeForJsString(deviceName))) { _ -> Log.d(TAG_JS, String.format(getString(R.string.rfidOnStatusChanged), connected, deviceName)) }
        }

        if (isRFIDConnected) {
            if ((iBarcodeService == null || !iBarcodeService!!.isConnected)) {
                iBarcodeService?.initBarcodeReader(this, this)
            } else {
                if (SDKHelper.getDevice() == Device.ZebraDataWedge) {
                    iBarcodeService?.resumeBarcodeReader()
                }
            }
        }
        else {
            rfidStopScan()
            webView.post {
                webView.evaluateJavascript(getString(R.string.scriptStopScanClick)) { _ -> }
            }

            if (SDKHelper.getDevice() == Device.ZebraDataWedge) {
                if ((iBarcodeService == null || !iBarcodeService!!.isConnected)) {
                    iBarcodeService?.initBarcodeReader(this, this)
                } else {
                    iBarcodeService?.resumeBarcodeReader()
                }
            }
        }
    }

    /**
     * The page is told only when Bluetooth is off or no device is connected; a successful
     * connection reaches the page through onDeviceConnected. The log line uses the raw name and
     * address, while the script gets escaped ones.
     */
    override fun onBTConnectionChange(isEnabled: Boolean, isScanning: Boolean, isConnected: Boolean) {
        if (!isEnabled || !isConnected) {
            webView.post {
                logAndToast(this, String.format(getString(R.string.btSetActiveDevice), isEnabled, bluetoothHelper?.isBluetoothPermissionsGranted, isConnected, bluetoothHelper?.connectedDevice?.name ?: "", bluetoothHelper?.connectedDevice?.address ?: ""), false)
                webView.evaluateJavascript(String.format(getString(R.string.btSetActiveDevice), isEnabled, bluetoothHelper?.isBluetoothPermissionsGranted, isConnected, escapeForJsString(bluetoothHelper?.connectedDevice?.name ?: ""), escapeForJsString(bluetoothHelper?.connectedDevice?.address ?: ""))) { _ -> }
            }
        }
        logAndToast(this, "BT Connection Change. Enabled: $isEnabled, Scanning: $isScanning, Connected: $isConnected", false)
    }

    /**
     * Each discovered device is posted to the page with its name and address escaped.
     */
    override fun onNewDeviceFound(deviceName: String, deviceAddress: String) {
        logAndToast(this, "Device: name: $deviceName, Address: $deviceAddress", false)
        webView.post {
            logAndToast(this, String.format(getString(R.string.btOnNewDeviceFound), deviceName, deviceAddress), false)
            webView.evaluateJavascript(String.format(getString(R.string.btOnNewDeviceFound), escapeForJsString(deviceName), escapeForJsString(deviceAddress))) { _ -> }
        }
    }

    /**
     * Reports the connection with the helper's current enabled and permission state, escaping the
     * name and address before they go into the script.
     */
    override fun onDeviceConnected(deviceName: String, deviceAddress: String, isConnected: Boolean) {
        logAndToast(this, "Device Connected. Address: $deviceAddress, Connected: $isConnected", false)

        logAndToast(this, String.format(getString(R.string.btSetActiveDevice), bluetoothHelper?.isBluetoothEnabled, bluetoothHelper?.isBluetoothPermissionsGranted, isConnected, deviceName, deviceAddress), false)
        webView.post {
            webView.evaluateJavascript(String.format(getString(R.string.btSetActiveDevice), bluetoothHelper?.isBluetoothEnabled, bluetoothHelper?.isBluetoothPermissionsGranted, isConnected, escapeForJsString(deviceName), escapeForJsString(deviceAddress))) { _ -> }
        }
    }

    /**
     * Only the template length is logged; the template itself is formatted into the page's
     * fingerprint script.
     */
    override fun onFingerScanned(template: String) {
        logAndToast(this, "Finger Scanned. Template length: ${template.length}", false)

        webView.post {
            webView.evaluateJavascript(String.format(getString(R.string.btOnFingerScanned), template)) { _ -> }
        }
    }

    /**
     * Reader callbacks may arrive off the UI thread, so the trigger script runs through
     * runOnUiThread.
     */
    override fun onTriggerPressed(keyCode: Int) {
        runOnUiThread { webView.evaluateJavascript(String.format(getString(R.string.scriptButtonTriggered), keyCode)) { _ -> } }
        logAndToast(this, "onTriggerPressed(keyCode = $keyCode)", false)
    }

    override fun onTriggerReleased(keyCode: Int) { }

    override fun onDataReceived(data: String) {
        logAndToast(this, "Data Received. data: $data", false)
    }

    override fun onDataFailed(message: String) {
        logAndToast(this, "Data Failed. message: $message", false)
    }

    /**
     * Before Android 12, missing permissions lead to the Bluetooth request and disabled location
     * to the enable dialog. From 12 on, only missing scan or connect permission triggers a
     * request.
     */
    override fun onRFIDBTPermissionsRequested() {
        logAndToast(this, "onRFIDBTPermissionsRequested", false)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!hasRequiredRuntimePermissions(this)) {
                this.requestBluetoothPermissions()
            } else if (!hasEnabledLocation(this)) {
                this.requestLocationEnable()
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(this, Manifest.permission.BLUETOOTH_SCAN) || !hasPermission(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                btPermissionsOrigin = BTPermissionsOrigin.RFID_DEVICE
                this.requestBluetoothPermissions()
            }
        }
    }

    /**
     * Connects the reader as soon as its setup finishes. Barcode setup here skips DataWedge, which
     * is handled in onRFIDConnectionStatusChanged.
     */
    override fun onRFIDInitCompleted() {
        logAndToast(this, "RFID Init completed", false)
        iRFIDService?.connectRFIDReader()
        if (SDKHelper.getDevice() != Device.ZebraDataWedge &&
            (iBarcodeService == null || !iBarcodeService!!.isConnected)
        ) {
            iBarcodeService?.initBarcodeReader(this, this)
        }
    }

    /**
     * Barcodes are dropped while an RFID scan is running, and null or empty results are ignored.
     */
    override fun onBarcodeScanFinished(barcode: String?) {
        if (iRFIDService == null || !iRFIDService!!.isScanning) {
            if (!barcode.isNullOrEmpty()) {
                sendBarcode(barcode)
            }
        }
    }

    /**
     * Before Android 12, missing permissions or disabled location are handled as in
     * onRFIDBTPermissionsRequested. From 12 on, granted permissions with Bluetooth turned off show
     * the enable error.
     */
    override fun onBarcodeBTPermissionsRequested() {
        logAndToast(this, "onBarcodeBTPermissionsRequested", false)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!hasRequiredRuntimePermissions(this)) {
                btPermissionsOrigin = BTPermissionsOrigin.RFID_DEVICE
                this.requestBluetoothPermissions()
            } else if (!hasEnabledLocation(this)) {
                this.requestLocationEnable()
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasRequiredRuntimePermissions(this)) {
                btPermissionsOrigin = BTPermissionsOrigin.RFID_DEVICE
                this.requestBluetoothPermissions()
            } else if (!hasEnabledBluetooth(this)) {
                showBTEnableError()
            }
        }
    }

    /**
     * RFID and barcode messages both go to the same page script, escaped before they are placed in
     * the string.
     */
    override fun onRFIDUserMessage(message: String) {
        webView.post {
            webView.evaluateJavascript(String.format(getString(R.string.scriptShowUserMessage), escapeForJsString(message))) { _ -> }
        }
    }

    override fun onBarcodeUserMessage(message: String) {
        webView.post {
            webView.evaluateJavascript(String.format(getString(R.string.scriptShowUserMessage), escapeForJsString(message))) { _ -> }
        }
    }
}

// Extension methods

fun BaseActivity.logAndToast(text: String, toast: Boolean = false) {
    // Always logs; the toast is shown only when requested, and needs a UI-capable context.
    Log.d(TAG, text)
    // Inside the extension, TAG resolves to the activity's open TAG property, so a subclass that
    // overrides it changes the log tag.
    if (toast) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}

// BaseActivity calls these in the plain form, with the context as the first argument
@JvmName("logAndToastFor") fun logAndToast(activity: BaseActivity, text: String, toast: Boolean) = activity.logAndToast(text, toast)
/**
 * Each wrapper needs its own JvmName because it compiles to the same static JVM signature as the
 * extension it wraps, which also takes the Context as its first parameter.
 */
@JvmName("hasPermissionFor") fun hasPermission(context: Context, permissionType: String) = context.hasPermission(permissionType)
@JvmName("hasRequiredRuntimePermissionsFor") fun hasRequiredRuntimePermissions(context: Context) = context.hasRequiredRuntimePermissions()
@JvmName("hasEnabledLocationFor") fun hasEnabledLocation(context: Context) = context.hasEnabledLocation()
@JvmName("hasEnabledBluetoothFor") fun hasEnabledBluetooth(context: Context) = context.hasEnabledBluetooth()

// Permission related methods

fun Context.hasPermission(permissionType: String): Boolean {
    // Goes through ContextCompat, so the same check works for any Context and API level.
    return ContextCompat.checkSelfPermission(this, permissionType) == PackageManager.PERMISSION_GRANTED
}

fun Context.hasRequiredRuntimePermissions(): Boolean {
    // Android 12 (S) split Bluetooth access into BLUETOOTH_SCAN and BLUETOOTH_CONNECT; before it,
    // BLE scanning needs BLUETOOTH plus fine location.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        hasPermission(Manifest.permission.BLUETOOTH_SCAN) && hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        hasPermission(Manifest.permission.BLUETOOTH) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}

fun Context.hasEnabledLocation(): Boolean {
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider counts; network-only location returns false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

fun Context.hasEnabledBluetooth(): Boolean {
    val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter
    // Returns false when BLE is unsupported or there is no adapter, and shows a toast in those
    // cases.
    var enabled = false
    // The BLE feature is checked before the adapter, so a device without BLE reports false even if
    // its Bluetooth adapter is on.
    val bleFeatureExists = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    if (!bleFeatureExists) {
        Toast.makeText(this, R.string.error_ble_not_supported, Toast.LENGTH_SHORT).show()
    } else {
        if (bluetoothAdapter != null) {
            enabled = bluetoothAdapter.isEnabled
        } else {
            Toast.makeText(this, R.string.error_bt_not_supported, Toast.LENGTH_SHORT).show()
        }
    }
    return enabled
}
