package page

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebView
import bridge.JsBridge
import com.google.gson.Gson
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import org.json.JSONArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.util.UUID

/**
 * A STAND-IN for the orchestrator page (https://sdk-orchestrator.example/), a server that can't be
 * had here, whose script Robolectric's WebView would not run anyway. This Robolectric shadow of
 * WebView records as ShadowWebView does and plays the page through the SDK's "Android" bridge and
 * chrome client: it serves the placements its caller gives, answers the scripts the SDK evaluates,
 * and keeps them for its caller to read. Use it with @Config(shadows = [StubOrchestratorPage::class]).
 */
@Implements(WebView::class)
class StubOrchestratorPage : ShadowWebView() {
    @RealObject
    private lateinit var realView: WebView

    companion object {
        private val gson = Gson()

        /** The placements that the page serves, given by its caller. */
        var placements: List<TRPlacement> = emptyList()

        /** Every script that the page received, in order. */
        val received = mutableListOf<String>()

        /** The page that loaded last, and the WebView that the SDK handed for its window. */
        var page: StubOrchestratorPage? = null
        var window: WebView? = null
        private var shown: TRPlacement? = null

        /** The user finishes the shown content: the page rewards it, then closes it. */
        fun complete(currencyName: String, rewardAmount: Int) {
            val placement = shown!!
            page!!.answer {
                rewards(gson.toJson(listOf(TRReward(UUID.randomUUID().toString(), placement.tag, currencyName, rewardAmount))))
                close(this)
            }
        }

        private fun close(bridge: JsBridge) {
            bridge.setBackButtonState("DismissState")
            shown?.let { bridge.contentDismissed(gson.toJson(it)) }
        }
    }

    val bridge get() = getJavascriptInterface("Android") as JsBridge

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        if (!url.startsWith("https://sdk-orchestrator.example/")) return
        page = this
        initPayload(Uri.parse(url).getQueryParameter("user_identifier"))
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        received += script
        val arguments = { JSONArray("[" + script.substringAfter("(").substringBeforeLast(")") + "]") }
        when (script.substringBefore("(")) {
            "showContentForPlacement" -> show(arguments().getString(0))
            "closeDialog", "abandonSurvey" -> answer { close(this) }
            "updateCurrentUser" -> initPayload(arguments().getString(0))
        }
    }

    private fun answer(call: JsBridge.() -> Unit) {
        val bridge = bridge
        Handler(Looper.getMainLooper()).post { bridge.call() }
    }

    private fun initPayload(userIdentifier: String?) {
        val payload = gson.toJson(TRInitPayload(userIdentifier, placements))
        answer { initPayload(payload) }
    }

    private fun show(tag: String) {
        val placement = placements.find { it.tag == tag }
        if (placement == null) {
            answer { error(gson.toJson(TRError(2000, "Invalid placement tag: $tag"))) }
            return
        }
        shown = placement
        val orientations = placement.offer?.event?.configuration
        val configuration = gson.toJson(orientations?.portraitConfiguration ?: orientations?.landscapeConfiguration)
        val transport = realView.WebViewTransport()
        val windowMessage = Message.obtain(Handler(Looper.getMainLooper()) { window = transport.webView; true }, 0, transport)
        answer {
            webChromeClient.onCreateWindow(realView, false, true, windowMessage)
            presentContent(configuration)
            contentShown(gson.toJson(placement))
        }
    }
}
