/*
 * Robolectric tests of the MinoLin API against StubOrchestratorPage, which shadows WebView,
 * records each evaluated script in received, and answers through JsBridge by posting to the main
 * looper. Before each test the page gets five placements, a fresh activity gets a known
 * ANDROID_ID, and MinoLin.initialize runs until the ready callback fires. Callbacks append text to
 * events and errors, so tests can assert on order and counts. Page answers are posted, so tests
 * wait with idleUntil instead of asserting at once.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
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
import com.minolin.tapsdk.webview.TRWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import page.StubOrchestratorPage

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubOrchestratorPage::class])
class MinoLinTest {
    /**
     * Each callback adds one line here, such as "shown dialog", so tests can count occurrences per
     * tag.
     */
    private val events = mutableListOf<String>()
    private val errors = mutableListOf<TRError>()
    private val errorCallback = TRErrorCallback { errors += it }
    private val received = StubOrchestratorPage.received
    private lateinit var activity: Activity

    /**
     * A frame-only configuration with no nav bar; y stays null, and the dialog test expects that
     * to become 0.
     */
    private fun frame(width: Double?) = TRConfiguration(null, TRWebViewConfiguration(TRFrame(width, 400.0, 10.0, null), 1))

    /**
     * Wraps the two configurations in the offer and event nesting that is read per orientation.
     */
    private fun placement(tag: String, portrait: TRConfiguration?, landscape: TRConfiguration?) =
        TRPlacement(tag, null, TROffer(TREvent(TROrientationConfiguration(portrait, landscape))))

    /**
     * Polls done and runs the main looper between checks; 400 tries with 5 ms sleeps give about
     * two seconds before the test fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    @Before
    fun initialize() {
        // received belongs to the shadow's companion object and outlives each test instance, so
        // scripts from earlier tests must be cleared.
        received.clear()
        val modal = TRModal("Your answers will be lost", "Leave", "Stay")
        val navBar = TRConfiguration(TRNavBar(TRAbandonNavItem("Leave survey?", modal)), null)
        // The five placements cover both orientations, landscape only, a frame without a width, a
        // nav bar, and a placement that carries its own error.
        StubOrchestratorPage.placements = listOf(
            placement("dialog", frame(300.0), frame(500.0)), placement("landscape-only", null, frame(500.0)),
            placement("no-width", frame(null), null), placement("nav-bar", navBar, null),
            TRPlacement("capped", TRError(2010, "Placement capped"), null),
        )
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fixed ANDROID_ID lets the device identifier in the loaded URL be asserted.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        MinoLin.initialize("token-1", "user-1", activity, { events += "rewards $it" }, errorCallback, { events += "ready" },
            object : TRContentCallback {
                override fun onMinoLinContentShown(placement: TRPlacement) { events += "shown ${placement.tag}" }
                override fun onMinoLinContentDismissed(placement: TRPlacement) { events += "dismissed ${placement.tag}" }
            })
        // The init payload arrives through a posted message, so setup waits until the host's ready
        // callback has fired.
        idleUntil { "ready" in events }
    }

    @Test
    fun initializeLoadsThePageWithTheInputAndStoresItsPlacements() {
        // The shadow records loadUrl, so each piece of the query the SDK built can be checked.
        val url = StubOrchestratorPage.page!!.lastLoadedUrl
        listOf("https://sdk-orchestrator.example/?api_token=token-1&", "sdk_version=3.1.0-beta7&", "user_identifier=user-1&",
            "display_dimensions=320.0x470.0&", "device_identifier=device-1").forEach { assertTrue(url, url.contains(it)) }
        assertTrue(MinoLin.canShowContentForPlacement("dialog", errorCallback))
        assertEquals(listOf<TRError>(), errors)
    }

    @Test
    fun aNewUserIdentifierReachesThePageAndRebuildsTheWebViewForIt() {
        val first = StubOrchestratorPage.page
        MinoLin.setUserIdentifier("jane+2@mail.example")
        // Setup produced one ready. The answer to updateCurrentUser and the rebuilt page's load
        // each add one, so three are expected in total.
        idleUntil { StubOrchestratorPage.page !== first && events.count { it == "ready" } == 3 }
        assertEquals("updateCurrentUser(\"jane+2@mail.example\")", received.last())
        // Reading the value back through Uri checks that the identifier's special characters were
        // encoded and decode to the same text.
        assertEquals("jane+2@mail.example", Uri.parse(StubOrchestratorPage.page!!.lastLoadedUrl).getQueryParameter("user_identifier"))
    }

    @Test
    fun canShowContentIsFalseWithTheErrorOfAnUnknownTagOrOfThePlacement() {
        // An unknown tag is expected to report 2000, while a placement that carries its own error
        // passes that error's code, 2010.
        assertFalse(MinoLin.canShowContentForPlacement("unknown", errorCallback))
        assertFalse(MinoLin.canShowContentForPlacement("capped", errorCallback))
        assertEquals(listOf(2000, 2010), errors.map { it.code })
    }

    @Test
    fun userAttributesReachThePageUnlessTheUserIdentifierIsEmpty() {
        MinoLin.sendUserAttributes(hashMapOf("age" to 30), errorCallback)
        // Attributes are passed as one JSON string argument, so their inner quotes arrive escaped
        // in the script.
        assertEquals("sendUserAttributes(\"{\\\"age\\\":30}\")", received.last())
        // The empty identifier still reaches the page, but the next attribute send is expected to
        // fail with 1001 and not reach it.
        MinoLin.setUserIdentifier("")
        MinoLin.sendUserAttributes(hashMapOf("age" to 30), errorCallback)
        assertEquals(1001, errors.single().code)
        assertEquals("updateCurrentUser(\"\")", received.last())
    }

    /**
     * Counts earlier shown events for this tag, so a repeated show waits for a new one. Clearing
     * window makes the next handed WebView observable.
     */
    private fun show(tag: String, customParameters: HashMap<String, Any>? = null) {
        val shown = events.count { it == "shown $tag" } + 1
        StubOrchestratorPage.window = null
        MinoLin.showContentForPlacement(tag, activity.application, customParameters)
        idleUntil { events.count { it == "shown $tag" } == shown }
    }

    private fun showDialog(tag: String = "dialog"): Dialog {
        show(tag)
        // A showing dialog plus a WebView handed for the page's window means the whole
        // presentation path completed.
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing && StubOrchestratorPage.window != null) }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun aPlacementWithoutNavBarOpensADialogSizedInDpTimesDensity() {
        show("dialog", hashMapOf("level" to 3))
        assertEquals("showContentForPlacement(\"dialog\", \"{\\\"level\\\":3}\")", received.last())
        val attributes = ShadowDialog.getLatestDialog().window!!.attributes
        // xhdpi has density 2, so width 300 becomes 600, height 400 becomes 800, x 10 becomes 20,
        // and the null y becomes 0.
        assertEquals(listOf(600, 800, 20, 0), listOf(attributes.width, attributes.height, attributes.x, attributes.y))
    }

    @Test
    fun aMissingOrientationOrFrameSizeReportsError3000() {
        // Without a portrait configuration the dialog still gets the landscape width of 500, and
        // error 3000 is reported once.
        assertEquals(500, showDialog("landscape-only").window!!.attributes.width)
        assertEquals(listOf(3000), errors.map { it.code })
        // A frame with a null width leaves the width at WRAP_CONTENT and adds a second 3000.
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, showDialog("no-width").window!!.attributes.width)
        assertEquals(listOf(3000, 3000), errors.map { it.code })
    }

    @Test
    fun backInCloseStateOrCancellingAsksThePageToCloseTheDialog() {
        val dialog = showDialog()
        // A back key in the initial CloseState should send closeDialog(), and the page's reply
        // dismisses the dialog.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idleUntil { !dialog.isShowing }
        assertEquals("closeDialog()", received.last())
        assertTrue("dismissed dialog" in events)
        // Cancelling a second dialog is expected to send closeDialog() as well.
        showDialog().cancel()
        idleUntil { received.last() == "closeDialog()" }
    }

    @Test
    fun aPlacementWithANavBarOpensTheActivityWhoseBackInAbandonStateAsksFirst() {
        show("nav-bar")
        // The nav-bar placement starts TRWebViewActivity instead of opening a dialog. Robolectric
        // only records the start, so the test builds the activity from that intent.
        val intent = shadowOf(activity.application).nextStartedActivity
        val webActivity = Robolectric.buildActivity(TRWebViewActivity::class.java, intent).setup().get()
        // Building the activity completes the pending window message, and that sets the page's
        // window.
        idleUntil { StubOrchestratorPage.window != null }
        // The content's first child is the vertical LinearLayout, and its first child is the nav
        // button.
        val navButton = (webActivity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as Button
        assertEquals("Leave survey?", navButton.text)
        // Calling the bridge directly plays the page's switch to AbandonState; idling lets any
        // posted delivery run before the click.
        StubOrchestratorPage.page!!.bridge.setBackButtonState("AbandonState")
        shadowOf(Looper.getMainLooper()).idle()
        navButton.performClick()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Your answers will be lost", shadowOf(alert).message)
        // Walks the alert's chain of context wrappers to check that it belongs to the web activity
        // and not to the host activity.
        assertTrue(generateSequence(alert.context) { (it as? ContextWrapper)?.baseContext }.any { it === webActivity })
        // Confirming is expected to send abandonSurvey(); the page's DismissState reply then
        // finishes the activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { webActivity.isFinishing }
        assertEquals("abandonSurvey()", received.last())
        assertTrue("dismissed nav-bar" in events)
    }

    @Test
    fun completedContentRewardsTheHostAndAPageErrorReachesIt() {
        val dialog = showDialog()
        // The page posts a reward list and then closes, so both the reward and the dismissal reach
        // the host.
        StubOrchestratorPage.complete("coins", 5)
        idleUntil { "dismissed dialog" in events }
        // Matches on TRReward's data-class toString and leaves out the identifier, which is
        // random.
        assertTrue(events.any { it.startsWith("rewards") && "placementTag=dialog, currencyName=coins, rewardAmount=5" in it })
        assertFalse(dialog.isShowing)
        // A page error for an unknown tag reaches the error callback through a posted answer,
        // hence the wait.
        MinoLin.showContentForPlacement("unknown", activity.application)
        idleUntil { errors.isNotEmpty() }
        assertEquals(2000, errors.single().code)
    }

    @Test
    fun resumingAnActivityResizesTheDialogForTheOrientation() {
        val dialog = showDialog()
        // Switching to landscape and resuming a new activity should resize the open dialog to the
        // landscape frame width of 500.
        RuntimeEnvironment.setQualifiers("+land")
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(500, dialog.window!!.attributes.width)
    }

    @Test
    fun foregroundAndBackgroundAreToldToThePage() {
        // The process lifecycle is driven by hand, and each event should evaluate one script in
        // the page.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(listOf("appDidEnterForeground()", "appDidEnterBackground()"), received.takeLast(2))
    }
}
