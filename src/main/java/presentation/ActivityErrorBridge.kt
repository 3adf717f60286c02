package presentation

import android.app.Activity
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRErrorCallback

/**
 * Presents the page's content on the host's activity.
 */
class ActivityErrorBridge(private val activity: Activity, private val errorCallback: TRErrorCallback) : () -> Unit {
    override fun invoke() {
        MinoLin.presentContentWithConfiguration(activity, errorCallback)
    }
}
