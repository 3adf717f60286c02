/*
 * Activity for content that has a nav bar. It parses the configuration passed as an intent extra,
 * places the abandon button above a WebView, and attaches that WebView to the window the page
 * requested by completing MinoLin's pending child-window message. The nav button and the system
 * back key both go through MinoLin.backButtonState, which the page updates through the callback
 * registered here.
 */
package com.minolin.tapsdk.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import com.google.gson.Gson
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.models.configuration.TRConfiguration
import navigation.BackButtonState
import presentation.DialogWebViewClient

/**
 * Presents content that has a nav bar: the abandon button over the page's window.
 */
class TRWebViewActivity : Activity() {
    private var configuration: TRConfiguration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is missing, Gson returns null, so the button gets no title and the alert
        // gets no configuration.
        configuration = Gson().fromJson(intent.getStringExtra("configuration"), TRConfiguration::class.java)
        // The state is reset for each presentation, so a back press closes the content until the
        // page sends another state.
        MinoLin.backButtonState = BackButtonState.CloseState
        // DismissState finishes this activity; any other state only replaces the stored one for
        // the next back press.
        MinoLin.setOrchestratorWebViewCallback { backButtonState ->
            if (backButtonState == BackButtonState.DismissState) finish() else MinoLin.backButtonState = backButtonState
        }

        val navButton = Button(this)
        navButton.text = configuration?.navBar?.abandonNavItem?.title
        navButton.setOnClickListener { onBackPressed() }

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        val message = MinoLin.childWebViewMessage()
        val transport = message?.obj as WebView.WebViewTransport
        // Setting the transport's WebView and sending the message gives this WebView to the page
        // as its new window.
        transport.webView = webView
        message.sendToTarget()
        webView.webViewClient = DialogWebViewClient()

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(navButton)
        layout.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        setContentView(layout)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The nav button calls onBackPressed too, so the state chosen by the page decides the
        // outcome for both paths.
        if (MinoLin.backButtonState == BackButtonState.CloseState) {
            MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
        } else {
            MinoLin.showAbandonAlert(this, configuration)
        }
    }
}
