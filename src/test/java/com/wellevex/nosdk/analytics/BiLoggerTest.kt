/*
 * Checks that BiLogger events, and the active and online time counters, reach the BI upload
 * endpoint of a test server with the common parameters. setUp writes the upload base URL into the
 * manifest meta-data before OmniCommonBIManager.init reads it. It also sets the game id and the
 * game event action that shape the uploads. Each log type goes to a path under bi/ named by its
 * action. Uploads are asynchronous, so logs polls the server's received requests until enough
 * entries arrive, flattening each JSON array body.
 */
package com.wellevex.nosdk.analytics

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.wellevex.common.bi.OmniCommonBIManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.bean.AppOnlineTime
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.stubs.server.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// OmniCommonBIManager takes its upload URL at the first init only: this class gets a sandbox of its own.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.wellevex.nosdk.analytics"])
class BiLoggerTest {
    /**
     * Records each request it receives; stopped after every test.
     */
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        // The meta-data is changed in Robolectric's package info before init, which reads the
        // upload URL from it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putString("com.wellevex.nosdk.bi.baseUploadUrl", server.baseUrl() + "bi/")
        GameConfig.gameId = 1001
        // Game events are posted under bi/game.event.
        GameConfig.gameBIUploadAction = "game.event"
        OmniCommonBIManager.init(app)
        BiLogger.configure(app, false)
    }

    @After
    fun tearDown() = server.stop()

    /** The logs uploaded to [path] so far, waiting until there are [count]. */
    private fun logs(path: String, count: Int): List<JSONObject> {
        // Polls for up to 20 s, every 100 ms. If the count never arrives it returns what it found,
        // so the caller's assert fails with that.
        val end = System.currentTimeMillis() + 20_000
        var found = listOf<JSONObject>()
        while (System.currentTimeMillis() < end) {
            // Each upload body is a JSON array of entries; the entries of all matching requests
            // are merged in arrival order.
            found = server.received.filter { it.path == path }.flatMap {
                val array = JSONArray(it.bodyText())
                (0 until array.length()).map { i -> array.getJSONObject(i) }
            }
            if (found.size >= count) break
            Thread.sleep(100)
        }
        return found
    }

    @Test
    fun sdkGameAndWebviewEventsAreUploadedWithTheCommonParams() {
        BiLogger.putSdkInfo("engine", "unity")
        // add_omni_sdk_info is not sent as its own field: its map is merged into sdk_info next to
        // the engine value set before.
        BiLogger.logSdkEvent("login_start", hashMapOf("step" to 1, "add_omni_sdk_info" to mapOf("x" to 1)), true)
        BiLogger.logGameJsonAsync("level_end", "{\"score\":10}", true)
        // A JSON object logged this way goes to the webview action.
        BiLogger.logJsonObject("open_webview", JSONObject("{\"url\":\"https://page.example\"}"))

        val sdk = logs("/bi/sdk.omnisdk", 1).single()
        assertEquals("login_start", sdk.getString("log_type"))
        assertEquals(1001, sdk.getInt("game_id"))
        assertEquals(OmniSdkApiManager.getInstance().sdkVersion, sdk.getString("sdk_version"))
        assertEquals(1, sdk.getInt("step"))
        val sdkInfo = JSONObject(sdk.getString("sdk_info"))
        assertEquals("unity", sdkInfo.getString("engine"))
        assertEquals(1, sdkInfo.getInt("x"))
        assertFalse(sdk.has("add_omni_sdk_info"))

        val game = logs("/bi/game.event", 1).single()
        assertEquals("level_end", game.getString("log_type"))
        // Values from the game's JSON arrive as strings: score 10 is sent as "10".
        assertEquals("10", game.get("score"))
        assertEquals(1001, game.getInt("game_id"))

        val web = logs("/bi/sdk.webview", 1).single()
        assertEquals("open_webview", web.getString("log_type"))
        assertEquals("https://page.example", web.getString("url"))
    }

    @Test
    fun activeAndOnlineTimeAreCountedWhileTheAppIsShownAndReported() {
        val store = UserDataStore.getInstance()
        // Online time is counted for this account and login channel.
        store.setUser(User().apply { accountId = "a-1"; loginChannel = 2 })
        // Starts the process lifecycle owner, so the time manager can see the activity come to the
        // foreground.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        AppOnlineTimeManager.start()
        Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // About 5.6 s shown counts as 5 whole seconds for both counters.
        Thread.sleep(5600)
        assertEquals(5, store.activeTime)
        assertEquals(5, store.appOnlineTime.onlineTime)

        // Known values for the previous session replace the counted ones, so the report's numbers
        // can be checked.
        store.setActiveTime(30)
        store.setAppOnlineTime(AppOnlineTime("a-1", 120, 2))
        AppOnlineTimeManager.reportPreviousSession()
        // Both reports go to sdk.omnisdk and are told apart by log_type.
        val sent = logs("/bi/sdk.omnisdk", 2).associateBy { it.getString("log_type") }
        assertEquals(30, sent.getValue("active_time").getInt("activetime"))
        val online = sent.getValue("online_time")
        assertEquals(120, online.getInt("onlinetime"))
        assertEquals("a-1", online.getString("sdk_account_id"))
        assertEquals(2, online.getInt("channel"))
        // Active time is reset to 0 once it is reported.
        assertEquals(0, store.activeTime)
    }
}
