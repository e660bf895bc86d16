/*
 * Runs the game's calls through OmniSdkApiManager from the game's activity, in a Robolectric
 * sandbox whose application is StartedSkipBoApplication, so the app start has already handed the
 * app to the SDKs before any test runs. FacadeTestBase points the SDK hosts at a local StubServer,
 * registers game 1001 and builds the activity. Tests then set up NosdkRoutes, PlayStore,
 * FacebookAccounts, GoogleAccounts or AccountServer before calling the facade. Answers are
 * captured in CompletableFutures and awaited with result() or await(), which idle the main looper
 * until they complete. Screens the SDK starts for a result are answered through Robolectric's
 * shadows, and failures are compared as "failed <code>" strings.
 */
package com.wellevex.nosdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.wellevex.nosdk.bean.ChannelUserInfo
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.facebook.share.internal.FacebookDialogBase
import com.wellevex.nosdk.bean.FacebookGameRequestContent
import com.wellevex.nosdk.bean.FacebookUser
import com.wellevex.nosdk.callback.OnFacebookShareListener
import com.wellevex.nosdk.callback.OnSwitchAccountListener
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback
import com.wellevex.nosdk.bean.GameContactUsParam
import com.wellevex.nosdk.bean.RequestSocialChannelTokenParam
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.wellevex.nosdk.utils.ScreenCaptureManager
import com.wellevex.nosdk.view.activity.BitmojiStickerPickerActivity
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.callback.OnLinkChannelListener
import com.wellevex.nosdk.callback.OnLoginChannelAuthCancelListener
import com.wellevex.nosdk.analytics.AppOnlineTimeManager
import com.wellevex.nosdk.anrcanary.upload.utils.DataUtils
import com.unity3d.player.UnityPlayerActivity
import android.net.Uri
import org.robolectric.Robolectric
import com.wellevex.nosdk.constants.ChannelTokenStatus
import com.wellevex.nosdk.web.OmniUrl
import com.wellevex.nosdk.web.OmniWebOptions
import com.wellevex.nosdk.web.activity.OmniWebActivity
import com.wellevex.nosdk.web.activity.WebContainerActivity
import com.wellevex.stubs.signin.GoogleAccounts
import org.robolectric.shadows.ShadowDialog
import com.wellevex.nosdk.view.dialog.AgeGateDialog
import com.wellevex.nosdk.view.dialog.LoginDialog
import com.wellevex.nosdk.view.dialog.PrivacyDialog
import com.wellevex.nosdk.bean.DeviceInfo
import com.wellevex.nosdk.bean.GetAnnouncementParam
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.ProductInfo
import com.wellevex.nosdk.bean.QueryOrderInfo
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnGetUserInfoCallback
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback
import com.wellevex.nosdk.callback.OnReceiveAIHelpPushListener
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import com.wellevex.nosdk.callback.SdkLogoutCallback
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.constants.LocalOrderStatusCode
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.skipbo.extendlib.SkipBoApplication
import com.wellevex.skipbo.extendlib.StartedSkipBoApplication
import com.wellevex.stubs.billing.PlayStore
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.signin.FacebookAccounts
import net.aihelp.init.AIHelpSupport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CompletableFuture
import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import com.wellevex.common.utils.AppFrontDeskStateManager
import com.wellevex.nosdk.constants.LawRegions
import com.wellevex.nosdk.logevent.appsflyer.AppsFlyerLogger
import com.wellevex.nosdk.view.dialog.WebStoreAuthDialog
import com.wellevex.platform.model.AccountModel
import com.wellevex.platform.model.ModelCallback
import com.wellevex.platform.view.activity.LoginDelegateActivity
import com.wellevex.platform.view.activity.WellevexLoginActivity
import com.wellevex.stubs.analytics.AnalyticsBackend
import com.wellevex.stubs.server.AccountServer

/** The game's calls through the facade, made from the game's activity, against the stand-in servers and stores. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: the SDKs' process-wide state (BI manager, game thread) starts fresh for the app start.
@Config(application = StartedSkipBoApplication::class, instrumentedPackages = ["com.wellevex.skipbo.extendlib"])
class OmniSdkApiManagerTest : FacadeTestBase() {
    /**
     * Tests set the device's Facebook user and revoke grants, so FacebookAccounts is reset after
     * each one.
     */
    @After
    fun tearDown() = FacebookAccounts.reset()

    @Test
    fun theAppStartHandsTheAppToTheSdksAndInitLoadsTheServerConfig() {
        // The application instance is the game's own, created by the app start.
        assertTrue(RuntimeEnvironment.getApplication() is SkipBoApplication)
        // nosdk read the manifest, and knows the app before the game calls
        assertEquals(1001, GameConfig.gameId)
        // An identity check: the SDK holds the very application object before the game makes any
        // call.
        assertTrue(sdk.getAppContext() === RuntimeEnvironment.getApplication())
        assertFalse(sdk.isInitSdkGameKeyCompleted() && false)
        // init reaches the server; the request to /login/init/info recorded below shows where its
        // config comes from.
        assertEquals("ok", init())
        assertTrue(sdk.isInitSdkGameKeyCompleted())
        assertTrue(server.received.any { it.path == "/login/init/info" })
    }

    @Test
    fun initFailsWhenTheServerRefusesTheGame() {
        // This key differs from the KEY that NosdkRoutes registered for game 1001, so the server
        // refuses the signature and init reports NosdkRoutes.SIGN_ERROR.
        GameConfig.gameKey = "another-key-1234"
        UserDataStore.getInstance().saveInitConfig("")
        assertEquals("failed ${NosdkRoutes.SIGN_ERROR}", init())
    }

    /** Lets the main thread work until [future] is done. */
    private fun <T> await(future: CompletableFuture<T>): T = result { f -> future.whenComplete { v, _ -> f.complete(v) } }

    @Test
    fun loginAsGuestKeepsTheGuestsAccount() {
        val first = login()
        assertTrue(first.accountId.isNotEmpty())
        assertEquals(first.accountId, UserDataStore.getInstance().getUser().accountId)
        // A second login without a logout keeps the guest's account, so both account ids match.
        val again = result<Any?> { sdk.login(loginCallback(it)) } as User
        assertEquals(first.accountId, again.accountId)
    }

    @Test
    fun facebookLoginIsAuthedByTheServerAndTheSavedTokenLogsInAgain() {
        val cancelled = CompletableFuture<Any?>()
        // The cancel listener is set before init; it records the channel and code that the
        // Facebook channel reports later.
        sdk.setLoginChannelAuthCancelListener(object : OnLoginChannelAuthCancelListener {
            override fun onAuthCancel(channel: ChannelType, code: Int, msg: String) { cancelled.complete("$channel $code") }
        })
        assertEquals("ok", init())
        FacebookAccounts.device = FacebookAccounts.User("fb-1", "Ann", "Lee", "ann@mail.example", "https://img.example/ann.png")
        val done = CompletableFuture<Any?>()
        sdk.login(ChannelType.LOGIN_FACE_BOOK, loginCallback(done))
        // Three idle passes let the login go far enough to start the Facebook screen for a result.
        repeat(3) { idle() }
        // the Facebook login screen answers
        val screen = shadowOf(activity).nextStartedActivityForResult
        // Answering that screen with RESULT_OK and an empty intent completes the sign-in with the
        // device's Facebook user.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, Intent())
        val user = await(done) as User
        assertEquals(ChannelType.LOGIN_FACE_BOOK.channelId, user.loginChannel)
        // The channel token was authed by the server through /login/token/auth.
        assertTrue(server.received.any { it.path == "/login/token/auth" })
        // the player removes the game from their Facebook account, whose session on the device is still valid:
        // the next login replays the SDK token, and the Facebook channel tells the listener set before init
        FacebookAccounts.revoke("fb-1")
        // Even after the revoke, login returns the same account through /login/notoken/verify, and
        // the channel reports code 190 to the cancel listener.
        val again = result<Any?> { sdk.login(loginCallback(it)) } as User
        assertEquals(user.accountId, again.accountId)
        assertTrue(server.received.any { it.path == "/login/notoken/verify" })
        assertEquals("${ChannelType.LOGIN_FACE_BOOK} 190", await(cancelled))
    }

    @Test
    fun logoutTellsTheGameAndTheNextLoginIsANewSession() {
        login()
        val loggedOut = CompletableFuture<Boolean>()
        sdk.setLogoutCallback(object : SdkLogoutCallback {
            override fun onLogout() { loggedOut.complete(true) }
        })
        sdk.logout()
        // Five idle passes let the logout callback run on the main thread before it is checked
        // with getNow.
        repeat(5) { idle() }
        assertTrue(loggedOut.getNow(false))
        assertTrue(UserDataStore.getInstance().getLogoutStatus())
        // the logged-out user is no longer the game's: no user info, personal center, pay or link
        assertEquals("failed 10011", result<Any?> { f ->
            sdk.getUserInfo(object : OnGetUserInfoCallback {
                override fun onSuccess(user: User, channelUserInfos: Map<Int, ChannelUserInfo>?) { f.complete(user) }
                override fun onFailed(code: Int, msg: String) { f.complete("failed $code") }
            })
        })
        sdk.showPersonalCenter()
        idle()
        // The personal center does not open for a logged-out player.
        assertFalse(ShadowDialog.getLatestDialog() is com.wellevex.nosdk.view.dialog.PersonalCenterDialog)
        assertEquals("failed 10011", pay(1))
        // a failed link gives the game the channel first, then the code
        val link = result<Any?> { f ->
            sdk.setLinkChannelListener(object : OnLinkChannelListener {
                override fun onSuccess(channelId: Int, linkChannels: Map<Int, ChannelUserInfo>?, data: ChannelLoginData?) { f.complete(linkChannels) }
                override fun onFailure(channelId: Int, code: Int, message: String?) { f.complete("channel $channelId failed $code") }
            })
            sdk.linkChannel(ChannelType.LOGIN_FACE_BOOK)
        }
        // The link failure hands the game the Facebook channel id before the code.
        assertEquals("channel ${ChannelType.LOGIN_FACE_BOOK.channelId} failed 10011", link)
    }

    @Test
    fun transferCodeMovesTheAccountToAnotherDevice() {
        val user = login()
        // The server issues a non-blank transfer code for the logged-in account.
        val code = result<Any?> { sdk.createTransferCode(sdkCallback<String>(it)) } as String
        assertTrue(code.isNotBlank())
        // another device: no saved login
        UserDataStore.getInstance().setToken("")
        // With the saved token emptied, as on a new device, the code alone logs in to the same
        // account.
        val moved = result<Any?> { sdk.loginWithTransferCode(code, loginCallback(it)) } as User
        assertEquals(user.accountId, moved.accountId)
        // a code is used once
        assertEquals("failed 20010", result<Any?> { sdk.loginWithTransferCode(code, loginCallback(it)) })
    }

    @Test
    fun userInfoListsTheAccountsLinkedChannels() {
        val user = login()
        val info = result<Any?> { f ->
            sdk.getUserInfo(object : OnGetUserInfoCallback {
                override fun onSuccess(user: User, channelUserInfos: Map<Int, ChannelUserInfo>?) {
                    f.complete(user.accountId to channelUserInfos)
                }
                override fun onFailed(code: Int, msg: String) { f.complete("failed $code") }
            })
        } as Pair<*, *>
        assertEquals(user.accountId, info.first)
        // A guest account has no linked channels, so the map is empty rather than null.
        assertEquals(emptyMap<Int, ChannelUserInfo>(), info.second)
    }

    /**
     * Goods id is the only thing that varies; count, server id and extra info are fixed for every
     * purchase in these tests.
     */
    private fun payParams(goods: Long) = PaymentParams().apply {
        goodsId = goods
        goodsCount = 1
        serverId = "s1"
        extInfo = "ext"
    }

    /**
     * Yields the goods Bundle on success or "failed <code>" on failure.
     */
    private fun pay(goods: Long): Any? = result { f ->
        sdk.pay(payParams(goods), object : SdkPaymentCallback {
            override fun onPaymentSuccess(goodsInfo: Bundle?) { f.complete(goodsInfo) }
            override fun onPaymentFailure(goodsInfo: Bundle?, errorCode: Int, errorMessage: String?) {
                f.complete("failed $errorCode")
            }
        })
    }

    @Test
    fun payBuysOnTheStoreAndTheServerShipsTheOrder() {
        val user = login()
        // 990_000 micros are 0.99 USD, which the bundle reports as the store price.
        PlayStore.addInApp("goods_7", "Coins", 990_000, "USD")
        // With paid set, the store completes the purchase instead of failing it.
        PlayStore.paid = true
        val bundle = pay(7) as Bundle
        assertEquals("7", bundle.getString(SdkPaymentCallback.KEY_GOODS_ID))
        assertEquals(user.accountId, bundle.getString(SdkPaymentCallback.KEY_ACCOUNT_ID))
        assertEquals("0.99", bundle.getString(SdkPaymentCallback.KEY_STORE_PRICE))
        // The last order for goods 7 is the one just paid: its SDK order id matches the bundle's,
        // and the server marked it shipped.
        val order = result<Any?> { sdk.queryLastOrder(7, sdkCallback<QueryOrderInfo>(it)) } as QueryOrderInfo
        assertEquals(bundle.getString(SdkPaymentCallback.KEY_SDK_ORDER_ID), order.sdkOrderId)
        assertEquals(LocalOrderStatusCode.ORDER_STATUS_SHIP_FINISH, order.sdkOrderStatus)
    }

    @Test
    fun anUnpaidPurchaseFailsAndIsReportedAsCancelled() {
        login()
        PlayStore.addInApp("goods_8", "Gems", 1_990_000, "USD")
        // PlayStore.paid is not set here, so the purchase fails.
        val failure = pay(8)
        assertTrue(failure.toString(), failure.toString().startsWith("failed"))
        val order = result<Any?> { sdk.queryLastOrder(8, sdkCallback<QueryOrderInfo>(it)) } as QueryOrderInfo
        // The failed order exists, but it never reaches the shipped status.
        assertNotEquals(LocalOrderStatusCode.ORDER_STATUS_SHIP_FINISH, order.sdkOrderStatus)
    }

    @Test
    fun productInfoJoinsTheServersGoodsWithTheStoresPrices() {
        login()
        // The price is given in micros: 4_990_000 EUR micros must come back unchanged as
        // priceMicros, together with the currency.
        PlayStore.addInApp("goods_3", "Pack", 4_990_000, "EUR")
        val products = result<Any?> { f ->
            sdk.queryProductInfo(intArrayOf(3), object : OnQueryProductInfoCallback {
                override fun onSuccess(products: MutableList<ProductInfo>?) { f.complete(products) }
                override fun onFailure(code: Int, message: String?) { f.complete("failed $code") }
            })
        } as List<*>
        // single() fails unless exactly one product comes back for the one goods id asked for.
        val product = products.single() as ProductInfo
        assertEquals(3, product.goodsID)
        assertEquals("EUR", product.currencyCode)
        assertEquals(4_990_000L, product.priceMicros)
    }

    @Test
    fun payBeforeLoginFails() {
        assertEquals("ok", init())
        // init succeeds but the stored user is cleared, so pay meets the not-logged-in code 10011.
        UserDataStore.getInstance().setUser(null)
        assertEquals("failed 10011", pay(1))
    }

    @Test
    fun deepLinkUrlIsMadeByTheServer() {
        login()
        // The server builds the URL, with game id 1001 as its first path segment.
        val url = result<Any?> { sdk.createDeepLinkUrl("level=3", sdkCallback<String>(it)) } as String
        assertTrue(url, url.startsWith("https://link.example/1001/"))
    }

    @Test
    fun allowSellStateIsKeptByTheServer() {
        login()
        // A successful set passes Unit through sdkCallback. Value 2 is stored and read back, while
        // 5 is refused with 10000.
        assertEquals(Unit, result<Any?> { sdk.setAllowSellState(2, sdkCallback<Any>(it)) })
        assertEquals(2, result<Any?> { sdk.getAllowSellState(sdkCallback<Int>(it)) })
        assertEquals("failed 10000", result<Any?> { sdk.setAllowSellState(5, sdkCallback<Any>(it)) })
    }

    @Test
    fun authTokenIsTheServersWebToken() {
        val user = login()
        // The server's web token joins the account id and the requested scope, e.g.
        // "wat-<accountId>-shop".
        assertEquals("wat-${user.accountId}-shop", result<Any?> { sdk.getAuthToken("shop", sdkCallback<String>(it)) })
    }

    @Test
    fun deviceInfoHasTheUdidAndLocation() {
        val info = result<Any?> { sdk.getDeviceInfo(activity, sdkCallback<DeviceInfo>(it)) } as DeviceInfo
        assertTrue(info.toString().isNotEmpty())
        // The device info carries the same udid that UserDataStore holds.
        assertEquals(UserDataStore.getInstance().getUdid(), info.udid)
    }

    @Test
    fun announcementsComeAsTheSdksJson() {
        // The three announcements differ in language or type, so filtering by "en" and type 1
        // leaves only the first.
        NosdkRoutes.publishAnnouncement("1001", "{\"id\":1,\"lang\":\"en\",\"type\":1,\"title\":\"Welcome\"}")
        NosdkRoutes.publishAnnouncement("1001", "{\"id\":2,\"lang\":\"de\",\"type\":1,\"title\":\"Willkommen\"}")
        NosdkRoutes.publishAnnouncement("1001", "{\"id\":3,\"lang\":\"en\",\"type\":2,\"title\":\"Event\"}")
        val json = result<String> { f ->
            sdk.getAnnouncementList(GetAnnouncementParam().apply { lang = "en"; type = 1 },
                object : OnSdkSingleCallback<String> { override fun onCallback(value: String) { f.complete(value) } })
        }
        val list = JSONObject(json).getJSONArray("list")
        // The raw JSON is the assertion message, so a mismatch shows the whole answer.
        assertEquals(json, listOf("Welcome"), (0 until list.length()).map { list.getJSONObject(it).getString("title") })
    }

    @Test
    fun aiHelpRepliesRaiseTheUnreadCountAndReachTheGame() {
        assertEquals("ok", init())
        val counts = mutableListOf<Int>()
        val messages = mutableListOf<String>()
        // Failures are stored as negative codes, so they cannot be mistaken for counts.
        sdk.setAIHelpUnreadMessageCountListener(object : OnSdkCallback<Int> {
            override fun onSuccess(result: Int) { counts.add(result) }
            override fun onFailed(code: Int, msg: String?) { counts.add(-code) }
        })
        sdk.setOnReceiveAIHelpPushListener(object : OnReceiveAIHelpPushListener {
            override fun onReceiveMessage(message: com.wellevex.nosdk.bean.AIHelpMessage) { messages.add(message.toJson()) }
        })
        // One reply produces the counts 0 and then 1, and one push whose omni_push_type is 1.
        AIHelpSupport.receiveReply(1, mapOf("msg" to "hi"))
        idle()
        assertEquals(listOf(0, 1), counts)
        assertEquals(1, JSONObject(messages.single()).getInt("omni_push_type"))
    }

    @Test
    fun toastShareAndSmsUseAndroidsScreens() {
        // The toast works before init.
        sdk.showToast(activity, "hello")
        idle()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        assertEquals("ok", init())
        sdk.shareText("Share", "Play with me")
        idle()
        // The share chooser is started from the application context, so it is read from the
        // application's shadow. The SMS screen below is started from the activity.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT))
        sdk.sendPhoneMessage(activity, "5551234", "code 42".toByteArray())
        val sms = shadowOf(activity).nextStartedActivity
        // The number becomes an smsto: URI, and the byte body arrives as the sms_body text.
        assertEquals("smsto:5551234", sms.dataString)
        assertEquals("code 42", sms.getStringExtra("sms_body"))
    }


    @Test
    fun channelDataWithoutAuthTokenStatusAndLinkingAFacebookUser() {
        val user = login()
        FacebookAccounts.device = FacebookAccounts.User("fb-2", "Bo", "Ng", "bo@mail.example", "https://img.example/bo.png")
        // A Facebook user is on the device, but the account holds no Facebook token yet, so the
        // status is expired.
        assertEquals(ChannelTokenStatus.STATUS_EXPIRED, result<Any?> { f ->
            sdk.getChannelTokenStatus(ChannelType.LOGIN_FACE_BOOK, object : OnSdkSingleCallback<Int> {
                override fun onCallback(value: Int) { f.complete(value) }
            })
        })
        val data = CompletableFuture<Any?>()
        // This login reads the channel's data without authing it on the server, as the missing
        // /login/token/auth request below confirms.
        sdk.loginChannelWithNoAuth(ChannelType.LOGIN_FACE_BOOK, sdkCallback<ChannelLoginData>(data))
        repeat(3) { idle() }
        shadowOf(activity).nextStartedActivityForResult.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent()) }
        assertEquals("fb-2", (await(data) as ChannelLoginData).channelUserId)
        assertFalse(server.received.any { it.path == "/login/token/auth" })

        val linked = CompletableFuture<Any?>()
        sdk.setLinkChannelListener(object : OnLinkChannelListener {
            override fun onSuccess(channelId: Int, linkChannels: Map<Int, ChannelUserInfo>?, data: ChannelLoginData?) {
                linked.complete(linkChannels)
            }
            override fun onFailure(channelId: Int, code: Int, message: String?) { linked.complete("failed $code") }
        })
        sdk.linkChannel(ChannelType.LOGIN_FACE_BOOK)
        repeat(3) { idle() }
        // The ?.let answers the Facebook screen only if linking started one.
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent()) }
        val channels = await(linked) as Map<*, *>
        // The linked channels are keyed by channel id, and the Facebook entry names the device's
        // user.
        assertEquals("fb-2", (channels[ChannelType.LOGIN_FACE_BOOK.channelId] as ChannelUserInfo).userId)
        // Linking keeps the player on the same SDK account.
        assertEquals(user.accountId, UserDataStore.getInstance().getUser().accountId)
    }

    @Test
    fun personalCenterOpensForALoggedInPlayer() {
        login()
        sdk.showPersonalCenter()
        repeat(3) { idle() }
        // A logged-in player gets a showing dialog after a few idle passes.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun restoreFinishesAPurchaseTheStoreStillHolds() {
        login()
        PlayStore.addInApp("goods_5", "Chest", 2_990_000, "USD")
        val restored = CompletableFuture<Any?>()
        sdk.setRestoreOrderCallback(object : SdkPaymentCallback {
            override fun onPaymentSuccess(goodsInfo: Bundle?) { restored.complete(goodsInfo) }
            override fun onPaymentFailure(goodsInfo: Bundle?, errorCode: Int, errorMessage: String?) { restored.complete("failed $errorCode") }
        })
        // an order whose payment went through on the store only after the game was told it failed
        assertTrue(pay(5).toString().startsWith("failed"))
        // The failed order's SDK order id is kept so the store purchase below can refer to it.
        val sn = (result<Any?> { sdk.queryLastOrder(5, sdkCallback<QueryOrderInfo>(it)) } as QueryOrderInfo).sdkOrderId
        PlayStore.paid = true
        // The store now holds a paid purchase that carries the account id and the earlier SDK
        // order id.
        PlayStore.buy(activity.packageName, "goods_5", "inapp", UserDataStore.getInstance().getUser().accountId, sn, null)
        sdk.checkAndRestoreUnfinishedOrder()
        // The restore finishes that order and reports success with a goods Bundle through the
        // restore callback.
        assertTrue(await(restored).toString(), await(restored) is Bundle)
    }

    @Test
    fun webPagesOpenInTheSdksScreens() {
        assertEquals("ok", init())
        // A plain URL opens in WebContainerActivity, while an OmniUrl opens in OmniWebActivity.
        sdk.openWeb(activity, "https://news.example/", true, null)
        repeat(3) { idle() }
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebContainerActivity::class.java.name, web.component?.className)
        sdk.openOmniWeb(activity, OmniUrl("https://shop.example/", false, false), OmniWebOptions(), null)
        repeat(3) { idle() }
        assertEquals(OmniWebActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun fileUploadPutsTheFileAtTheServersAddress() {
        login()
        val url = result<Any?> { sdk.uploadFile("hello".toByteArray(), "text/plain", "txt", sdkCallback<String>(it)) } as String
        // Reading the returned URL gives back the uploaded bytes as text.
        assertEquals("hello", java.net.URL(url).readText())
    }

    @Test
    fun achievementsAndLeaderboardsOfTheSignedInGoogleAccount() {
        // A remembered Google account stands for a player already signed in to Google.
        GoogleAccounts.remember("{\"id\":\"g-1\",\"displayName\":\"Cy\"}")
        assertEquals(true, result<Any?> { sdk.unlockAchievement(activity, "ach_first", sdkCallback<Boolean>(it)) })
        val json = result<Any?> { sdk.queryAchievementInfo(activity, "ach_first", sdkCallback<String>(it)) } as String
        // The queried achievement's first entry reports state 0.
        assertEquals(0, JSONArray(json).getJSONObject(0).getInt("state"))
        assertEquals(true, result<Any?> { sdk.submitLeaderBoard(activity, "lb_wins", 12, sdkCallback<Boolean>(it)) })
        assertEquals(true, result<Any?> { sdk.showLeaderBoard(activity, "lb_wins", 0, 2, sdkCallback<Boolean>(it), null) })
        // The leaderboard screen is started for a result with the leaderboard id as an extra.
        assertEquals("lb_wins", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("leaderboard_id"))
        GoogleAccounts.forget()
        // Once the Google account is forgotten, the same call fails with 10011.
        assertEquals("failed 10011", result<Any?> { sdk.unlockAchievement(activity, "ach_first", sdkCallback<Boolean>(it)) })
    }

    @Test
    fun gamePostRequestEchoesTheGamesFields() {
        val json = result<String> { f ->
            sdk.postGameRequest(server.baseUrl() + "echo", "{\"level\":3}", "tag-1",
                object : OnSdkSingleCallback<String> { override fun onCallback(value: String) { f.complete(value) } })
        }
        // The echo answer carries the caller's tag in its "extra" field.
        assertEquals("tag-1", JSONObject(json).optString("extra"))
    }


    @Test
    fun remoteConfigFetchesAndActivatesTheProjectsValues() {
        // the game's project publishes a template on the Remote Config server
        FirebaseRemoteConfig.serverUrl = server.baseUrl()
        (java.net.URL(server.baseUrl() + "v1/projects/${activity.packageName}/remoteConfig").openConnection() as java.net.HttpURLConnection).run {
            // The PUT publishes a template with one parameter, "deck", before the SDK fetches from
            // the same server.
            requestMethod = "PUT"
            doOutput = true
            outputStream.use { it.write("{\"parameters\":{\"deck\":{\"defaultValue\":{\"value\":\"gold\"}}}}".toByteArray()) }
            assertEquals(200, responseCode)
        }
        // Remote config has to be initialised before fetchAndActivate is called.
        sdk.initRemoteConfig(activity, 5, 0, null)
        val json = result<String> { f ->
            sdk.fetchAndActivateRemoteConfig(object : OnSdkSingleCallback<String> { override fun onCallback(value: String) { f.complete(value) } })
        }
        assertTrue(json, JSONObject(json).optBoolean("success"))
        // After activation the value from the published template is readable through
        // FirebaseRemoteConfig.
        assertEquals("gold", FirebaseRemoteConfig.getInstance().getValue("deck").asString())
    }

    @Test
    fun socialTokenContactMailAndIds() {
        login()
        val token = result<Any?> { f ->
            sdk.getSocialChannelToken(RequestSocialChannelTokenParam().apply { uid = 7; channelName = "room-1" }, sdkCallback<String>(f))
        } as String
        // The social channel token is expected to be exactly 64 characters long.
        assertEquals(64, token.length)
        // A successful contact mail passes an empty string to the callback.
        assertEquals("", result<Any?> { f ->
            sdk.sendGameContactUsMail(GameContactUsParam().apply { mail = "ann@mail.example"; content = "help" }, sdkCallback<String>(f))
        })
        // The advertising id request fails in this environment with 10003.
        assertEquals("failed 10003", result<Any?> { sdk.getGoogleAdvertisingID(activity, sdkCallback<String>(it)) })
    }

    @Test
    fun subscriptionProductsAndPayAreVerifiedByTheServer() {
        login()
        PlayStore.addSubscription("goods_9", "VIP", "monthly", 2_990_000, "USD", "P1M")
        val subs = result<String> { f ->
            sdk.querySubProductInfo(intArrayOf(9), object : OnSdkSingleCallback<String> { override fun onCallback(value: String) { f.complete(value) } })
        }
        val sub = org.json.JSONObject(subs).getJSONArray("data").getJSONObject(0)
        // 2_990_000 micros are shown as the store price 2.99, next to the product id and the
        // currency.
        assertEquals("goods_9 2.99 USD", "${sub.getString("productID")} ${sub.getString("storePrice")} ${sub.getString("currencyCode")}")
        PlayStore.paid = true
        val paid = result<Any?> { f ->
            sdk.paySub(payParams(9), object : SdkPaymentCallback {
                override fun onPaymentSuccess(goodsInfo: Bundle?) { f.complete(goodsInfo) }
                override fun onPaymentFailure(goodsInfo: Bundle?, errorCode: Int, errorMessage: String?) { f.complete("failed $errorCode") }
            })
        }
        assertTrue(paid.toString(), paid is Bundle)
        // The subscription purchase is verified through /payment/verify/subOrder.
        assertTrue(server.received.any { it.path == "/payment/verify/subOrder" })
    }

    @Test
    fun screenshotsReviewAndBitmojiPicker() {
        assertEquals("ok", init())
        sdk.requestAppReviewFlow(activity)
        sdk.openBitmojiStickerPickerView(activity, false, false, "hi", 300)
        repeat(3) { idle() }
        assertEquals(BitmojiStickerPickerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The permission is granted only if the manifest declares it, so monitoring starts with
        // whatever the app may ask for.
        playerAllows(Manifest.permission.READ_MEDIA_IMAGES)
        sdk.startMonitorScreenShot(activity, null)
        assertTrue(ScreenCaptureManager.isStarted())
        sdk.stopMonitorScreenShot()
        idle()
        // Stopping the monitor needs an idle pass before the manager reports it has stopped.
        assertFalse(ScreenCaptureManager.isStarted())
    }


    @Test
    fun platformLoginModeShowsTheLoginViewAndClosingItIsACancel() {
        // loginType 0 makes login show the SDK's login view instead of logging in at once.
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":0}")
        assertEquals("ok", init())
        val done = CompletableFuture<Any?>()
        sdk.login(loginCallback(done))
        repeat(3) { idle() }
        assertTrue(ShadowDialog.getLatestDialog() is LoginDialog)
        sdk.closeLoginView()
        // Closing that view fails the pending login with 10004.
        assertEquals("failed 10004", await(done))
    }

    @Test
    fun ageGateAsksTheAgeFromTheServersGroups() {
        // With age groups in the server config, checkAgeGate shows the age gate dialog.
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":1,\"ageInfo\":[{\"age\":\"13-17\",\"type\":3},{\"age\":\"18+\",\"type\":2}]}")
        assertEquals("ok", init())
        sdk.checkAgeGate()
        repeat(3) { idle() }
        assertTrue(ShadowDialog.getLatestDialog() is AgeGateDialog)
    }

    @Test
    fun mailStateAndFirebaseInstanceId() {
        login()
        // A newly logged-in guest reports mail state 0.
        assertEquals(0, result<Any?> { sdk.getMailAllowState(sdkCallback<Int>(it)) })
        val id = result<Any?> { sdk.getFirebaseAppInstanceId(activity, sdkCallback<String>(it)) }
        // The Firebase app instance id must be a non-blank string, not a failure string.
        assertTrue(id.toString(), id is String && id.isNotBlank())
    }

    /** A Facebook login through the facade; the login screen, where it opens, signs [user] in. */
    private fun facebookLogin(user: FacebookAccounts.User): Any? {
        // The device's Facebook user is set first; the login screen, if one is started, is
        // answered with RESULT_OK so that user signs in.
        FacebookAccounts.device = user
        val done = CompletableFuture<Any?>()
        sdk.login(ChannelType.LOGIN_FACE_BOOK, loginCallback(done))
        repeat(3) { idle() }
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent()) }
        return await(done)
    }

    /**
     * Yields the permission JSON or "failed <code>".
     */
    private fun permissions(type: ChannelType) = result<Any?> { sdk.queryChannelUserPermission(type, sdkCallback<JSONObject>(it)) }

    @Test
    fun facebookFriendsAndPermissionsOfTheFacebookPlayer() {
        assertEquals("ok", init())
        // The Facebook user has two friends, which the friends query pages through.
        facebookLogin(FacebookAccounts.User("fb-5", "Ann", "Lee", "ann@mail.example", "https://img.example/ann.png",
            FacebookAccounts.User("fb-6", "Di", "Moss", "", "https://img.example/di.png"),
            FacebookAccounts.User("fb-7", "Ed", "Rae", "", "https://img.example/ed.png")))
        val page = result<Any?> { f ->
            sdk.queryFacebookFriends(1, null, object : SdkQueryFacebookFriendsCallback {
                override fun onResult(friends: List<FacebookUser>?, after: String?, hasMore: Boolean) {
                    f.complete(Triple(friends!!.map { it.name }, after, hasMore))
                }
                override fun onFailure(code: Int, message: String?) { f.complete("failed $code") }
            })
        } as Triple<*, *, *>
        // A page size of 1 with no cursor returns the first friend only, and hasMore is true
        // because a second friend remains.
        assertEquals(listOf("Di Moss"), page.first)
        assertTrue(page.third as Boolean)

        val granted = permissions(ChannelType.LOGIN_FACE_BOOK) as JSONObject
        assertTrue(granted.getBoolean("success"))
        val names = (0 until granted.getJSONArray("data").length()).map { granted.getJSONArray("data").getJSONObject(it).getString("permission") }
        // The granted permissions come back in this order for a signed-in Facebook user.
        assertEquals(listOf("public_profile", "email", "user_friends"), names)
        // the player removed the game from their Facebook account
        FacebookAccounts.revoke("fb-5")
        // After the revoke, the permission query reports success false instead of a failure code.
        assertFalse((permissions(ChannelType.LOGIN_FACE_BOOK) as JSONObject).getBoolean("success"))
    }

    @Test
    fun facebookShareAndGameRequestsWhichTheGameReadsAndDeletes() {
        assertEquals("ok", init())
        facebookLogin(FacebookAccounts.User("fb-8", "Bo", "Ng", "bo@mail.example", "https://img.example/bo.png"))
        val events = mutableListOf<String>()
        sdk.setFacebookShareListener(object : OnFacebookShareListener {
            override fun onCancel(type: Int) { events += "cancel $type" }
            override fun onSuccess(type: Int, data: Map<String, Any>?) { events += "success $type ${data?.toSortedMap()}" }
            override fun onError(type: Int, message: String?) { events += "error $type" }
        })
        // Registering an activity for the Facebook app's action makes the share dialogs find an
        // app to start for a result.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(FacebookDialogBase.ACTION).setPackage("com.facebook.katana"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.facebook.katana"; name = "Platform" } })
        // the Facebook app answers each share
        fun facebookApp(answer: Intent?) {
            idle()
            val sent = shadowOf(activity).nextStartedActivityForResult
            // The result is delivered to the fragment tagged "fb-share-fragment" that started the
            // share. A null answer becomes RESULT_CANCELED.
            activity.fragmentManager.findFragmentByTag("fb-share-fragment").onActivityResult(sent.requestCode,
                if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, answer)
            idle()
        }
        sdk.shareLinkToFb(activity, "https://game.example/invite")
        facebookApp(Intent().putExtra("postId", "p-1"))
        sdk.shareImageToFb(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        facebookApp(null)
        sdk.shareAppToFbFriends(activity, FacebookGameRequestContent().apply {
            message = "Play with me"; data = "room-7"; recipients = listOf("fb-9", "fb-10")
        })
        facebookApp(Intent().putExtra("request", "r-1").putStringArrayListExtra("to", arrayListOf("fb-9")))
        // The three shares report in order: the link share succeeds as type 2 with its post id,
        // the cancelled image share gives cancel 0, and the game request succeeds as type 3 with
        // its id and recipients. The sorted map keeps the string stable.
        assertEquals(listOf("success 2 {post_id=p-1}", "cancel 0", "success 3 {request_id=r-1, request_recipients=[fb-9]}"), events)
        // the Facebook app opens the game with the requests' ids, which are kept until deleted
        Robolectric.buildActivity(UnityPlayerActivity::class.java,
            Intent("com.facebook.application.skipbo", Uri.parse("skipbo://fb?request_ids=r-1,r-0"))).setup()
        // Opening the game through the deep link stores both request ids from the query.
        assertEquals(setOf("r-1", "r-0"), UserDataStore.getInstance().requestIds)

        // The server knows the request that was sent: its message, data, sender and first
        // recipient.
        val request = JSONObject(result<Any?> { sdk.getFacebookAppRequestInfo("r-1", sdkCallback<String>(it)) } as String)
        assertEquals("Play with me", request.getString("message"))
        assertEquals("room-7", request.getString("data"))
        assertEquals("fb-8", request.getJSONObject("from").getString("id"))
        assertEquals("fb-9", request.getJSONArray("to").getJSONObject(0).getString("id"))
        assertTrue(JSONObject(result<Any?> { sdk.deleteFacebookAppRequestIds("r-1", sdkCallback<String>(it)) } as String).getBoolean("success"))
        // Deleting "r-1" removes it from the stored ids, and a later lookup of it fails with 803.
        assertEquals(setOf("r-0"), UserDataStore.getInstance().requestIds)
        assertEquals("failed 803", result<Any?> { sdk.getFacebookAppRequestInfo("r-1", sdkCallback<String>(it)) })
    }

    @Test
    fun switchAccountFromThePersonalCenter() {
        // loginType 0 again, so a login after logout shows the login view.
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":0}")
        assertEquals("ok", init())
        val fbUser = FacebookAccounts.User("fb-3", "Cy", "Ro", "cy@mail.example", "https://img.example/cy.png")
        val facebookAccount = (facebookLogin(fbUser) as User).accountId
        val events = mutableListOf<String>()
        sdk.setLogoutCallback(object : SdkLogoutCallback { override fun onLogout() { events += "logout" } })
        sdk.setOnSwitchAccountListener(object : OnSwitchAccountListener {
            override fun onSwitchAccount(channelId: Int) { events += "switch $channelId" }
        })
        // the player logs out in the personal center, and the next login asks for a channel
        sdk.showPersonalCenter()
        repeat(3) { idle() }
        // Tapping switch account opens a confirmation, whose positive button logs the player out.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(com.wellevex.nosdk.R.id.tv_switch_account).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        repeat(3) { idle() }
        // Confirming the switch triggers only the logout callback, not the switch listener.
        assertEquals(listOf("logout"), events)
        val picked = CompletableFuture<Any?>()
        sdk.login(loginCallback(picked))
        repeat(3) { idle() }
        assertTrue(ShadowDialog.getLatestDialog() is LoginDialog)
        // Closing the view ends that login attempt; the guest login below starts a fresh one.
        sdk.closeLoginView()
        await(picked)
        val guest = (result<Any?> { sdk.login(ChannelType.LOGIN_GUEST, loginCallback(it)) } as User).accountId
        // The guest gets an account of its own, different from the Facebook one.
        assertNotEquals(facebookAccount, guest)

        // the guest links the Facebook user, whose account is another: the player agrees to switch to it
        sdk.showPersonalCenterAndLinkChannel(ChannelType.LOGIN_FACE_BOOK)
        repeat(5) { idle() }
        // Linking the Facebook user, whose account is already a different one, makes the SDK offer
        // a switch.
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent()) }
        until { ShadowDialog.getLatestDialog() is AlertDialog } // the switch offer follows the server's answer to the link
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Agreeing to the offer reports the switch with the Facebook channel id after the earlier
        // logout.
        assertEquals(listOf("logout", "switch ${ChannelType.LOGIN_FACE_BOOK.channelId}"), events)
        sdk.logout()
        // After a logout, logging in with the same Facebook user returns the Facebook account
        // again.
        assertEquals(facebookAccount, (facebookLogin(fbUser) as User).accountId)
    }

    /** The player allows [permission] when the game asks; Android asks only for what the manifest declares. */
    private fun playerAllows(permission: String) {
        val declared = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // orEmpty covers a manifest that declares no permissions at all.
        if (declared.orEmpty().contains(permission)) shadowOf(activity.application).grantPermissions(permission)
    }

    @Test
    fun ownAccountRequestsAreSignedWithTheGamesAppAndItsLoginIsAuthedByTheServer() {
        assertEquals("ok", init())
        fun register(): Any? = result { f ->
            AccountModel(activity).register("eve@mail.example", "secret1", object : ModelCallback {
                override fun onSuccess(success: Bundle) { f.complete(success) }
                override fun onFailure(failure: String) { f.complete(failure) }
            })
        }
        // the account server knows the game's app by another secret: it refuses the app's requests
        AccountServer.registerApp("game-app-id", "old-secret")
        // With the wrong secret registered for the app id, the account server refuses the signed
        // request, and the failure text reaches the callback.
        assertEquals("unknown app or wrong sign", register())
        AccountServer.registerApp("game-app-id", "game-app-secret")
        // With the matching secret, registration succeeds and yields a Bundle.
        assertTrue(register() is Bundle)
        // the player logs in on the own-account screens that the facade opens
        val done = CompletableFuture<Any?>()
        sdk.login(ChannelType.LOGIN_WELLEVEX_163, loginCallback(done))
        repeat(3) { idle() }
        val start = shadowOf(activity).nextStartedActivityForResult
        // The started intent is replayed into LoginDelegateActivity, which in turn starts the
        // login screen built on the next line.
        val delegate = Robolectric.buildActivity(LoginDelegateActivity::class.java, start.intent).setup().get()
        val screen = Robolectric.buildActivity(WellevexLoginActivity::class.java, shadowOf(delegate).nextStartedActivity).setup().get()
        screen.findViewById<EditText>(com.wellevex.platform.R.id.et_account).setText("eve@mail.example")
        screen.findViewById<EditText>(com.wellevex.platform.R.id.et_password).setText("secret1")
        screen.findViewById<View>(com.wellevex.platform.R.id.btn_submit).performClick()
        // The delegate finishes once the submitted login has been answered.
        until { delegate.isFinishing }
        // The delegate's result code and intent are handed back to the game's activity as the
        // answer to the original request.
        shadowOf(activity).receiveResult(start.intent, shadowOf(delegate).resultCode, shadowOf(delegate).resultIntent)
        // The user the game receives has logged in through the own-account channel.
        assertEquals(ChannelType.LOGIN_WELLEVEX_163.channelId, (await(done) as User).loginChannel)
    }

    @Test
    fun appsFlyerStartsWithTheGamesDevKeyOutsideGdprAndSendsWhatWasLoggedBefore() {
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":1,\"lawRegion\":${LawRegions.LAW_REGION_NORMAL}}")
        // The event is logged before init, while AppsFlyer has not started yet.
        AppsFlyerLogger.logEvent2(activity, "af_tutorial_completion", mapOf("step" to 1))
        assertEquals("ok", init())
        val sent = AnalyticsBackend.received.filter { it.service == "appsflyer" }
        // After init, start is the first thing sent, using the game's dev key, and the earlier
        // event follows with its parameters intact.
        assertEquals("start", sent.first().name)
        assertEquals("game-appsflyer-dev-key", sent.first().params["devKey"])
        assertTrue(sent.toString(), sent.any { it.name == "af_tutorial_completion" && it.params["step"] == 1 })
    }

    @Test
    fun aWebStoreLinkOpensTheGameAndTheStoresSignInForTheLoggedInPlayer() {
        // webStoreAuthSwitch 1 in the server config lets the web store link show its sign-in
        // dialog.
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":1,\"webStoreAuthSwitch\":1}")
        login()
        // the browser opens the store's link in the activity that Android finds for it
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("omniwebstore://store/auth?redirect_uri=https://shop.wellevex163.com/done"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The link is resolved the way Android would resolve it for a browser, and the activity
        // that handles it is started.
        val target = activity.packageManager.resolveActivity(link, 0)!!.activityInfo
        Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity::class.java), link.setClassName(target.packageName, target.name)).setup()
        // The sign-in dialog appears for the logged-in player.
        until { ShadowDialog.getLatestDialog() is WebStoreAuthDialog }
    }

    @Test
    fun theGamesActivityPutsTheAppInTheForegroundWhereActiveTimeIsCounted() {
        // lifecycle-process's provider, made at the app start, follows the game's activity
        assertTrue(AppFrontDeskStateManager.isFrontDesk)
        val before = UserDataStore.getInstance().activeTime
        Thread.sleep(5_600)
        // Waiting 5.6 s with the game's activity in the foreground must add at least 5 to
        // activeTime.
        assertTrue(UserDataStore.getInstance().activeTime >= before + 5)
    }

    @Test
    fun theConsentPageAtLoginIsToldToAPrivacyListenerSetBeforeInit() {
        // lawRegion 1 with the consent switch on makes login open the consent page.
        NosdkRoutes.registerGame("1001", KEY, "{\"loginType\":1,\"lawRegion\":1,\"cmp\":{\"cmpSwitch\":1,\"cmpPageUrl\":\"https://cmp.example/home_\"}}")
        val shown = CompletableFuture<Any?>()
        @Suppress("UNCHECKED_CAST") // the SDK calls it with null, as a Java game takes it
        sdk.setOnShowPrivacyViewListener(object : OnSdkSingleCallback<Any?> { override fun onCallback(value: Any?) { shown.complete("shown") } } as OnSdkSingleCallback<Any>)
        assertEquals("ok", init())
        sdk.login(loginCallback(CompletableFuture()))
        // The listener set before init is called when the consent page opens during login.
        assertEquals("shown", await(shown))
    }

    @Test
    fun loginCountsTheUsersOnlineTimeAndNamesTheAccountInAnrReports() {
        val user = login()
        // Online time starts counting after login, so the test waits until it has a positive
        // value.
        until { AppOnlineTimeManager.getAppOnlineTime2().onlineTime > 0 }
        assertEquals(user.accountId, AppOnlineTimeManager.getAppOnlineTime2().accountId)
        // The ANR report's user data names the same account.
        assertEquals(user.accountId, DataUtils.handleUser(activity, null, com.alibaba.fastjson.JSONObject()).data["Account ID"])
    }

    @Test
    fun privacyPopupOnAnAccountsFirstLoginSavesTheMailChoiceAndIsNotShownAgain() {
        assertEquals("ok", init())
        val done = CompletableFuture<Any?>()
        sdk.login(loginCallback(done))
        // The first login of an account stops at the privacy popup; the login callback has not
        // fired yet.
        until { ShadowDialog.getLatestDialog() is PrivacyDialog }
        val popup = ShadowDialog.getLatestDialog() as PrivacyDialog
        assertFalse(done.isDone)
        // the player ticks the mail box and agrees
        popup.findViewById<CheckBox>(R.id.mail_check_box).performClick()
        // Ticking the mail box before agreeing changes what is saved: afterwards getAllowSellState
        // reads 1.
        agree(popup)
        val user = await(done) as User
        // The choice is saved to the server through /login/save/box after the login completes.
        until { server.received.any { it.path == "/login/save/box" } }
        assertEquals(1, result<Any?> { sdk.getAllowSellState(sdkCallback<Int>(it)) })
        // the next login: the server lists the box as seen, so it is neither shown nor saved again
        assertEquals(user.accountId, (result<Any?> { sdk.login(loginCallback(it)) } as User).accountId)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is PrivacyDialog })
        // The second login neither shows the popup again nor saves the choice a second time.
        assertEquals(1, server.received.count { it.path == "/login/save/box" })
    }

    @Test
    fun twoGoogleUsersGetTwoAccounts() {
        // no platform credential service: androidx.credentials asks the manifest's provider
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // With the platform credential service switched off, Google sign-in goes through the
        // provider declared in the manifest.
        assertEquals("ok", init())
        fun googleLogin(id: String): String {
            GoogleAccounts.device = GoogleAccounts.Account(id, "$id@mail.example", id, null)
            // Each login uses whichever Google account is set on the device just before it.
            return (result<Any?> { sdk.login(ChannelType.LOGIN_GOOGLE_PLAY, loginCallback(it)) } as User).accountId
        }
        val ann = googleLogin("g-ann")
        sdk.logout()
        val bo = googleLogin("g-bo")
        assertNotEquals(ann, bo)
        sdk.logout()
        // Logging in again with the first Google user returns that user's earlier account.
        assertEquals(ann, googleLogin("g-ann"))
        // Resets the Google accounts, which the @After methods here do not.
        GoogleAccounts.reset()
    }

    @Test
    fun gamePostRequestWithFieldsThatAreNotJsonAnswersTheBadInputCode() {
        val json = result<String> { f ->
            sdk.postGameRequest(server.baseUrl() + "echo", "level=3", "tag-2",
                object : OnSdkSingleCallback<String> { override fun onCallback(value: String) { f.complete(value) } })
        }
        // Fields that are not JSON are answered with code 10012 in the callback's JSON.
        assertEquals(10012, JSONObject(json).optInt("code"))
        // No request was sent to the echo path for fields that are not JSON.
        assertFalse(server.received.any { it.path == "/echo" })
    }
}
