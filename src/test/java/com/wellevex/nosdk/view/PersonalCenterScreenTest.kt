/*
 * Tests the personal center dialog and the info page it opens, against a stub server that knows
 * game 1001. The center reads the current user, SdkConfigStore's channel list and switches, and
 * suggested games loaded from the server. The info page shows a marketing-mail switch backed by
 * the server's allowSell value and a cached copy in SpUtils. It also shows the transfer and
 * consent entries. SdkConfigStore is process-wide, so tearDown puts back every field the tests
 * change.
 */
package com.wellevex.nosdk.view

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.common.utils.SpUtils
import com.wellevex.nosdk.NosdkServerCalls
import com.wellevex.nosdk.NosdkServerCalls.waitFor
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.ChannelServerConfig
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.dialog.CmpHomeDialog
import com.wellevex.nosdk.view.dialog.PersonalCenterDialog
import com.wellevex.nosdk.view.dialog.PersonalInfoDialog
import com.wellevex.nosdk.view.dialog.TransferAccountDialog
import com.wellevex.nosdk.widget.LoginChannelButton
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The personal center: the player, a link button per login channel, the suggested games from the server, and the player's info page. */
@RunWith(RobolectricTestRunner::class)
class PersonalCenterScreenTest {
    private val key = "0123456789abcdef"
    private val server = StubServer().also { NosdkRoutes.registerGame("1001", key, "{}") }
    private lateinit var activity: Activity

    @After
    fun tearDown() {
        // These are static settings that would otherwise carry into the next test. Each is reset
        // to 0, the value the tests replace with 1 to turn a feature on.
        SdkConfigStore.channelItems.clear()
        SdkConfigStore.gamesSwitch = 0
        SdkConfigStore.showMailAllow = 0
        SdkConfigStore.transferAccountSwitch = 0
        SdkConfigStore.lawRegion = 0
        server.stop()
    }

    /**
     * Returns the "r" object of the server's answer to a post made with the game key and an
     * optional token.
     */
    private fun post(path: String, body: String, token: String? = null): JSONObject =
        JSONObject(NosdkServerCalls.post(server, key, path, body, token)).getJSONObject("r")

    /**
     * Logs a guest in, makes it the current user, and returns its token so later calls can act as
     * that account.
     */
    private fun login(guest: String): String {
        val account = post("login/guest/login", "{\"gameID\":1001,\"guestUid\":\"$guest\"}")
        UserDataStore.getInstance().setUser(User().apply {
            token = account.getString("noToken"); accountId = account.getString("aid"); loginChannel = User.LOGIN_GUEST
        })
        return account.getString("noToken")
    }


    @Before
    fun setUp() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        GameConfig.gameId = 1001
        GameConfig.gameKey = key
        EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().removeSuffix("/"))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LanguageUtils.initLanguage(activity)
    }

    @Test
    fun thePlayerTheLinkButtonsAndTheSuggestedGamesShow() {
        login("g-pc")
        listOf(ChannelType.LOGIN_FACE_BOOK, ChannelType.LOGIN_GOOGLE_PLAY).forEach {
            SdkConfigStore.channelItems.add(ChannelServerConfig().apply { channel = it })
        }
        // With gamesSwitch at 1, the suggested-games title and list are expected to be visible.
        SdkConfigStore.gamesSwitch = 1

        val center = PersonalCenterDialog(activity)
        center.show()
        val games = center.findViewById<RecyclerView>(R.id.rv_suggest_game)
        // The games list is filled from a server answer off the main thread, so the test waits
        // until the adapter has items.
        waitFor { (games.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Welcome, guest player", center.findViewById<TextView>(R.id.tv_user_name).text.toString())
        val buttons = center.findViewById<LinearLayout>(R.id.linear_link_channel_container)
        // The link buttons follow the order in which the channels were added to channelItems.
        assertEquals(listOf("Link Facebook", "Link Google"), (0 until buttons.childCount).map {
            (buttons.getChildAt(it) as LoginChannelButton).findViewById<TextView>(R.id.tv_channel).text.toString()
        })
        // The catalogue's games other than this one.
        assertEquals(2, games.adapter!!.itemCount)
        assertEquals(View.VISIBLE, games.visibility)
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.tv_suggest_title).visibility)
    }

    @Test
    fun personalInfoShowsThePlayerAndItsEntriesSwitchTheMailAllowOpenTheTransferAndTheConsent() {
        val token = login("g-info")
        // The server starts with allowSell 1 for this account, so the switch should come up on.
        post("login/set/allowSell", "{\"gameID\":1001,\"allowSell\":1}", token)
        SdkConfigStore.showMailAllow = 1
        SdkConfigStore.transferAccountSwitch = 1
        SdkConfigStore.lawRegion = 1
        // The CMP config gives the consent entry a home page to open.
        SdkConfigStore.parseCmpConfig("{\"cmpSwitch\":1,\"cmpPageUrl\":\"https://cmp.example/home_\",\"cmpConsentPageUrl\":\"https://cmp.example/consent_\"}")
        val center = PersonalCenterDialog(activity)
        center.show()
        center.findViewById<View>(R.id.iv_setting).performClick()
        val info = ShadowDialog.getLatestDialog() as PersonalInfoDialog
        val switch = info.findViewById<ToggleButton>(R.id.view_manage_marketing_switch)
        // The server's choice replaces the cached one (none yet).
        waitFor { switch.isChecked }
        assertEquals("Welcome, guest player", info.findViewById<TextView>(R.id.tv_user_name).text.toString())
        assertEquals("Transfer account", info.findViewById<TextView>(R.id.tv_migrate_account).text.toString())
        assertEquals("Manage my consent", info.findViewById<TextView>(R.id.tv_manage_my_consent).text.toString())
        assertTrue(switch.isChecked)
        // Reads the account's current allowSell straight from the server. The steps below expect 1
        // for on and 2 for off.
        val allowSell = { post("login/get/allowSell", "{\"gameID\":1001}", token).getInt("allowSell") }
        // The cache defaults to true, so reading false proves the off step wrote it. The later
        // true then proves the cache was rewritten.
        val cached = { SpUtils.getBoolean(activity, "Last_Allow_Sell_State", true) }

        // Off asks first; its confirm sits on the negative button.
        info.findViewById<Button>(R.id.view_manage_marketing_switch_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The server update is asynchronous, so the test waits for it before checking the switch
        // and the cache.
        waitFor { allowSell() == 2 }
        assertFalse(switch.isChecked)
        assertEquals(2, allowSell())
        assertFalse(cached())
        // Turning the switch back on asks nothing: the same click sends 1 to the server directly.
        info.findViewById<Button>(R.id.view_manage_marketing_switch_button).performClick()
        waitFor { allowSell() == 1 }
        assertTrue(switch.isChecked)
        assertEquals(1, allowSell())
        assertTrue(cached())

        info.findViewById<View>(R.id.tv_migrate_account).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is TransferAccountDialog)
        // Dismissing the transfer dialog means the next latest dialog can only come from the
        // consent entry.
        ShadowDialog.getLatestDialog().dismiss()
        info.findViewById<View>(R.id.view_manage_my_consent).performClick()
        // The CMP home dialog shows after posted work, hence the wait.
        waitFor { ShadowDialog.getLatestDialog() is CmpHomeDialog }
        assertTrue(ShadowDialog.getLatestDialog() is CmpHomeDialog)
    }
}
