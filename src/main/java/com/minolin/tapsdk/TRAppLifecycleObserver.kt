package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * With a dialog, re-sizes it when an activity resumes. As the process's observer (no dialog),
 * tells the page when the app enters the foreground or the background. Two observers of one
 * dialog are equal, so either unregisters the other.
 */
data class TRAppLifecycleObserver(val dialog: Dialog?) : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    override fun onActivityResumed(activity: Activity) {
        val orchestrator = MinoLin.orchestrator ?: return
        if (dialog != null && dialog.isShowing) {
            MinoLin.refreshDialogDimensions(dialog, orchestrator.errorCallback)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        MinoLin.orchestrator?.evaluateJavascript("appDidEnterForeground()")
    }

    override fun onStop(owner: LifecycleOwner) {
        MinoLin.orchestrator?.evaluateJavascript("appDidEnterBackground()")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
