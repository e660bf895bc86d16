/*
 * Drives LoganManager's log upload against a local StubServer, whose address replaces the value in
 * EnvApiManager's private static field. A call to uploadRecentDays before init reports failed -4.
 * Asking for eight days after init reports failed -3. A second one-day call made while the first
 * is running reports failed -5. The first call then reports success, and its request carries a
 * non-empty Nosdk-Sign header. Every step runs inside one test because LoganManager keeps its init
 * state for the whole class loader.
 */
package com.wellevex.nosdk.logan

import android.os.Looper
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.callback.OnUploadLogListener
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date

// LoganManager is initialized once per class loader: this class gets a sandbox of its own.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.wellevex.nosdk.logan"])
class LoganManagerTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.stop()

    /**
     * Records each callback as a string so the whole sequence can be compared. Progress calls are
     * ignored.
     */
    private class Listener : OnUploadLogListener {
        val results = mutableListOf<String>()
        override fun onUploadSuccess() { results.add("success") }
        override fun onUploadFailed(code: Int, msg: String?) { results.add("failed $code") }
        override fun onUpdateProgress(total: Long, upload: Long) {}
    }

    /**
     * Polls for up to ten seconds, draining main-looper tasks on each pass, until the listener has
     * any result. A timeout returns quietly, so the following assertion is what fails.
     */
    private fun waitFor(listener: Listener) {
        val end = System.currentTimeMillis() + 10_000
        while (listener.results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun earlyFailuresGoToTheListenerAndTheSignedUploadStillRuns() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        GameConfig.packageName = app.packageName
        // The receiver is null because the field is static. The stored base URL ends without a
        // slash.
        EnvApiManager::class.java.getDeclaredField("omniLogBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().trimEnd('/'))
        val early = Listener()
        LoganManager.uploadRecentDays(1, early)
        // This is asserted without idling the looper, so the pre-init failure reaches the listener
        // during the call itself.
        assertEquals(listOf("failed -4"), early.results)

        LoganManager.init(app, 10)
        // Writes one log line so that today's log has content to upload.
        LoganManager.writeLogWithLevel("pay step 1", 2)
        val tooMany = Listener()
        LoganManager.uploadRecentDays(8, tooMany)
        assertEquals(listOf("failed -3"), tooMany.results)

        val listener = Listener()
        LoganManager.uploadRecentDays(1, listener)
        val busy = Listener()
        LoganManager.uploadRecentDays(1, busy)
        // This call is made before waiting, while the first upload is still running, and its
        // refusal arrives synchronously.
        assertEquals(listOf("failed -5"), busy.results)
        waitFor(listener)

        assertEquals(listOf("success"), listener.results)
        // Gets today's name in the date format LoganManager uses, which this test also uses to
        // build the .copy file name checked below.
        val today = LoganManager.dateFormat.format(Date())
        assertTrue(server.received.single { it.path == "/gate/upload/log" }.headers["Nosdk-Sign"]!![0].isNotEmpty())
        // The copy that was sent is gone; the day file stays only if it grew after the copy was made.
        assertFalse(File(app.filesDir, "omni_logan/$today.copy").exists())
    }
}
