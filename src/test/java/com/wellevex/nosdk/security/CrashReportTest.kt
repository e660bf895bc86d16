/*
 * Checks SentryReporter and UncaughtExceptionGuard against a local StubServer that receives
 * crash-report envelopes. A DSN pointing at the server is written into the app's manifest metadata
 * before SentryReporter.init, and one reported exception must arrive carrying the game flag tag
 * and info level. Then the guard is installed over a recording default handler. A finalizer
 * timeout on FinalizerWatchdogDaemon is sent as an event and not passed on, while other crashes,
 * including the same timeout on another thread, go to the earlier handler. tearDown restores the
 * original handler, closes Sentry and stops the server.
 */
package com.wellevex.nosdk.security

import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.stubs.server.CrashReportRoutes
import com.wellevex.stubs.server.StubServer
import io.sentry.Sentry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeoutException

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured at construction so tearDown can put back the handler the runner had.
     */
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous)
        Sentry.close()
        server.stop()
    }

    /** The events the crash-report server got. */
    private fun events(): List<String> {
        // Flushes first so events still queued in the Sentry client are sent before the server's
        // record is read.
        Sentry.flush(5000)
        // Keeps only envelopes with an item of type event and drops any other envelope the client
        // sends.
        return server.received.filter { it.path == "/api/1/envelope/" }.map { CrashReportRoutes.envelope(it) }
            .filter { it.contains("\"type\":\"event\"") }
    }

    @Test
    fun reportedExceptionsAndFinalizerTimeoutsReachTheServerOtherCrashesArePassedOn() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("io.sentry.dsn", server.baseUrl().replace("http://", "http://crashkey@") + "1")
        GameConfig.enableSentry = true
        SentryReporter.init(app)
        SentryReporter.setGameFlag("tutorial")
        SentryReporter.reportException(IllegalArgumentException("bad card"))
        val reported = events().single()
        assertTrue(reported.contains("bad card"))
        assertTrue(reported.contains("\"OMNI-GAME-FLAG\":\"tutorial\""))
        assertTrue(reported.contains("\"level\":\"info\""))

        val passedOn = mutableListOf<Throwable>()
        // This recording handler is in place before installHandler, so passedOn shows what the
        // guard hands on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) }
        UncaughtExceptionGuard.installHandler()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val timeout = RuntimeException("finalize timed out", TimeoutException("10 seconds"))
        // The same exception on a worker thread below is passed on, so both the thread name and
        // the TimeoutException cause decide the outcome.
        handler.uncaughtException(Thread("FinalizerWatchdogDaemon"), timeout)
        val crash = IllegalStateException("crash")
        handler.uncaughtException(Thread("worker"), crash)
        handler.uncaughtException(Thread("worker"), timeout)

        assertEquals(listOf(crash, timeout), passedOn)
        val all = events()
        // The earlier reported exception is counted too, so two events means only the watchdog
        // timeout was added and the passed-on crashes sent none.
        assertEquals(2, all.size)
        assertTrue(all[1].contains("finalize timed out"))
    }
}
