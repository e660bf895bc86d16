/*
 * Drives the web-store authorisation dialog and the account transfer dialog on a Robolectric
 * activity, against a local stub server that knows game 1001. Each test first logs a guest in
 * through the server and makes that account the current user in UserDataStore, so the dialogs' own
 * server calls carry a real token. The main looper is idled where a dialog posts work. waitFor
 * covers answers that arrive off the main thread.
 */
package com.wellevex.nosdk.view

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.NosdkServerCalls
import com.wellevex.nosdk.NosdkServerCalls.waitFor
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.utils.LanguageUtils
import com.wellevex.nosdk.view.dialog.TransferAccountDialog
import com.wellevex.nosdk.view.dialog.WebStoreAuthDialog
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account screens that ask the SDK server: web-store authorisation and the account transfer. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val key = "0123456789abcdef"
    /**
     * The game is registered with the same id and key that setUp writes into GameConfig. Both the
     * test's direct calls and the SDK's calls therefore name a game the server knows.
     */
    private val server = StubServer().also { NosdkRoutes.registerGame("1001", key, "{}") }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        GameConfig.gameId = 1001
        GameConfig.gameKey = key
        // The SDK's base URL is a private static field, so it is set by reflection to the stub
        // server. removeSuffix drops at most one trailing slash.
        EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
            .set(null, server.baseUrl().removeSuffix("/"))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LanguageUtils.initLanguage(activity)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Posts with the game key and an optional token, and returns the response's "r" object. A
     * response without "r" throws JSONException.
     */
    private fun post(path: String, body: String, token: String? = null): JSONObject =
        JSONObject(NosdkServerCalls.post(server, key, path, body, token)).getJSONObject("r")

    /**
     * Logs a guest in on the server and makes that account the SDK's current user, with its token,
     * account id and the guest channel. It returns the whole login result so a test can read
     * "aid".
     */
    private fun login(guest: String): JSONObject {
        val account = post("login/guest/login", "{\"gameID\":1001,\"guestUid\":\"$guest\"}")
        UserDataStore.getInstance().setUser(User().apply {
            token = account.getString("noToken"); accountId = account.getString("aid"); loginChannel = User.LOGIN_GUEST
        })
        return account
    }


    @Test
    fun webStoreAuthorisationHandsTheGameTheStoresTokenOrItsCancel() {
        val account = login("g-store")
        var token: String? = null
        var cancelled = false
        val dialog = WebStoreAuthDialog(activity, "Acme Store", { token = it }, { cancelled = true })
        dialog.show()
        // Showing the dialog posts work to the main looper, and idling runs it before the title is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Log in to the Acme Store web store", dialog.findViewById<TextView>(R.id.tv_title).text.toString())

        dialog.findViewById<TextView>(R.id.tv_login).performClick()
        // The token comes back from the server asynchronously, so the test polls rather than
        // idling once. The expected value joins "wat-", the account id and "storeAuth".
        waitFor { token != null }
        assertEquals("wat-" + account.getString("aid") + "-storeAuth", token)
        assertFalse(dialog.isShowing)

        // A fresh dialog checks the cancel path on its own, and the cancel view reports through
        // the second callback.
        val again = WebStoreAuthDialog(activity, "Acme Store", { token = it }, { cancelled = true })
        again.show()
        again.findViewById<TextView>(R.id.tv_cancel).performClick()
        assertTrue(cancelled)
    }

    @Test
    fun aTransferCodeMovesTheOtherDevicesAccountHere() {
        val old = login("g-old")
        // The code is issued under the old account's token. Logging in again as another guest then
        // makes a different account current.
        val code = post("login/transfer/code", "{\"gameID\":1001}", old.getString("noToken")).getString("transferCode")
        login("g-new")
        var done = 0
        val dialog = TransferAccountDialog(activity) { done++ }
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        val input = dialog.findViewById<EditText>(R.id.et_code)
        val migrate = dialog.findViewById<Button>(R.id.btn_migrate)

        // A code of spaces only ends in the failure toast.
        input.setText("   ")
        migrate.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Transfer failed", ShadowToast.getTextOfLatestToast())

        input.setText(code)
        migrate.performClick()
        // A valid code is answered off the main thread with a confirmation AlertDialog, and the
        // transfer dialog is already closed by then.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(dialog.isShowing)
        // Confirming calls the done callback exactly once and turns the current user into the old
        // device's account.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, done)
        assertEquals(old.getString("aid"), UserDataStore.getInstance().getCurrentUser()!!.accountId)
    }
}
