package orchestrator

import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.TRAppLifecycleObserver
import com.minolin.tapsdk.models.TRInitPayload

/**
 * Handles the page's init payload. JsBridge calls it as a (TRInitPayload) -> Unit.
 */
class InitPayloadHandler(private val orchestrator: Orchestrator) : (TRInitPayload) -> Unit {
    override fun invoke(initPayload: TRInitPayload) {
        handleInitPayload(initPayload)
    }

    fun handleInitPayload(initPayload: TRInitPayload) {
        // Runs on the UI thread because setUpWebView may create a new WebView here.
        orchestrator.activity.runOnUiThread {
            // TODO: Assure we call this only once
            ProcessLifecycleOwner.get().lifecycle.addObserver(TRAppLifecycleObserver(null))

            // A changed identifier rebuilds the WebView so that the reloaded URL carries the new
            // user_identifier. The ready callback fires in either case.
            if (orchestrator.userIdentifier != initPayload.userIdentifier) {
                orchestrator.userIdentifier = initPayload.userIdentifier
                orchestrator.setUpWebView()
            }

            orchestrator.sdkReadyCallback.onMinoLinSdkReady()
        }
    }
}
