/*
 * Applies each back-button state the page sends to an open dialog presentation.
 */
package presentation

import android.app.Dialog
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.TRAppLifecycleObserver
import navigation.BackButtonState

/**
 * The dialog's answer to the page's back-button states: DismissState closes it.
 */
class DialogWebViewCallback(
    private val dialog: Dialog,
    private val observer: TRAppLifecycleObserver,
) : (BackButtonState) -> Unit {
    override fun invoke(backButtonState: BackButtonState) {
        if (backButtonState == BackButtonState.DismissState) {
            // The observer is unregistered before the dialog is dismissed, so later activity
            // resumes no longer try to resize a dialog that is gone.
            MinoLin.presentingApplication.unregisterActivityLifecycleCallbacks(observer)
            dialog.dismiss()
        } else {
            MinoLin.backButtonState = backButtonState
        }
    }
}
