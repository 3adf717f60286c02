/*
 * Acts as the SDK's single entry point and keeps global state that its calls share: the
 * Orchestrator made by initialize, the current placement and configuration, and the back button
 * state. Public calls mostly turn into JavaScript strings passed to the orchestrator's
 * evaluateJavascript, with every argument escaped by JSONObject.quote. Placement tags are looked
 * up in PlacementRegistry, and an unknown tag becomes an error placement with code 2000.
 * presentContentWithConfiguration moves to the UI thread, then either builds a Dialog that hosts a
 * child WebView (no navBar) or starts TRWebViewActivity. Order matters: initialize comes first,
 * and showContentForPlacement sets presentingApplication and currentPlacement, which the
 * presentation code then reads.
 */
package com.minolin.tapsdk

import presentation.ActivityErrorBridge
import presentation.DialogWebViewCallback
import presentation.DialogWebViewClient
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.LinearLayout
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.webview.TRWebViewActivity
import navigation.BackButtonState
import placements.PlacementRegistry
import messages.Messages
import orchestrator.Orchestrator
import org.json.JSONObject

object MinoLin {
    /**
     * Replaced on each showContentForPlacement call. It is the context for the activity Intent,
     * the dialog WebView and lifecycle registration, so presenting before any show call throws.
     */
    lateinit var presentingApplication: Application
    /**
     * Stays null until initialize runs, so every orchestrator?. call before then does nothing,
     * silently.
     */
    internal var orchestrator: Orchestrator? = null
    /**
     * May hold the synthetic "error-placement". createDialog reads its offer configuration and
     * throws if both orientations are missing.
     */
    lateinit var currentPlacement: TRPlacement
    /**
     * launchContent reads navBar from this before createDialog reassigns it, so it must already
     * hold a value when presentation starts.
     */
    internal lateinit var currentConfiguration: TRConfiguration
    /**
     * createDialog resets this to CloseState, and handleDialogKey reads it to choose between
     * closing and asking to abandon.
     */
    lateinit var backButtonState: BackButtonState
    /**
     * Sent unchanged as the "configuration" extra to TRWebViewActivity, so it must be set before
     * the navBar path runs.
     */
    lateinit var configurationString: String
    /**
     * Set by initialize or setUserIdentifier. Reading it before either of them runs throws instead
     * of hitting the empty-string check in sendUserAttributes.
     */
    internal lateinit var userIdentifier: String

    /**
     * Each call makes a new Orchestrator and replaces the one before it. Errors tied to the
     * activity go through ActivityErrorBridge.
     */
    fun initialize(apiToken: String, userIdentifier: String, activity: Activity, rewardCallback: TRRewardCallback, errorCallback: TRErrorCallback, sdkReadyCallback: TRSdkReadyCallback, contentCallback: TRContentCallback) {
        Log.d("MinoLin", "Initializing MinoLin SDK")
        this.userIdentifier = userIdentifier
        orchestrator = Orchestrator(apiToken, userIdentifier, activity, ActivityErrorBridge(activity, errorCallback), rewardCallback, errorCallback, sdkReadyCallback, contentCallback)
    }

    fun setUserIdentifier(userIdentifier: String) {
        this.userIdentifier = userIdentifier
        // quote makes a JS string literal with escapes, so an id like a"b is sent as "a\"b" and
        // cannot break the script.
        orchestrator?.evaluateJavascript("updateCurrentUser(${JSONObject.quote(userIdentifier)})")
    }

    /**
     * Makes no JavaScript call. find returns the first match, so only the first of two duplicate
     * tags is checked.
     */
    fun canShowContentForPlacement(tag: String, errorCallback: TRErrorCallback): Boolean {
        // Searches for the placement in the list of placements
        val placement = PlacementRegistry.placements.find { it.tag == tag }
            ?: TRPlacement(
                "error-placement",
                TRError(2000, "Invalid placement tag: $tag")
            )

        // A registered placement can carry its own error. Both that case and an unknown tag report
        // through the callback and return false.
        return if (placement.error != null) {
            errorCallback.onMinoLinDidError(placement.error)
            Log.d("MinoLin", "canShowContentForPlacement: ${placement.error}")
            false
        } else {
            true
        }
    }

    fun sendUserAttributes(userAttributes: HashMap<String, Any>, errorCallback: TRErrorCallback) {
        val userAttributesJson = JSONObject(userAttributes)

        // Only an empty string is rejected here. The attributes JSON is built first but is not
        // used on this path.
        if (userIdentifier.isEmpty()) {
            Log.e("MinoLin", Messages.errorMessage(2))
            errorCallback.onMinoLinDidError(TRError(1001, Messages.errorMessage(2)))
            return
        }

        Log.d("MinoLin", "Sending user attributes: $userAttributesJson")
        // The object is serialized and then quoted, so JS gets a string to parse: {"age":30}
        // arrives as "{\"age\":30}".
        orchestrator?.evaluateJavascript("sendUserAttributes(${JSONObject.quote(userAttributesJson.toString())})")
    }

    fun showContentForPlacement(tag: String, application: Application) {
        Log.d("MinoLin", "showContentForPlacement without custom params")
        showContentForPlacement(tag, application, null)
    }

    /**
     * Unlike canShowContentForPlacement, this does not report an unknown tag. It still stores the
     * error placement and passes the tag to JavaScript.
     */
    fun showContentForPlacement(tag: String, application: Application, customParameters: HashMap<String, Any>?) {
        presentingApplication = application
        // Searches for the placement in the list of placements
        val placement = PlacementRegistry.placements.find { it.tag == tag }
            ?: TRPlacement(
                "error-placement",
                TRError(2000, "Invalid placement tag: $tag")
            )

        currentPlacement = placement

        if (customParameters != null) {
            val customParamsJson = JSONObject(customParameters)
            Log.d("MinoLin", "Showing content for placement with custom params $customParamsJson")
            // The custom parameters are double-encoded just like the user attributes and go in as
            // a second string argument.
            orchestrator?.evaluateJavascript("showContentForPlacement(${JSONObject.quote(tag)}, ${JSONObject.quote(customParamsJson.toString())})")
        } else {
            orchestrator?.evaluateJavascript("showContentForPlacement(${JSONObject.quote(tag)})")
        }
    }

    /**
     * Dialogs, windows and WebViews must be created on the main thread, so the caller's thread is
     * never used directly.
     */
    internal fun presentContentWithConfiguration(activity: Activity, errorCallback: TRErrorCallback) {
        activity.runOnUiThread {
            launchContent(activity, errorCallback)
        }
    }

    private fun launchContent(
        activity: Activity,
        errorCallback: TRErrorCallback
    ) {
        if (currentConfiguration.navBar == null) {
            createDialog(activity, errorCallback)
        } else {
            val intent = Intent(presentingApplication, TRWebViewActivity::class.java)
            intent.putExtra("configuration", configurationString)
            // The intent starts from the Application context, not an Activity, and Android
            // requires NEW_TASK for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            presentingApplication.startActivity(intent)
        }
    }
    
    private fun onDialogCancelled(
        appLifecycleObserver: TRAppLifecycleObserver,
        dialog: Dialog,
        webView: WebView,
        dialogInterface: DialogInterface
    ) {
        // The steps run in this order: unregister the observer, dismiss, tell JS, then destroy the
        // WebView last, once nothing can reach it.
        presentingApplication.unregisterActivityLifecycleCallbacks(appLifecycleObserver)
        dialog.dismiss()
        orchestrator?.evaluateJavascript("closeDialog()")
        Log.d("MinoLin", "Dialog dismissed, destroying webView")
        webView.destroy()
    }

    private fun handleDialogKey(
        dialog: Dialog,
        configuration: TRConfiguration?,
        dialogInterface: DialogInterface,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Only the BACK key's ACTION_UP is consumed. The down event and all other keys return
        // false so the dialog's default handling runs.
        return if (
            keyCode == KeyEvent.KEYCODE_BACK &&
            event.action == KeyEvent.ACTION_UP
        ) {
            if (backButtonState == BackButtonState.CloseState) {
                val observer = TRAppLifecycleObserver(dialog)
                presentingApplication.unregisterActivityLifecycleCallbacks(observer)
                orchestrator?.evaluateJavascript("closeDialog()")
            } else {
                // Any state other than CloseState opens a confirmation alert and leaves the dialog
                // open.
                showAbandonAlert(dialog.context, configuration)
            }
            true
        } else {
            false
        }
    }

    private fun onAbandonConfirmed(dialogInterface: DialogInterface, which: Int) {
        // Only JavaScript is told. The alert closes itself on a button press, and closing the
        // dialog is left to the script's response.
        orchestrator?.evaluateJavascript("abandonSurvey()")
    }

    private fun onAbandonDismissed(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }

    private fun attachKeyListener(dialog: Dialog, configuration: TRConfiguration?) {
        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            handleDialogKey(dialog, configuration, dialogInterface, keyCode, event)
        }
    }

    /**
     * Every text comes from navBar.abandonNavItem. If configuration or any link in that chain is
     * null, the builder gets null text.
     */
    internal fun showAbandonAlert(context: Context, configuration: TRConfiguration?) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(configuration?.navBar?.abandonNavItem?.title)
        alertDialog.setMessage(configuration?.navBar?.abandonNavItem?.modal?.message)
        alertDialog.setPositiveButton(configuration?.navBar?.abandonNavItem?.modal?.positiveButton, MinoLin::onAbandonConfirmed)
        alertDialog.setNegativeButton(configuration?.navBar?.abandonNavItem?.modal?.negativeButton, MinoLin::onAbandonDismissed)
        val alert = alertDialog.create()
        alert.show()
    }

    internal fun createDialog(activity: Activity, errorCallback: TRErrorCallback) {
        // Picks the configuration that matches the current orientation. If it is missing, the code
        // reports error 3000, logs an SDK event and uses the other one. For example, portrait with
        // only a landscape config shows the landscape layout, and if both are missing the !!
        // throws.
        currentConfiguration = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (currentPlacement.offer?.event?.configuration?.portraitConfiguration == null) {
                errorCallback.onMinoLinDidError(TRError(3000, Messages.errorMessage(8)))
                orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                currentPlacement.offer?.event?.configuration?.landscapeConfiguration!!
            } else currentPlacement.offer?.event?.configuration?.portraitConfiguration!!
        } else {
            if (currentPlacement.offer?.event?.configuration?.landscapeConfiguration == null) {
                errorCallback.onMinoLinDidError(TRError(3000, Messages.errorMessage(8)))
                orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                currentPlacement.offer?.event?.configuration?.portraitConfiguration!!
            } else currentPlacement.offer?.event?.configuration?.landscapeConfiguration!!
        }

        val dialog = Dialog(activity)
        // A fresh observer is registered for each dialog. onDialogCancelled unregisters this same
        // instance.
        val appLifecycleObserver = TRAppLifecycleObserver(dialog)
        presentingApplication.registerActivityLifecycleCallbacks(appLifecycleObserver)
        backButtonState = BackButtonState.CloseState
        // The orchestrator calls this callback with a BackButtonState, so later states can replace
        // the CloseState set just above.
        setOrchestratorWebViewCallback(
            DialogWebViewCallback(dialog, appLifecycleObserver)
        )
        attachKeyListener(dialog, currentConfiguration)
        val dialogMessage = childWebViewMessage()
        val webView = WebView(presentingApplication)
        webView.settings.javaScriptEnabled = true

        // The orchestrator's pending message must exist and carry a WebViewTransport. If it is
        // null, the cast throws before any dialog is shown.
        val transport = dialogMessage?.obj as WebView.WebViewTransport
        transport.webView = webView
        // Setting the transport's webView and sending the message hands the new WebView to the
        // page that asked for a child window.
        dialogMessage.sendToTarget()

        webView.webViewClient = DialogWebViewClient()

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL

        layout.addView(webView)
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        // This overrides the line above: vertical scrolling stays on only when verticalScroll
        // equals 1, while horizontal scrolling stays on.
        webView.isVerticalScrollBarEnabled = currentConfiguration.webView?.verticalScroll == 1
        webView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.addContentView(layout, webView.layoutParams)

        // isResize is false, so the dialog is not shown yet. show() runs below, after the
        // listeners and animation are attached.
        setDialogDimensions(dialog, currentConfiguration, errorCallback, false)

        dialog.setCanceledOnTouchOutside(true)
        // Tapping outside the dialog cancels it, and that runs the full teardown in
        // onDialogCancelled.
        dialog.setOnCancelListener { di -> onDialogCancelled(appLifecycleObserver, dialog, webView, di) }
        dialog.window?.setWindowAnimations(R.style.DialogAnimation)
        dialog.show()
    }

    /**
     * Called again when orientation changes, using the same fallback rules as createDialog. It
     * reads the orientation from presentingApplication's resources, not from an activity.
     */
    internal fun refreshDialogDimensions(dialog: Dialog, errorCallback: TRErrorCallback) {
        currentConfiguration = if (presentingApplication.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (currentPlacement.offer?.event?.configuration?.portraitConfiguration == null) {
                errorCallback.onMinoLinDidError(TRError(3000, Messages.errorMessage(8)))
                orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                currentPlacement.offer?.event?.configuration?.landscapeConfiguration!!
            } else currentPlacement.offer?.event?.configuration?.portraitConfiguration!!
        } else {
            if (currentPlacement.offer?.event?.configuration?.landscapeConfiguration == null) {
                errorCallback.onMinoLinDidError(TRError(3000, Messages.errorMessage(8)))
                orchestrator?.evaluateJavascript("captureSdkEvent(0, 3, 'null', 'true')")
                currentPlacement.offer?.event?.configuration?.portraitConfiguration!!
            } else currentPlacement.offer?.event?.configuration?.landscapeConfiguration!!
        }
        // isResize is true, so setDialogDimensions calls show() again to apply the new window
        // attributes.
        setDialogDimensions(dialog, currentConfiguration, errorCallback, true)
    }

    /**
     * Frame values are dp, turned into pixels with the system density: width 300 at density 2.75
     * gives 825 px. A missing frame, width or height reports 3000 and returns, leaving the window
     * as it was. Missing x or y becomes 0.
     */
    internal fun setDialogDimensions(
        dialog: Dialog,
        webViewConfig: TRConfiguration?,
        errorCallback: TRErrorCallback,
        isResize: Boolean,
    ) {
        val frame = webViewConfig?.webView?.frame

        // Set the dialog height and width here.
        val window = dialog.window
        val params = WindowManager.LayoutParams()
        // Starts from the window's current attributes so fields not set here keep their values.
        params.copyFrom(window?.attributes)
        // TOP|START makes x and y offsets from the top-left corner, not from the center.
        params.gravity = Gravity.TOP or Gravity.START
        if (frame != null && frame.width != null) {
            val density = Resources.getSystem().displayMetrics.density
            params.width = (density * frame.width.toFloat()).toInt();
        } else {
            errorCallback.onMinoLinDidError(TRError(3000, Messages.errorMessage(8)))
            return
        }
        if (frame.height != null) {
            params.height = (Resources.getSystem().displayMetrics.density * frame.height.toFloat()).toInt();
        } else {
            errorCallback.onMinoLinDidError(TRError(3000, Messages.errorMessage(8)))
            return
        }
        params.x = if (frame.x != null) {
            (Resources.getSystem().displayMetrics.density * frame.x.toFloat()).toInt();
        } else {
            0
        }
        params.y = if (frame.y != null) {
            (Resources.getSystem().displayMetrics.density * frame.y.toFloat()).toInt();
        } else {
            0
        }
        Log.wtf("MinoLin", "width: ${params.width}, height: ${params.height}, x: ${params.x}, y: ${params.y}")
        window?.attributes = params
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE;
        // Eight values are x/y radius pairs for the four corners. The fill is transparent, so only
        // the WebView's own content shows.
        drawable.cornerRadii = floatArrayOf(20f, 20f, 20f, 20f, 20f, 20f, 20f, 20f)
        drawable.setColor(Color.TRANSPARENT);
        window?.setBackgroundDrawable(drawable)
        // On first creation createDialog shows the dialog itself, so this only runs for resizes.
        if (isResize) {
            dialog.show()
        }
    }

    /**
     * Each dialog replaces the orchestrator's presentation callback, so only the latest one gets
     * back-button state updates.
     */
    internal fun setOrchestratorWebViewCallback(webViewCallback: (backButtonState: BackButtonState) -> Unit) {
        orchestrator?.onPresentation = webViewCallback
    }

    internal fun childWebViewMessage(): Message? {
        // Null when there is no orchestrator. createDialog depends on this being non-null.
        return orchestrator?.pendingMessage
    }

    internal fun wasBuiltWithUnity(): Boolean {
        // Only checks whether the Unity player class can be loaded. Any other class-loading error
        // is not caught here.
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
        } catch (e: ClassNotFoundException) {
            return false
        }
        return true
    }
}
