/*
 * Plays the game's side of the SDK in one Robolectric test: after the activity is built, init,
 * login, product query and purchase run in turn through OmniSdkApiManager. Each step sets pending
 * to 1, starts the call and waits in waitForAnswers. That loop idles the main looper until the
 * step's callback has printed its line through say and lowered pending. Before any SDK call, the
 * base URLs point to a local server, and the game and product are registered there and in
 * PlayStore.
 */
package com.wellevex.example

import android.os.Bundle
import android.os.Looper
import android.view.View
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import com.wellevex.common.env.EnvApiManager
import com.wellevex.nosdk.OmniSdkApiManager
import com.wellevex.nosdk.R
import com.wellevex.nosdk.bean.PaymentParams
import com.wellevex.nosdk.bean.ProductInfo
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback
import com.wellevex.nosdk.callback.SdkInitCallback
import com.wellevex.nosdk.callback.SdkLoginCallback
import com.wellevex.nosdk.callback.SdkPaymentCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.view.dialog.PrivacyDialog
import com.wellevex.skipbo.extendlib.StartedSkipBoApplication
import com.wellevex.stubs.billing.PlayStore
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The app under Robolectric: Android creates SkipBoApplication (the SDKs start), the game's activity opens, and the
 * game's part is played from it through OmniSdkApiManager: init, guest login, the shop's prices, a purchase.
 * Run: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StartedSkipBoApplication::class, instrumentedPackages = ["com.wellevex.skipbo.extendlib"])
class GameExample {
    /**
     * Callback answers still expected; say lowers it and waitForAnswers runs until it is zero or
     * less.
     */
    private var pending = 0

    private fun say(line: String) {
        println("game <- $line")
        pending--
    }

    /** The game's loop: the main thread runs until the SDK has answered; the player agrees to the privacy popup of a first login. */
    private fun waitForAnswers() {
        val end = System.currentTimeMillis() + 15_000
        // Returns when pending drops to zero or after 15 s, whichever comes first; the next step
        // starts either way.
        while (pending > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as? PrivacyDialog)?.takeIf { it.isShowing }?.let {
                it.findViewById<View>(R.id.btn_agree).performClick()
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            }
            Thread.sleep(10)
        }
    }

    @Test
    fun playTheGamesPart() {
        // The game's servers and store: the stand-ins on this machine.
        val server = StubServer()
        for (name in listOf("omniSdkBaseUrl", "mtcBaseUrl", "omniLogBaseUrl")) {
            // The fields are private statics, hence reflection and the null receiver; trimEnd
            // drops the trailing slash of the base URL.
            EnvApiManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, server.baseUrl().trimEnd('/'))
        }
        NosdkRoutes.registerGame("1001", GameConfig.gameKey, "{\"loginType\":1}")
        // The price is in micros: 990_000 prints as 0.99 USD in the shop line, through the
        // division by 1e6.
        PlayStore.addInApp("goods_1", "100 coins", 990_000, "USD")
        PlayStore.paid = true

        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val sdk = OmniSdkApiManager.getInstance()
        val game = UnityPlayer.currentActivity

        // Set before the call, so a callback that answers during the call itself still counts down
        // from 1.
        pending = 1
        sdk.init(game, object : SdkInitCallback {
            override fun onSuccess() = say("init ok")
            override fun onFailure(code: Int, msg: String?) = say("init failed $code $msg")
        })
        waitForAnswers()

        pending = 1
        sdk.login(object : SdkLoginCallback {
            override fun onSuccess(user: User?) = say("logged in: account ${user?.accountId}, token ${user?.token}")
            override fun onFailure(code: Int, message: String?) = say("login failed $code $message")
        })
        waitForAnswers()

        pending = 1
        sdk.queryProductInfo(intArrayOf(1), object : OnQueryProductInfoCallback {
            override fun onSuccess(products: MutableList<ProductInfo>?) =
                say("shop: " + products?.joinToString { "goods ${it.goodsID} ${it.priceMicros / 1e6} ${it.currencyCode}" })
            override fun onFailure(code: Int, message: String?) = say("shop failed $code $message")
        })
        waitForAnswers()

        pending = 1
        sdk.pay(PaymentParams().apply { goodsId = 1; goodsCount = 1; serverId = "s1"; extInfo = "level-3" }, object : SdkPaymentCallback {
            override fun onPaymentSuccess(goodsInfo: Bundle?) =
                say("paid: order ${goodsInfo?.getString(SdkPaymentCallback.KEY_SDK_ORDER_ID)}, ${goodsInfo?.getString(SdkPaymentCallback.KEY_STORE_PRICE)}")
            override fun onPaymentFailure(goodsInfo: Bundle?, errorCode: Int, errorMessage: String?) = say("pay failed $errorCode $errorMessage")
        })
        waitForAnswers()
        // Runs only when every step returns normally; it stops the server and resets the PlayStore
        // state set at the start.
        server.stop()
        PlayStore.reset()
    }
}
