package orchestrator

import navigation.BackButtonState

/**
 * Hands the page's back-button state to the open presentation on the UI thread.
 */
class MessageBridge(private val orchestrator: Orchestrator) {
    fun send(backButtonState: BackButtonState) {
        orchestrator.activity.runOnUiThread {
            orchestrator.onPresentation?.invoke(backButtonState)
        }
    }
}
