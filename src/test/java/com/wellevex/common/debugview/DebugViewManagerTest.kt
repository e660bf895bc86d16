/*
 * Robolectric tests for DebugViewManager's on-screen debug overlay. show adds a badge TextView as
 * an application-overlay window, and clicking the badge opens a panel whose pages show the lines
 * logged by type. The process lifecycle is driven by hand: ON_STOP removes the overlays and
 * ON_START brings the badge back unless hide was called. The tests also cover the overlay
 * permission prompt, the environment switch, and LogRecycleViewAdapter's line limit and filter.
 * Windows are found through the shadow window manager. Because view work is posted to the main
 * looper, settle() runs after each action.
 */
package com.wellevex.common.debugview

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.wellevex.common.R
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.env.Environment
import com.wellevex.common.utils.AppFrontDeskStateManager
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DebugViewManagerTest {

    /**
     * Built in setUp only after the process lifecycle reaches ON_START.
     */
    private lateinit var activity: Activity
    /**
     * Cast to LifecycleRegistry so the tests can send ON_START and ON_STOP themselves.
     */
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Before
    fun setUp() {
        // Each test is a fresh process: the float view and buffered logs of an earlier test are dropped.
        DebugViewManager::class.java.getDeclaredField("mDebugFloatView").apply { isAccessible = true }.set(DebugViewManager, null)
        // Both buffered-log maps are cleared, so lines logged in an earlier test do not show in
        // this panel.
        for (name in listOf("tempTagLogsMap", "tempCheckToolLogsMap")) {
            (DebugViewManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(DebugViewManager) as ConcurrentHashMap<*, *>).clear()
        }
        DebugViewManager.tempEnvText = null
        AppFrontDeskStateManager.unregisterAppFrontDeskStateChangedListener(null)
        // The app is in the foreground, as the process lifecycle reports it on a device.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Called after the activity and the ON_START event.
        DebugViewManager.init()
    }

    @After
    fun tearDown() {
        // The environment is global state, so it is set back to RELEASE for the next test after
        // setEnvSwitchesEveryBaseUrlAndTheBadge changes it.
        EnvApiManager.setEnv(Environment.RELEASE)
    }

    @Test
    fun badgeOpensThePanelWhosePagesShowTheLoggedLines() {
        // logWithTime puts a time before the text, which is why the check below uses endsWith and
        // not an exact match.
        DebugViewManager.logWithTime(LogType.NORMAL_LOG, "login started")
        DebugViewManager.log(LogType.NET_LOG, "POST /login 200")
        DebugViewManager.log(LogType.BI_LOG, "BI<sdk> sdk_launch")
        DebugViewManager.log(LogType.BI_LOG, "BI<game> level_up")
        // Overlay permission is granted before show; withoutOverlayPermissionItAsksForIt covers
        // the case without it.
        ShadowSettings.setCanDrawOverlays(true)
        DebugViewManager.show(activity, 2)
        settle()

        // Before the panel opens, the badge is the only overlay window.
        val badge = overlays().single() as TextView
        assertEquals("测试", badge.text)
        badge.performClick()
        settle()
        // The panel is the window added last.
        val panel = overlays().last()
        assertTrue(texts(panel).any { it.endsWith("login started\n") })
        DebugViewManager.log(LogType.NORMAL_LOG, "after show")
        // A line logged while the panel is open shows after the looper runs, without reopening the
        // panel.
        settle()
        assertTrue("after show\n" in texts(panel))

        val tabs = panel.findViewById<RadioGroup>(R.id.radiogroup)
        tabs.check(R.id.radio_net)
        settle()
        assertTrue("POST /login 200\n" in texts(panel))
        tabs.check(R.id.radio_bi)
        settle()
        assertTrue("BI<game> level_up\n" in texts(panel))
        // The pages share one layout, so shown() picks the copy of function_sdk that is visible.
        // Clicking it narrows the BI page to the sdk tag's lines.
        shown(panel, R.id.function_sdk).performClick()
        settle()
        assertTrue("BI<sdk> sdk_launch\n" in texts(panel))
        assertFalse("BI<game> level_up\n" in texts(panel))
        tabs.check(R.id.radio_tool)
        settle()
        assertEquals("测试", panel.findViewById<TextView>(R.id.env).text)
        assertTrue(panel.findViewById<TextView>(R.id.env_url).text.contains("OmniSdkBaseUrl = https://sdk.example"))

        // The badge is clicked again and then hidden, after which no overlay window is left.
        badge.performClick()
        DebugViewManager.hide()
        settle()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun setEnvSwitchesEveryBaseUrlAndTheBadge() {
        ShadowSettings.setCanDrawOverlays(true)
        DebugViewManager.show(activity, 0)
        // Changing the environment after show updates the badge text once the looper has run.
        EnvApiManager.setEnv(Environment.PREVIEW)
        settle()

        assertEquals("预发", (overlays().single() as TextView).text)
        assertEquals(Environment.PREVIEW, EnvApiManager.currentEnv)
        // All nine base URLs switch together with the environment.
        assertEquals(listOf("https://sdk-pre.example", "https://log.office.example", "https://gate-pre.example",
            "https://auth-dev.example", "https://pushsdk-pre.example", "wss://imwsgate-pre.example",
            "https://imgate-pre.example", "https://privacy-pre.example/#/", "https://privacy-tw-pre.game.example/"),
            with(EnvApiManager) { listOf(omniSdkBaseUrl, omniLogBaseUrl, mtcBaseUrl, wellevexLoginBaseUrl, pushBaseUrl,
                chatBaseUrl, chatHttpsBaseUrl, personalDataRequestUrl, specialDataRequestUrl) })
    }

    @Test
    fun backgroundClosesThePanelAndForegroundBringsTheBadgeBack() {
        ShadowSettings.setCanDrawOverlays(true)
        DebugViewManager.show(activity, 0)
        settle()
        // Opening the panel takes the overlay count from one to three.
        overlays().single().performClick()
        settle()
        assertEquals(3, overlays().size)

        // Going to the background removes every overlay, the open panel included.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        settle()
        assertTrue(overlays().isEmpty())
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        settle()
        // Coming back to the foreground restores the badge only, not the panel.
        assertEquals("正式", (overlays().single() as TextView).text)
    }

    @Test
    fun withoutOverlayPermissionItAsksForIt() {
        DebugViewManager.show(activity, 0)
        settle()

        // Without permission no overlay is added; a dialog is shown instead.
        assertTrue(overlays().isEmpty())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Its positive button starts the overlay-permission settings screen for this package.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:" + activity.packageName, intent.dataString)
    }

    @Test
    fun netLogKeepsTheLatestHundredLines() {
        // The adapter is built directly, without the panel, to test its line limit and filter
        // alone.
        val adapter = LogRecycleViewAdapter(activity, LogType.NET_LOG)
        (1..101).forEach { adapter.addLog("line $it") }

        // 101 lines are added and 100 kept, so the oldest line is dropped.
        assertEquals(100, adapter.itemCount)
        // line 1 is gone: 10 to 19, 100 and 101 match
        adapter.filterLog("line 1")
        // After filtering, itemCount counts the matching lines, not the 100 stored.
        assertEquals(12, adapter.itemCount)
    }

    /**
     * Runs main-looper work posted or delayed by up to 100 ms, which settles the view changes
     * after each action.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Only windows of type TYPE_APPLICATION_OVERLAY are kept, which leaves out the activity's own
     * window.
     */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** The view with this id on the page that shows (the pages share a layout). */
    private fun shown(root: View, id: Int): View = all(root).first { it.id == id && it.isShown }

    /**
     * Lists the view and all its descendants depth-first, root first.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /**
     * Collects the text of every TextView in the tree depth-first; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun badgeHiddenInTheBackgroundStaysHiddenInTheForeground() {
        ShadowSettings.setCanDrawOverlays(true)
        DebugViewManager.show(activity, 0)
        settle()

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        settle()
        // hide is called while the app is in the background, with no overlay showing.
        DebugViewManager.hide()
        settle()
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        settle()
        // The later ON_START must not bring back a badge that hide removed.
        assertTrue(overlays().isEmpty())
    }
}
