/*
 * Receives calls from the orchestrator page's JavaScript, each carrying a JSON string, parses it
 * with one shared Gson into the SDK's model types, and forwards the result to the host's callbacks
 * or to MinoLin's shared state. Placements from an init payload go into PlacementRegistry before
 * the handler runs. Content configurations are stored on MinoLin before the presentation callback
 * runs. Back-button names reach the open presentation through MessageBridge.
 */
package bridge

import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.configuration.TRConfiguration
import navigation.BackButtonState
import orchestrator.MessageBridge
import placements.PlacementRegistry
import presentation.ActivityErrorBridge

/**
 * The orchestrator page's global "Android". Each method takes the page's JSON.
 */
class JsBridge(
    private val rewardCallback: TRRewardCallback,
    private val presentationCallback: ActivityErrorBridge,
    private val contentCallback: TRContentCallback?,
    private val messageBridge: MessageBridge,
    private val initPayloadHandler: (TRInitPayload) -> Unit,
    private val errorCallback: TRErrorCallback,
) {
    private val gson = Gson()

    @JavascriptInterface
    fun initPayload(json: String) {
        val initPayload = gson.fromJson(json, TRInitPayload::class.java)
        // A payload without placements empties the registry instead of keeping the old list, and
        // the registry is already current when initPayloadHandler runs.
        PlacementRegistry.placements = initPayload.placements.orEmpty()
        initPayloadHandler(initPayload)
    }

    @JavascriptInterface
    fun presentContent(configurationJson: String) {
        // Both the raw string and the parsed form are stored first, so they are in place when
        // presentationCallback starts the presentation.
        MinoLin.configurationString = configurationJson
        MinoLin.currentConfiguration = gson.fromJson(configurationJson, TRConfiguration::class.java)
        presentationCallback()
    }

    @JavascriptInterface
    fun setBackButtonState(name: String) {
        // valueOf throws IllegalArgumentException for any name that is not exactly a
        // BackButtonState constant, such as "closeState".
        messageBridge.send(BackButtonState.valueOf(name))
    }

    @JavascriptInterface
    fun contentShown(placementJson: String) {
        // With no content callback, the safe call skips the whole argument, so the JSON is not
        // even parsed.
        contentCallback?.onMinoLinContentShown(gson.fromJson(placementJson, TRPlacement::class.java))
    }

    @JavascriptInterface
    fun contentDismissed(placementJson: String) {
        contentCallback?.onMinoLinContentDismissed(gson.fromJson(placementJson, TRPlacement::class.java))
    }

    @JavascriptInterface
    fun rewards(jsonArray: String) {
        // The page sends a JSON array; Gson parses it as an array, which is then copied into the
        // List the callback takes.
        rewardCallback.onMinoLinDidReceiveReward(gson.fromJson(jsonArray, Array<TRReward>::class.java).toList())
    }

    @JavascriptInterface
    fun error(json: String) {
        errorCallback.onMinoLinDidError(gson.fromJson(json, TRError::class.java))
    }
}
