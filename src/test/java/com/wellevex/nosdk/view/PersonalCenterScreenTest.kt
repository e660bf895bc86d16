package com.wellevex.nosdk.view

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.SecurityUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.ChannelServerConfig
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.dialog.PersonalCenterDialog
import com.wellevex.nosdk.widget.LoginChannelButton
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The personal center: the player, a link button per login channel, and the suggested games from the server. */
@RunWith(RobolectricTestRunner::class)
class PersonalCenterScreenTest {
    private val key = "0123456789abcdef"
    private val server = StubServer().also { NosdkRoutes.registerGame("1001", key, "{}") }

    @After
    fun tearDown() {
        SdkConfigStore.channelItems.clear()
        SdkConfigStore.ageGateMode = 0
        server.stop()
    }

    @Test
    fun thePlayerTheLinkButtonsAndTheSuggestedGamesShow() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        GameConfig.gameId = 1001
        GameConfig.gameKey = key
        EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().removeSuffix("/"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LanguageUtils.initLanguage(activity)
        val body = "{\"gameID\":1001,\"guestUid\":\"g-pc\"}"
        val c = URL(server.baseUrl() + "login/guest/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Nosdk-Sign", SecurityUtils.HMAC_SHA256(key, body))
        c.outputStream.use { it.write(body.toByteArray()) }
        val account = JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }).getJSONObject("r")
        UserDataStore.getInstance().setUser(User().apply {
            token = account.getString("noToken"); accountId = account.getString("aid"); loginChannel = User.LOGIN_GUEST
        })
        listOf(ChannelType.LOGIN_FACE_BOOK, ChannelType.LOGIN_GOOGLE_PLAY).forEach {
            SdkConfigStore.channelItems.add(ChannelServerConfig().apply { channel = it })
        }
        SdkConfigStore.ageGateMode = 1

        val center = PersonalCenterDialog(activity)
        center.show()
        val games = center.findViewById<RecyclerView>(R.id.rv_suggest_game)
        val deadline = System.currentTimeMillis() + 10000
        while ((games.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Welcome, guest player", center.findViewById<TextView>(R.id.tv_user_name).text.toString())
        val buttons = center.findViewById<LinearLayout>(R.id.linear_link_channel_container)
        assertEquals(listOf("Link Facebook", "Link Google"), (0 until buttons.childCount).map {
            (buttons.getChildAt(it) as LoginChannelButton).findViewById<TextView>(R.id.tv_channel).text.toString()
        })
        // The catalogue's games other than this one.
        assertEquals(2, games.adapter!!.itemCount)
        assertEquals(View.VISIBLE, games.visibility)
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.tv_suggest_title).visibility)
    }
}
