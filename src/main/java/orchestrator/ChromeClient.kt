package orchestrator

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Keeps the page's window request until the SDK presents a WebView for it.
 */
class ChromeClient(private val orchestrator: Orchestrator) : WebChromeClient() {
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        orchestrator.pendingMessage = resultMsg
        return true
    }
}
