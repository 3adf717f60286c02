package orchestrator

import android.webkit.WebViewClient

/**
 * Keeps the orchestrator page in its own WebView.
 */
class PageClient(private val orchestrator: Orchestrator) : WebViewClient()
