/*
 * Checks that ANR detection follows the anr switch the server sends. requestSwitch asks the server
 * and waits for the stored state, and startAnrDetection starts the watchdog thread only while the
 * switch is on. Switching it off also stops a watchdog that is already running.
 */
package com.wellevex.nosdk.crop

import android.os.Looper
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.anrcanary.util.AnrUtil
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnrControllerTest {
    private val key = "0123456789abcdef"
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.stop()

    /**
     * The watchdog is found by its thread name among all live threads.
     */
    private fun watchdogRunning() = Thread.getAllStackTraces().keys.any { it.name == "omni-anr-watchdog" && it.isAlive }

    /** Asks the server for the switch and waits until the answer, which comes on the main thread, is stored. */
    private fun requestSwitch(expected: Boolean) {
        AnrController().requestAnrSwitch(app)
        val end = System.currentTimeMillis() + 10_000
        // Waits until the server has seen the request and the stored switch matches. After 10
        // seconds it gives up without failing, leaving the assert that follows to report the
        // problem.
        while (server.received.none { it.path == "/login/anr/switch" } || AnrUtil.getAnrSwitchState(app) != expected) {
            if (System.currentTimeMillis() > end) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Clearing the log makes the next call wait for its own request.
        server.received.clear()
    }

    @Test
    fun detectionFollowsTheServersSwitch() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        // gameId and gameKey must match the game registered on the server.
        GameConfig.gameId = 1001
        GameConfig.gameKey = key
        EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().trimEnd('/'))
        NosdkRoutes.registerGame("1001", key, "{\"anrSwitch\":1}")
        requestSwitch(true)
        assertTrue(AnrUtil.getAnrSwitchState(app))
        AnrController().startAnrDetection(app)
        assertTrue(watchdogRunning())

        NosdkRoutes.registerGame("1001", key, "{\"anrSwitch\":0}")
        requestSwitch(false)
        assertFalse(AnrUtil.getAnrSwitchState(app))
        // The running watchdog is expected to have ended within 700 ms of the switch going off.
        Thread.sleep(700)
        assertFalse(watchdogRunning())
        // Switched off, the next start does not trace.
        AnrController().startAnrDetection(app)
        assertFalse(watchdogRunning())
    }
}
