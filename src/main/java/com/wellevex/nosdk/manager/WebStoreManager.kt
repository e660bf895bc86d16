/*
 * Handles the omniwebstore deep link that asks the player to authorize a web store. handleIntent
 * routes the /auth path to handleAuthLogin. That method accepts only an https URL whose host
 * matches the game's domain whitelist. It then either shows WebStoreAuthDialog or, when nobody is
 * logged in, keeps the request in memory for resumeAuth to pick up. The pending fields and the
 * dialog flag are shared object state, so at most one request waits and at most one dialog is open
 * at a time. Failures are logged as auth_open_fail with type code 1 for domain, 2 for expired and
 * 3 for a bad URL.
 */
package com.wellevex.nosdk.manager

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.view.dialog.WebStoreAuthDialog

object WebStoreManager {

    /**
     * Cleared only by the dialog's dismiss listener.
     */
    private var authDialogShowing = false
    /**
     * Non-blank means a request arrived before login. A newer request replaces an older one.
     */
    private var pendingRedirectUri = ""
    /**
     * Only meaningful while a request is pending; handleAuthLogin resets it each time it stores
     * one.
     */
    private var authStartMillis = System.currentTimeMillis()
    private var pendingTitle: String? = null

    @JvmStatic
    fun handleIntent(activity: Activity?, intent: Intent?) {
        val uri = intent?.data
        LogUtils.d("WebStoreManager handle intent, scheme=${uri?.scheme}")
        // Any other scheme, or any path other than /auth, is ignored without logging an event.
        if (uri == null || uri.scheme != "omniwebstore") return
        val path = uri.path
        LogUtils.d("WebStoreManager, path=${uri.path}")
        when (path) {
            "/auth" -> {
                BiLogger.logSdkEventWithParams("auth_act", EventParams.typeParams("web_store"))
                handleAuthLogin(activity, uri)
            }
        }
    }

    @JvmStatic
    fun resumeAuth(activity: Activity?) {
        // With nothing pending this does nothing, so it can be called freely.
        if (pendingRedirectUri.isBlank()) return
        // Counted in whole seconds, truncated. A request 180.9 s old gives 180 and is still
        // accepted, while 181 s counts as expired.
        val elapsed = (System.currentTimeMillis() - authStartMillis) / 1000
        if (elapsed > 180) {
            BiLogger.logSdkEventWithParams("auth_open_fail", EventParams.typeCodeParams("web_store",
                    2, elapsed.toString()))
            LogUtils.d("WebStoreManager, The webStore auth is expired.")
            pendingRedirectUri = ""
        } else {
            val redirectUri = pendingRedirectUri
            // The request is used up before the switch check, so a closed switch drops it rather
            // than keeping it for later.
            pendingRedirectUri = ""
            val title = pendingTitle
            pendingTitle = null
            if (SdkConfigStore.webStoreAuthSwitch == 0) {
                LogUtils.d("WebStoreManager, the webStoreAuthSwitch is close.")
                return
            }
            showAuthDialog(activity, redirectUri, title)
        }
    }

    private fun handleAuthLogin(activity: Activity?, uri: Uri) {
        LogUtils.d("WebStoreManager auth login.")
        val redirectUri = uri.getQueryParameter("redirect_uri") ?: ""
        // Checked before the whitelist, so a non-https or malformed value never reaches host
        // parsing. A missing parameter becomes empty and fails here.
        if (!Patterns.WEB_URL.matcher(redirectUri).matches() ||
                !redirectUri.startsWith("https://", ignoreCase = true)) {
            BiLogger.logSdkEventWithParams("auth_open_fail", EventParams.typeCodeParams("web_store",
                    3, redirectUri))
            return
        }
        if (!isWhitelistedDomain(redirectUri)) {
            BiLogger.logSdkEventWithParams("auth_open_fail", EventParams.typeCodeParams("web_store",
                    1, redirectUri))
            LogUtils.d("WebStoreManager, The redirectUri domain is not in whitelist.")
            return
        }
        LogUtils.d("The redirectUri domain is in whitelist.")
        val title = uri.getQueryParameter("web_auth_title")
        // Without a logged-in user the request is only stored, not shown. When a user exists, any
        // stored request is left untouched.
        if (UserDataStore.getInstance().loginUser == null) {
            LogUtils.d("WebStoreManager, The user not login.Add the webStore auth flag in memory.")
            pendingRedirectUri = redirectUri
            authStartMillis = System.currentTimeMillis()
            pendingTitle = title
        } else if (SdkConfigStore.webStoreAuthSwitch == 0) {
            LogUtils.d("WebStoreManager, the webStoreAuthSwitch is close.")
        } else {
            showAuthDialog(activity, redirectUri, title)
        }
    }

    private fun isWhitelistedDomain(redirectUri: String): Boolean {
        LogUtils.d("WebStoreManager, redirectUri = $redirectUri")
        if (redirectUri.isBlank()) return false
        var host = ""
        try {
            // A parse error leaves the host empty, and an empty host never matches.
            host = Uri.parse(redirectUri).host ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LogUtils.d("Host = $host")
        var isWhiteDomain = false
        // Every entry is tried and one match is enough. An empty whitelist rejects everything.
        for (domain in GameConfig.webStoreAuthDomainWhitelist) {
            if (isHostInDomain(host, domain)) {
                isWhiteDomain = true
            }
        }
        return isWhiteDomain
    }

    private fun isHostInDomain(host: String, domain: String): Boolean {
        if (host.isEmpty() || domain.isEmpty()) return false
        // A leading dot means subdomains only: .y.z matches a.y.z but not y.z. Without the dot,
        // y.z matches y.z and a.y.z but not ay.z, because the suffix check includes the dot.
        if (domain.startsWith(".")) return host.endsWith(domain, ignoreCase = true)
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }

    private fun showAuthDialog(activity: Activity?, redirectUri: String, title: String?) {
        if (activity == null || activity.isFinishing) {
            LogUtils.d("WebStoreManager, showAuthDialog fail, the activity is null or finish.")
            return
        }
        if (authDialogShowing) {
            LogUtils.d("WebStoreManager, webStoreAuthDialog is showing.")
            return
        }

        BiLogger.logSdkStep("auth_open")
        val appCtx = activity.applicationContext
        // The first callback receives an access token and opens the redirect URI with access_token
        // and game_id appended, using & when it already has a query. The second callback opens the
        // redirect URI unchanged. Both use the application context, not the activity.
        val dialog = WebStoreAuthDialog(activity, title, { accessToken ->
            val link = if (redirectUri.contains("?")) {
                "$redirectUri&access_token=$accessToken&game_id=${GameConfig.gameId}"
            } else {
                "$redirectUri?access_token=$accessToken&game_id=${GameConfig.gameId}"
            }
            BiLogger.logSdkEventWithParams("auth_suc", EventParams.urlParams(link))
            AppUtils.goToOutsideWeb(appCtx, link)
        }, {
            BiLogger.logSdkStep("close_auth")
            AppUtils.goToOutsideWeb(appCtx, redirectUri)
        })
        dialog.setOnDismissListener(DialogInterface.OnDismissListener(this::onAuthDialogDismissed))
        // Set before show, so any request that arrives while the dialog is up is refused.
        authDialogShowing = true
        dialog.show()
    }

    private fun onAuthDialogDismissed(di: DialogInterface) {
        authDialogShowing = false
    }

}
