/*
 * Hosts a remote orchestrator page in a WebView and connects it to the host app's callbacks.
 * Construction schedules setUpWebView on the UI thread. That method replaces any existing WebView,
 * builds the page URL on an IO coroutine and loads it on the main thread. The URL carries the API
 * token, platform and version values, screen size in dp, the user identifier and a device
 * identifier. Page calls arrive through a JsBridge named "Android", which hands rewards,
 * presentation, content, messages, the init payload and errors to the objects held here.
 * InitPayloadHandler runs setUpWebView again when the page reports a different user identifier.
 */
package orchestrator

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import bridge.JsBridge
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import presentation.ActivityErrorBridge
import navigation.BackButtonState

class Orchestrator(
    private val apiToken: String,
    internal var userIdentifier: String?,
    internal val activity: Activity,
    private val presentationCallback: ActivityErrorBridge,
    private val rewardCallback: TRRewardCallback,
    internal val errorCallback: TRErrorCallback,
    internal val sdkReadyCallback: TRSdkReadyCallback,
    private val contentCallback: TRContentCallback?,
    ) {

    /**
     * Assigned only in setUpWebView, so evaluateJavascript before the first setup runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orcaWebView: WebView

    internal var onPresentation: ((BackButtonState) -> Unit)? = null

    private val messageBridge = MessageBridge(this)

    private val initPayloadHandler = InitPayloadHandler(this)

    internal var pendingMessage: Message? = null

    init {
        activity.runOnUiThread {
            setUpWebView()
        }
    }

    /**
     * Posted to the UI thread because WebView calls must run on the thread that created it; the
     * script result is only logged.
     */
    internal fun evaluateJavascript(message: String) {
        Log.d("TROrchestrator", "evaluateJavascript: $message")
        activity.runOnUiThread {
            orcaWebView.evaluateJavascript(message) {
                Log.d("Evaluate JS Result", it.toString())
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    internal fun setUpWebView() {
        // A rebuild after a user change destroys the previous WebView instead of leaving it alive
        // next to the new one.
        if (::orcaWebView.isInitialized) orcaWebView.destroy()
        orcaWebView = WebView(activity)

        // Retrieve bridge version from manifest meta-data, null if not present
        var bridgeVersion =
            activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData?.getString("MinoLinBridgeVersion") // Bridge version is defined in the application manifest
        // Outside Unity the manifest value is ignored, so dev_version always equals sdk_version
        // and dev_platform is "android".
        if (!MinoLin.wasBuiltWithUnity()) {
            bridgeVersion =
                "3.1.0-beta7" // Outside Unity the bridge version is the SDK version
        }

        val sdkVersion = "3.1.0-beta7"
        val sdkPlatform = "android"
        val devPlatform = if (MinoLin.wasBuiltWithUnity()) "unity" else "android"
        val devVersion = bridgeVersion

        // Callers run setUpWebView on the UI thread, so the Main block that loads the URL can
        // start only after this method returns, when settings, bridge and clients are already set.
        CoroutineScope(Dispatchers.IO).launch {
            val orchestratorUrl = async {
                // Falls back to the SDK version when a Unity build has no MinoLinBridgeVersion
                // meta-data.
                buildOrchestratorUrl(sdkPlatform, sdkVersion, devPlatform, devVersion ?: sdkVersion)
            }.await()
            withContext(Dispatchers.Main) {
                orcaWebView.loadUrl(orchestratorUrl)
            }
        }

        with(orcaWebView.settings) {
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportMultipleWindows(true)
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        // The same messageBridge and initPayloadHandler instances are reused across every WebView
        // rebuild.
        orcaWebView.addJavascriptInterface(
            JsBridge(
                rewardCallback,
                presentationCallback,
                contentCallback,
                messageBridge,
                initPayloadHandler,
                errorCallback
            ),
            "Android"
        )

        orcaWebView.webViewClient = PageClient(this)
        orcaWebView.webChromeClient = ChromeClient(this)
    }

    private suspend fun buildOrchestratorUrl(
        sdkPlatform: String,
        sdkVersion: String,
        devPlatform: String,
        devVersion: String?
    ): String {

        // System metrics give the whole screen size in dp; for example, density 2.0 at 1080x2400
        // px yields "540.0x1200.0", width first.
        val screenDensity: Float = Resources.getSystem().displayMetrics.density
        val screenHeightDp: Float =
            Resources.getSystem().displayMetrics.heightPixels / screenDensity
        val screenWidthDp: Float =
            Resources.getSystem().displayMetrics.widthPixels / screenDensity

        val displayDimensions = "${screenWidthDp}x${screenHeightDp}"
        // get() blocks this IO thread until the device identifier task finishes.
        val deviceIdentifier = withContext(Dispatchers.IO) {
            DeviceIdTask(activity).execute().get()
        }

        // The user identifier is URL-encoded. A null userIdentifier appears as the text "null".
        return "https://sdk-orchestrator.example/?" +
                "api_token=$apiToken&" +
                "sdk_platform=$sdkPlatform&" +
                "sdk_version=$sdkVersion&" +
                "dev_platform=$devPlatform&" +
                "dev_version=$devVersion&" +
                "user_identifier=${Uri.encode(userIdentifier)}&" +
                "display_dimensions=$displayDimensions&" +
                "device_identifier=$deviceIdentifier"
    }
}
