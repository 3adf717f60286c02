/*
 * Reads the device's ANDROID_ID from Settings.Secure on an AsyncTask background thread.
 */
package orchestrator

import android.app.Activity
import android.os.AsyncTask
import android.provider.Settings

class DeviceIdTask(private val activity: Activity) : AsyncTask<Void, Void, String>() {
    override fun doInBackground(vararg params: Void?): String? =
        Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
}
