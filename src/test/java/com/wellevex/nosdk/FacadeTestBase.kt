package com.wellevex.nosdk

import android.app.Activity
import android.os.Looper
import android.view.View
import com.unity3d.player.UnityPlayerActivity
import com.wellevex.common.env.EnvApiManager
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SdkInitCallback
import com.wellevex.nosdk.callback.SdkLoginCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.view.dialog.PrivacyDialog
import com.wellevex.stubs.billing.PlayStore
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** What the facade tests share: the stand-in server the SDK's hosts point at, the game on it, the game's activity, waits. */
abstract class FacadeTestBase {
    protected lateinit var server: StubServer
    protected lateinit var activity: Activity
    protected val sdk = OmniSdkApiManager

    @Before
    fun startServerAndGame() {
        server = StubServer()
        val base = server.baseUrl().trimEnd('/')
        // The SDK's hosts are settings; all point at the stand-in server.
        for (name in listOf("omniSdkBaseUrl", "mtcBaseUrl", "chatHttpsBaseUrl", "wellevexLoginBaseUrl", "omniLogBaseUrl")) {
            EnvApiManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, base)
        }
        GameConfig.gameKey = KEY
        NosdkRoutes.registerGame("1001", KEY, CONFIG)
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    }

    @After
    fun stopServer() {
        server.stop()
        PlayStore.reset()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main thread work until [done] holds; a privacy popup on the way (an account's first login) the player agrees to. */
    protected fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            (ShadowDialog.getLatestDialog() as? PrivacyDialog)?.takeIf { it.isShowing && !done() }?.let { agree(it) }
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** The player taps Agree on the privacy popup, which slides out. */
    protected fun agree(popup: PrivacyDialog) {
        popup.findViewById<View>(R.id.btn_agree).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /** Runs [start], then lets the main thread work until the result arrives. */
    protected fun <T> result(start: (CompletableFuture<T>) -> Unit): T {
        val future = CompletableFuture<T>()
        start(future)
        until { future.isDone }
        return future.get(0, TimeUnit.SECONDS)
    }

    protected fun <T> sdkCallback(f: CompletableFuture<Any?>) = object : OnSdkCallback<T> {
        override fun onSuccess(result: T) { f.complete(result) }
        override fun onFailed(code: Int, msg: String?) { f.complete("failed $code") }
    }

    protected fun init(): String = result { f ->
        sdk.init(activity, object : SdkInitCallback {
            override fun onSuccess() { f.complete("ok") }
            override fun onFailure(code: Int, msg: String?) { f.complete("failed $code") }
        })
    }

    protected fun loginCallback(f: CompletableFuture<Any?>) = object : SdkLoginCallback {
        override fun onSuccess(user: User?) { f.complete(user) }
        override fun onFailure(code: Int, message: String?) { f.complete("failed $code") }
    }

    protected fun login(): User {
        assertEquals("ok", init())
        return result<Any?> { sdk.login(loginCallback(it)) } as User
    }

    companion object {
        const val KEY = "skipbo-gamekey16"
        const val CONFIG = "{\"loginType\":1}"
    }
}
