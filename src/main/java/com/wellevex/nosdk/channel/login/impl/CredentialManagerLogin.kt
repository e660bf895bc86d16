/*
 * Signs a user in with Google through the Android Credential Manager and reports the outcome to
 * one LoginChannel callback. setLoginResultCallback starts a request: it uses the auto-select
 * Google ID option, or the explicit "Sign in with Google" option after a logout. When no
 * credential is available, it falls back to the explicit flow. Each request runs as a coroutine on
 * the main thread and registers an activity lifecycle callback. That callback treats the game
 * activity resuming while the job is still active as an abandoned sign-in. Every path ends in
 * finishWithLoginResult or finishWithError, which unregister the callback and clear the listener
 * and job, so a listener is notified at most once.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Activity
import android.app.Fragment
import android.content.ComponentName
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.utils.ActivityLifecycleAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CredentialManagerLogin(fragment: Fragment) : LoginChannel {
    /**
     * Codes sent as the type field of the analytics events and passed through to
     * handleCredentialResponse: SIGN_IN is the default for the explicit flow and SIGN_IN_AUTO
     * marks the auto-select flow.
     */
    companion object {
        //signin
        private const val SIGN_IN = 1
        private const val SIGN_IN_AUTO = 2
    }

    /**
     * Captured once at construction; the credential UI, the lifecycle registration and the
     * application lookups all go through this activity.
     */
    private val activity: Activity = fragment.activity
    private val credentialManager: CredentialManager = CredentialManager.create(activity)
    private var loginJob: Job? = null
    /**
     * The lifecycle callback compares each resumed activity against this component, so resumes of
     * any other activity in the app are ignored.
     */
    private var gameComponent = activity.componentName
    private var loginListener: LoginChannel.LoginResultCallback? = null
    /**
     * Set by setLogoutCallback and cleared by the next setLoginResultCallback, so only the first
     * login after a logout is forced onto the explicit sign-in flow.
     */
    private var logoutRequested = false
    /**
     * Set only when the auto-select request fails with no credential and the explicit flow is
     * started in its place. It lets the game activity resume once without the new job being
     * treated as abandoned.
     */
    private var noCredentialFlag = false

    /**
     * Registered for the lifetime of a request and unregistered by the finish methods or before
     * the no-credential fallback.
     */
    private val lifecycleCallback = object : ActivityLifecycleAdapter() {
        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            if (gameComponent == activity.componentName) {
                LogUtils.d("Google login, gameActivity onResumed")

                loginJob?.let { _loginJob ->
                    if (_loginJob.isActive) {
                        // The flag is consumed on the first resume, so a later resume while the
                        // fallback job is still active does cancel it.
                        if (noCredentialFlag) {
                            noCredentialFlag = false
                            LogUtils.d("Google login, the loginWithNoCredentialFlag is true, don't cancel job")
                        } else {
                            LogUtils.e("Google login exit unexpectedly")
                            // Cancelling makes the suspended getCredential throw a
                            // CancellationException, which the GetCredentialException handlers do
                            // not catch, so the only report is the LOGIN_CANCEL below.
                            loginJob?.cancel(null)
                            finishWithError(
                                SDK_CALLBACK_CODES.LOGIN_CANCEL,
                                "Google login exit unexpectedly"
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Always false: this channel keeps no session of its own to expire.
     */
    override fun isSessionExpired(): Boolean {
        return false
    }


    override fun setLoginResultCallback(callback: LoginChannel.LoginResultCallback?) {
        // A request still running is cancelled and reported to its own callback before this one
        // starts.
        if (loginJob?.isActive == true) {
            loginJob?.cancel(null)
            finishWithError(SDK_CALLBACK_CODES.LOGIN_CANCEL, "Google login superseded by a new request")
        }
        loginListener = callback
        noCredentialFlag = false
        // A logout recorded here or in the stored logout status sends the user to the explicit
        // account chooser instead of silently auto-selecting the previous account.
        if (logoutRequested || UserDataStore.instance.logoutStatus) {
            LogUtils.d("loginWithGoogleOption, callLogout=$logoutRequested, logoutStatus=${UserDataStore.instance.logoutStatus}")
            logoutRequested = false
            startGoogleSignIn()
        } else {
            LogUtils.d("loginWithGoogleId")
            requestGoogleIdCredential()
        }
    }

    /**
     * Auto-select request: logs "platform_login" with SIGN_IN_AUTO, then suspends on
     * getCredential. Success goes to handleCredentialResponse. A missing credential falls through
     * to startGoogleSignIn; user cancellation maps to LOGIN_CANCEL and any other exception to
     * LOGIN_FAIL.
     */
    private fun requestGoogleIdCredential() {
        val beginTime = System.currentTimeMillis()
        BiLogger.logSdkEventWithParams(
            "platform_login",
            EventParams.channelCodeParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, SIGN_IN_AUTO)
        )
        // Filtering by authorized accounts is off, so every Google account on the device can be
        // offered; auto-select lets a single eligible account be picked without a chooser.
        val signInWithGoogleOption: GetGoogleIdOption =
            GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false)
                .setServerClientId(GameConfig.manifestConfig.googleWebClientID)
                .setAutoSelectEnabled(true).build()
        val request: GetCredentialRequest =
            GetCredentialRequest.Builder().addCredentialOption(signInWithGoogleOption).build()
        // Registered before the request starts so that a resume of the game activity while the
        // credential UI is showing is seen.
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallback)
        loginJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                val result = credentialManager.getCredential(activity, request)
                handleCredentialResponse(result, SIGN_IN_AUTO, beginTime)
            } catch (e: GetCredentialException) {
                val errorMsg = "type:${e.type} error:${e.errorMessage}"
                LogUtils.d(errorMsg)
                BiLogger.logSdkEventWithParams(
                    "platform_login_fail",
                    EventParams.loginTimeCodeMessageParams(
                        ChannelType.LOGIN_GOOGLE_PLAY.channelId,
                        System.currentTimeMillis() - beginTime,
                        SIGN_IN_AUTO,
                        errorMsg
                    )
                )
                // The failure is still logged above, but the caller gets no error; the explicit
                // flow takes over with the same listener and reports instead.
                if (e.type == "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL") {
                    noCredentialFlag = true
                    // The job reference and the callback registration are dropped here because
                    // startGoogleSignIn registers the callback again and stores its own job.
                    loginJob = null
                    activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
                    startGoogleSignIn(3)
                } else {
                    // User cancellation is reported as LOGIN_CANCEL; every other failure type,
                    // including interrupted or unsupported requests, becomes LOGIN_FAIL.
                    val errorCode = if (e.type == "android.credentials.GetCredentialException.TYPE_USER_CANCELED") {
                        SDK_CALLBACK_CODES.LOGIN_CANCEL
                    } else {
                        SDK_CALLBACK_CODES.LOGIN_FAIL
                    }
                    finishWithError(errorCode, errorMsg)
                }
            }
        }
    }

    /**
     * Does not sign anything out with Credential Manager; it only marks the next login for the
     * explicit flow and calls the callback straight away.
     */
    override fun setLogoutCallback(callback: LoginChannel.LogoutCallback?) {
        logoutRequested = true
        callback?.onLogout()
    }

    /**
     * Explicit "Sign in with Google" request. The type argument is logged in every event and
     * passed to handleCredentialResponse; the no-credential fallback passes 3 instead of the
     * default SIGN_IN.
     */
    private fun startGoogleSignIn(type: Int = SIGN_IN) {
        val beginTime = System.currentTimeMillis()
        BiLogger.logSdkEventWithParams(
            "platform_login",
            EventParams.channelCodeParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, type)
        )
        val googleIdOption: GetSignInWithGoogleOption =
            GetSignInWithGoogleOption.Builder(GameConfig.manifestConfig.googleWebClientID).build()
        val request: GetCredentialRequest =
            GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallback)
        loginJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                val result = credentialManager.getCredential(activity, request)
                handleCredentialResponse(result, type, beginTime)
            } catch (e: GetCredentialException) {
                val errorMsg = "type:${e.type} error:${e.errorMessage}"
                LogUtils.d(errorMsg)
                val errorCode = if (e.type == "android.credentials.GetCredentialException.TYPE_USER_CANCELED") {
                    SDK_CALLBACK_CODES.LOGIN_CANCEL
                } else {
                    SDK_CALLBACK_CODES.LOGIN_FAIL
                }
                // The caller is notified before the failure event is logged, so the listener is
                // already cleared when the log runs.
                finishWithError(errorCode, errorMsg)
                BiLogger.logSdkEventWithParams(
                    "platform_login_fail",
                    EventParams.loginTimeCodeMessageParams(
                        ChannelType.LOGIN_GOOGLE_PLAY.channelId,
                        System.currentTimeMillis() - beginTime,
                        type,
                        errorMsg
                    )
                )
            }
        }
    }

    /**
     * Only a CustomCredential of the Google ID token type produces a success. A token that fails
     * to parse, or any other credential type, ends in LOGIN_FAIL with a message and a
     * "platform_login_fail" event.
     */
    private fun handleCredentialResponse(
        response: GetCredentialResponse,
        type: Int,
        beginTime: Long
    ) {
        val credential = response.credential
        if (credential is CustomCredential) {
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    val googleIdTokenCredential =
                        GoogleIdTokenCredential.createFrom(credential.data)

                    //封装loginResult
                    val resultInfo = hashMapOf<String, Any?>()
                    // The ID token is the field meant for server-side verification. user_id and
                    // both name parts are sent as empty strings, the account comes from the
                    // credential id and the display name fills user_name.
                    resultInfo["token"] = googleIdTokenCredential.idToken
                    resultInfo["user_id"] = ""
                    resultInfo["user_first_name"] = ""
                    resultInfo["user_last_name"] = ""
                    resultInfo["user_account"] = googleIdTokenCredential.id
                    resultInfo["user_name"] = googleIdTokenCredential.displayName
                    resultInfo["user_icon_url"] = googleIdTokenCredential.profilePictureUri.toString()
                    finishWithLoginResult(resultInfo)
                    BiLogger.logSdkEventWithParams(
                        "platform_login_success",
                        EventParams.loginTimeCodeParams(
                            ChannelType.LOGIN_GOOGLE_PLAY.channelId,
                            System.currentTimeMillis() - beginTime,
                            type
                        )
                    )
                } catch (e: GoogleIdTokenParsingException) {
                    LogUtils.e("Received an invalid google id token response", e)
                    // A missing exception message becomes an empty string in finishWithError.
                    finishWithError(SDK_CALLBACK_CODES.LOGIN_FAIL, e.message)
                    BiLogger.logSdkEventWithParams(
                        "platform_login_fail",
                        EventParams.loginTimeCodeMessageParams(
                            ChannelType.LOGIN_GOOGLE_PLAY.channelId,
                            System.currentTimeMillis() - beginTime,
                            type,
                            e.message
                        )
                    )
                }
            } else {
                LogUtils.e("Unexpected type of credential")
                finishWithError(SDK_CALLBACK_CODES.LOGIN_FAIL, "Unexpected type of credential")
                BiLogger.logSdkEventWithParams(
                    "platform_login_fail",
                    EventParams.loginTimeCodeMessageParams(
                        ChannelType.LOGIN_GOOGLE_PLAY.channelId,
                        System.currentTimeMillis() - beginTime,
                        type,
                        "Unexpected type of credential"
                    )
                )
            }
        } else {
            LogUtils.e("Unexpected type of credential")
            finishWithError(SDK_CALLBACK_CODES.LOGIN_FAIL, "Unexpected type of credential")
            BiLogger.logSdkEventWithParams(
                "platform_login_fail",
                EventParams.loginTimeCodeMessageParams(
                    ChannelType.LOGIN_GOOGLE_PLAY.channelId,
                    System.currentTimeMillis() - beginTime,
                    type,
                    "Unexpected type of credential"
                )
            )
        }
    }

    /**
     * Unregisters the lifecycle callback first, so no later resume can cancel or report a finished
     * request. Clearing the listener afterwards makes any further finish call a no-op for the
     * caller.
     */
    private fun finishWithLoginResult(result: HashMap<String, Any?>) {
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
        loginListener?.onLoginSuccess(ChannelType.LOGIN_GOOGLE_PLAY, result)
        loginListener = null
        loginJob = null
    }

    /**
     * Same teardown as finishWithLoginResult; a null message is passed on as an empty string.
     */
    private fun finishWithError(code: Int, error: String?) {
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
        loginListener?.onLoginFailure(ChannelType.LOGIN_GOOGLE_PLAY, code, error ?: "")
        loginListener = null
        loginJob = null
    }


}
