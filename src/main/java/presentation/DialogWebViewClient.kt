package presentation

import android.webkit.WebViewClient

/**
 * Keeps the content in the dialog's WebView.
 */
class DialogWebViewClient : WebViewClient()
