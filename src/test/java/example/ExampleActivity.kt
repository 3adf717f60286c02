/*
 * Example host activity that starts the SDK in onCreate, passes itself as every listener, and
 * prints what each callback receives. The ready flag lets a test poll for readiness.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward

/**
 * The example host app: starts the SDK and prints what each callback receives.
 */
class ExampleActivity : Activity(), TRRewardCallback, TRErrorCallback, TRSdkReadyCallback, TRContentCallback {
    /**
     * Set only in onMinoLinSdkReady; ExampleApp polls it before showing content.
     */
    var ready = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token and user identifier are example values; the activity serves as the context and
        // as all four listeners.
        MinoLin.initialize("example-api-token", "example-user", this, this, this, this, this)
    }

    override fun onMinoLinSdkReady() {
        ready = true
        println("SDK ready")
    }

    override fun onMinoLinDidReceiveReward(rewards: List<TRReward>) = println("rewards: $rewards")

    override fun onMinoLinDidError(error: TRError) = println("error: $error")

    override fun onMinoLinContentShown(placement: TRPlacement) = println("content shown: ${placement.tag}")

    override fun onMinoLinContentDismissed(placement: TRPlacement) = println("content dismissed: ${placement.tag}")
}
