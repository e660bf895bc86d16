/*
 * Runs each login channel's sign-in against test sign-in services and checks the ChannelLoginData
 * handed to ChannelLoginCallback, or its cancel code. setUp starts the app's content providers and
 * a host activity. It also adds a headless Fragment for the Google, Facebook and own-account
 * channels, then reads GameConfig from the manifest. Setting the login result callback starts a
 * channel's sign-in. Screens a channel opens are read from the activity, and their results are fed
 * back through onActivityResult. Answers may come through the main looper, so login and await keep
 * idling it until Outcome holds data or a code.
 */
package com.wellevex.nosdk.channel

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginManager
import com.snapchat.kit.sdk.SnapKitActivity
import com.wellevex.common.env.EnvApiManager
import com.wellevex.common.env.Environment
import com.wellevex.common.provider.OmniCommonToolInitProvider
import com.wellevex.nosdk.bean.ChannelLoginData
import com.wellevex.nosdk.bean.FacebookUser
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback
import com.wellevex.nosdk.channel.login.impl.CredentialManagerLogin
import com.wellevex.nosdk.channel.login.impl.FacebookLoginChannel
import com.wellevex.nosdk.channel.login.impl.GoogleLoginChannel
import com.wellevex.nosdk.channel.login.impl.GuestLogin
import com.wellevex.nosdk.channel.login.impl.SnapChatLogin
import com.wellevex.nosdk.channel.login.impl.WellevexLoginChannel
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.manager.ChannelLoginCallback
import com.wellevex.platform.bean.WellevexUser
import com.wellevex.stubs.signin.FacebookAccounts
import com.wellevex.stubs.signin.GoogleAccounts
import com.wellevex.stubs.server.NosdkRoutes
import com.wellevex.stubs.server.StubServer
import com.wellevex.stubs.signin.SnapchatAccounts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager

/**
 * Each login channel hands its user map to ChannelLoginCallback (as LoginManager2 joins them), signed in through
 * the stand-in sign-in services; a cancelled sign-in reports its cancel code.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LoginChannelsTest {
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    private lateinit var fragment: Fragment

    /** What ChannelLoginCallback hands on: the login data, or the failure code. */
    private class Outcome : OnSdkCallback<ChannelLoginData> {
        var data: ChannelLoginData? = null
        var code: Int? = null
        /**
         * An answer has come once either field is set.
         */
        val done get() = data != null || code != null
        override fun onSuccess(result: ChannelLoginData) {
            data = result
        }

        override fun onFailed(code: Int, msg: String?) {
            this.code = code
        }
    }

    @Before
    fun setUp() {
        // The app's start: the providers that hand the SDKs the app context and start the Facebook SDK.
        Robolectric.setupContentProvider(OmniCommonToolInitProvider::class.java)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        fragment = Fragment()
        // commitNow attaches the fragment at once, before any channel uses it.
        activity.fragmentManager.beginTransaction().add(fragment, "login").commitNow()
        GameConfig.init(activity) // the manifest's settings, as the app's start reads them
    }

    @After
    fun tearDown() {
        // The sign-in account holders are shared across tests, so they are cleared after each one.
        GoogleAccounts.reset()
        FacebookAccounts.reset()
        SnapchatAccounts.reset()
    }

    @Test
    fun guestLoginGetsAnAccountFromTheServerAndKeepsItForTheSameGuestId() {
        val server = StubServer()
        try {
            NosdkRoutes.registerGame("1001", "0123456789abcdef", "{}")
            GameConfig.gameId = 1001
            GameConfig.gameKey = "0123456789abcdef"
            // The SDK base URL is a private static field pointed at the test server; finally
            // restores the release environment.
            EnvApiManager::class.java.getDeclaredField("omniSdkBaseUrl").apply { isAccessible = true }
                .set(null, server.baseUrl().trimEnd('/'))
            val channel = GuestLogin(activity)

            val first = login(channel, ChannelType.LOGIN_GUEST).data!!
            assertTrue(first.channelLoginToken!!.isNotEmpty())
            assertTrue(first.channelUserId!!.isNotEmpty())
            // A second login on the same channel gives the same user id, so the guest account is
            // kept for that guest.
            val again = login(channel, ChannelType.LOGIN_GUEST).data!!
            assertEquals(first.channelUserId, again.channelUserId)
        } finally {
            server.stop()
            EnvApiManager.setEnv(Environment.RELEASE)
        }
    }

    @Test
    fun googleByCredentialManagerReturnsTheAccountAndABackedOutScreenIsACancel() {
        // A device without the platform's credential service: androidx.credentials asks the provider in the manifest.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        GoogleAccounts.device = GoogleAccounts.Account("g-1", "ann@example.com", "Ann Lee", "https://photos.example/ann.png")
        val login = CredentialManagerLogin(fragment)

        val signedIn = login(login, ChannelType.LOGIN_GOOGLE_PLAY)
        assertEquals("ann@example.com", signedIn.data!!.channelLoginAccount)
        assertEquals("Ann Lee", signedIn.data!!.channelUserName)
        assertEquals("https://photos.example/ann.png", signedIn.data!!.channelUserIconUrl)
        // The token has at least two dot-separated parts.
        assertTrue(signedIn.data!!.channelLoginToken!!.split(".").size >= 2)

        // With no account on the device the flow backs out, which is reported as 10004.
        GoogleAccounts.device = null
        assertEquals(10004, login(login, ChannelType.LOGIN_GOOGLE_PLAY).code)
    }

    @Test
    fun googleSignInOpensTheScreenOnceThenSignsInSilentlyAndReportsACancel() {
        // Makes the package manager report Play services as installed for the channel.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        GoogleAccounts.device = GoogleAccounts.Account("g-2", "bo@example.com", "Bo Park", null)
        val channel = GoogleLoginChannel(fragment)

        val first = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_GOOGLE_PLAY.channelId, first))
        idle()
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(GoogleAccounts.ACTION_SIGN_IN, screen.action)
        // The sign-in screen's result is fed back to the channel the way the fragment would
        // receive it.
        channel.onActivityResult(2001, Activity.RESULT_OK, GoogleAccounts.signInResult(screen))
        idle()
        assertEquals("g-2", first.data!!.channelUserId)
        assertEquals("bo@example.com", first.data!!.channelLoginAccount)
        assertFalse(channel.isSessionExpired)

        // With the account already signed in, the next login answers without starting a screen.
        val silent = login(channel, ChannelType.LOGIN_GOOGLE_PLAY)
        assertEquals("g-2", silent.data!!.channelUserId)
        assertNull(shadowOf(activity).nextStartedActivity)

        val cancelled = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_GOOGLE_PLAY.channelId, cancelled))
        channel.onActivityResult(2001, Activity.RESULT_CANCELED, null)
        idle()
        // This channel's cancel code is 12501, unlike the 10004 of the other channels.
        assertEquals(12501, cancelled.code)
    }

    @Test
    fun facebookLoginReturnsTheProfilePagesTheFriendsAndReportsACancel() {
        // The two further users are the first user's friends, both with empty emails.
        FacebookAccounts.device = FacebookAccounts.User("fb-1", "Cy", "Stone", "cy@example.com", "https://pics.example/cy.png",
            FacebookAccounts.User("fb-2", "Di", "Moss", "", "https://pics.example/di.png"),
            FacebookAccounts.User("fb-3", "Ed", "Rae", "", "https://pics.example/ed.png"))
        val channel = FacebookLoginChannel(fragment)

        val outcome = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_FACE_BOOK.channelId, outcome))
        channel.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null)
        idle()
        val data = outcome.data!!
        assertEquals("fb-1", data.channelUserId)
        assertEquals("Cy Stone", data.channelUserName)
        assertEquals("cy@example.com", data.channelLoginAccount)
        assertEquals("https://pics.example/cy.png", data.channelUserIconUrl)
        assertTrue(data.channelLoginToken!!.isNotEmpty())

        val pages = ArrayList<String>()
        // Fetches friends one per page, starting from an empty cursor, until hasMore is false;
        // each page's next cursor feeds the following call.
        var after: String? = ""
        var more = true
        while (more) {
            channel.queryFriends(1, after, object : SdkQueryFacebookFriendsCallback {
                override fun onResult(friends: List<FacebookUser>?, next: String?, hasMore: Boolean) {
                    friends!!.forEach { pages.add(it.name) }
                    after = next
                    more = hasMore
                }

                // Any failure ends the test with its code and message.
                override fun onFailure(code: Int, message: String?) = throw AssertionError("$code $message")
            })
            idle()
        }
        assertEquals(listOf("Di Moss", "Ed Rae"), pages)

        channel.setLogoutCallback(null)
        FacebookAccounts.revoke("fb-1")
        val cancelled = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_FACE_BOOK.channelId, cancelled))
        channel.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(10004, cancelled.code)
    }

    @Test
    fun snapchatLoginReturnsTheUserAfterTheAuthorizationScreenAndAReturnWithoutItIsACancel() {
        SnapchatAccounts.device = SnapchatAccounts.User("snap-ext-1", "Dana", "https://bitmoji.example/dana.png")
        val channel = SnapChatLogin(activity)

        val outcome = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_SNAP_CHAT.channelId, outcome))
        // Setting the callback opens SnapKitActivity; creating that activity lets the
        // authorization finish with the account's token.
        assertEquals(SnapKitActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(SnapKitActivity::class.java).create()
        await(outcome)
        assertEquals("snap-ext-1", outcome.data!!.channelUserId)
        assertEquals("Dana", outcome.data!!.channelUserName)
        assertEquals("https://bitmoji.example/dana.png", outcome.data!!.channelUserIconUrl)
        assertEquals(SnapchatAccounts.token, outcome.data!!.channelLoginToken)

        // Without a token, a pause and resume of the activity is a return with no authorization,
        // reported as 10004.
        SnapchatAccounts.token = null
        val cancelled = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_SNAP_CHAT.channelId, cancelled))
        controller.pause().resume()
        assertEquals(10004, cancelled.code)
    }

    @Test
    fun ownAccountLoginReturnsTheUserFromTheAccountScreensAndABackIsACancel() {
        val channel = WellevexLoginChannel(fragment)
        val outcome = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_WELLEVEX_163.channelId, outcome))
        val screens = shadowOf(activity).nextStartedActivity
        // Own-account sign-in starts the platform's login delegate screen.
        assertEquals("com.wellevex.platform.view.activity.LoginDelegateActivity", screens.component!!.className)

        val user = WellevexUser("jv-code-1", "uid-1").apply { jvUserAccount = "eve@example.com" }
        // The user comes back in the result's user extra; its code becomes the login token and its
        // uid the user id.
        channel.onActivityResult(1001, Activity.RESULT_OK, Intent().putExtra("user", user))
        assertEquals("jv-code-1", outcome.data!!.channelLoginToken)
        assertEquals("uid-1", outcome.data!!.channelUserId)
        assertEquals("eve@example.com", outcome.data!!.channelLoginAccount)

        val cancelled = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(ChannelType.LOGIN_WELLEVEX_163.channelId, cancelled))
        channel.onActivityResult(1001, Activity.RESULT_CANCELED, null)
        // The answer arrives within onActivityResult, so no idle is needed.
        assertEquals(10004, cancelled.code)
    }

    /**
     * Sets the callback, which starts the channel's sign-in, then waits for its answer.
     */
    private fun login(channel: com.wellevex.nosdk.channel.login.LoginChannel, type: ChannelType): Outcome {
        val outcome = Outcome()
        channel.setLoginResultCallback(ChannelLoginCallback(type.channelId, outcome))
        await(outcome)
        return outcome
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(outcome: Outcome) {
        val end = System.currentTimeMillis() + 10_000
        while (!outcome.done) {
            // Fails after 10 s without an answer; each round runs the main looper and sleeps 2 ms
            // so other threads can answer.
            check(System.currentTimeMillis() < end) { "no answer" }
            idle()
            Thread.sleep(2)
        }
    }
}
