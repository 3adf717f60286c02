/*
 * Runs the example host end to end under Robolectric. It gives StubOrchestratorPage two
 * placements, starts ExampleActivity, waits for readiness, shows one placement as a dialog,
 * completes it with a reward, and prints every script the page received. Each step is followed by
 * idle, because the page answers by posting to the main looper.
 */
package example

import android.os.Looper
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.models.TREvent
import com.minolin.tapsdk.models.TROffer
import com.minolin.tapsdk.models.TROrientationConfiguration
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.configuration.TRAbandonNavItem
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.models.configuration.TRFrame
import com.minolin.tapsdk.models.configuration.TRModal
import com.minolin.tapsdk.models.configuration.TRNavBar
import com.minolin.tapsdk.models.configuration.TRWebViewConfiguration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import page.StubOrchestratorPage

/**
 * Runs the example host app under Robolectric, with the stand-in page of stubs/ serving two
 * placements: `mvn -q test -Dtest=ExampleApp`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubOrchestratorPage::class])
class ExampleApp {
    /**
     * The same configuration serves both orientations, so the device's orientation does not change
     * what is shown.
     */
    private fun placement(tag: String, configuration: TRConfiguration) =
        TRPlacement(tag, null, TROffer(TREvent(TROrientationConfiguration(configuration, configuration))))

    /**
     * Runs the main looper 40 times with 25 ms sleeps, about one second, so posted answers and
     * their follow-ups can finish.
     */
    private fun idle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(25)
    }

    @Test
    fun run() {
        val dialog = TRConfiguration(null, TRWebViewConfiguration(TRFrame(300.0, 400.0, 10.0, 40.0), 1))
        val navBar = TRAbandonNavItem("Leave survey?", TRModal("Your answers will be lost", "Leave", "Stay"))
        StubOrchestratorPage.placements = listOf(
            placement("home-screen", dialog),
            placement("level-end", TRConfiguration(TRNavBar(navBar), null)),
        )
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // At most ten idle rounds; any round after ready is set does nothing.
        repeat(10) { if (!activity.ready) idle() }

        println("can show home-screen: ${MinoLin.canShowContentForPlacement("home-screen", activity)}")
        MinoLin.showContentForPlacement("home-screen", activity.application)
        idle()
        // Completing the shown placement posts a 25-coin reward and a dismissal, so the next idle
        // delivers both callbacks.
        StubOrchestratorPage.complete("coins", 25)
        idle()

        println("the page received:")
        StubOrchestratorPage.received.forEach { println("  $it") }
    }
}
