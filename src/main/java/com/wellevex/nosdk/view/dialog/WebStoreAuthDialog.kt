/*
 * Shows a full-screen, dimmed dialog that asks the user to authorize a web store login, with links
 * to the EULA and privacy policy in its text. Tapping login requests an auth token for the current
 * user through SdkApiRequests.authToken. The authInProgress flag blocks repeat requests until a
 * response arrives. A non-blank webAuthToken closes the dialog and is handed to authLoginCallback.
 * A blank token or a failed request clears the flag and shows a toast, leaving the dialog open.
 * Cancel closes the dialog and invokes cancelCallback, and back presses are ignored.
 */
package com.wellevex.nosdk.view.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.ToastUtils
import com.wellevex.common.utils.WindowUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject
import kotlin.math.roundToInt

class WebStoreAuthDialog(activity: Activity,
                         private val storeName: String?,
                         private val authLoginCallback: (String) -> Unit,
                         private val cancelCallback: (() -> Unit))
    : BaseDialog(activity, R.style.NosdkFullscreenDialog) {

    private var loadingDialog: LoadingDialog? = null
    // Is requesting the auth token.
    private var authInProgress = false

    init {
        enableHideSystemUI = true
        // Disable auto dismissed by back press
        setCancelable(false)
    }

    private fun requestAuthToken() {
        // The flag is set just before the request and cleared on every response path, so taps made
        // while waiting are dropped.
        if (authInProgress) {
            LogUtils.d("Ignore click auth, is getting auth token.")
            return
        }
        val user = UserDataStore.getInstance().getCurrentUser()
        // With no current user, nothing is requested and authInProgress stays false, so the user
        // can tap again later.
        if (user == null) {
            ToastUtils.showToast(mActivity, getString(R.string.n_sdk_network_error))
            LogUtils.d("request auth token failed, the user not login.")
            return
        }
        BiLogger.logSdkStep("agree_auth")
        authInProgress = true
        showLoading()
        BiLogger.logSdkStep("apply_authtoken")
        SdkApiRequests.authToken(user, "storeAuth",
            object : SdkApiRequests.ResultCallback {
                override fun onSuccess2(result: JSONObject?) {
                    BiLogger.logSdkStep("apply_authtoken_suc")
                    hideLoading()
                    // A null result gives null, and a missing key gives an empty string from
                    // optString, so both fall into the blank-token branch below.
                    val authToken = result?.optString("webAuthToken")
                    if (authToken.isNullOrBlank()) {
                        LogUtils.d("Request success, but the auth token is null or blank.")
                        authInProgress = false
                        ToastUtils.showToast(mActivity, getString(R.string.n_sdk_network_error))
                        return
                    }
                    // The dialog is dismissed and the flag cleared before the token goes to the
                    // caller; isNullOrBlank has already ruled out null, so the token passes as a
                    // non-null String.
                    dismiss()
                    authInProgress = false
                    // Transfer the auth token.
                    authLoginCallback.invoke(authToken)
                }

                // A failed request leaves the dialog open so the user can tap login again.
                override fun onFailure(code: Int, msg: String?) {
                    BiLogger.logSdkEventWithParams("apply_authtoken_fail",
                        EventParams.codeMessageParams(code, msg))
                    hideLoading()
                    authInProgress = false
                    ToastUtils.showToast(mActivity, getString(R.string.n_sdk_network_error))
                }
            })
    }

    private fun showLoading() {
        if (loadingDialog == null) {
            // The spinner is non-cancelable so it cannot be dismissed while a request is pending;
            // because hideLoading drops the reference, each request builds a new one.
            loadingDialog = LoadingDialog(mActivity).apply {
                setCancelable(false)
            }
        }
        loadingDialog?.show()
    }

    private fun initView() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        // storeName replaces a fixed token inside the title string, and if the string lacks that
        // token, the title is shown unchanged.
        if (storeName.isNullOrBlank()) {
            tvTitle.text = getString(R.string.n_sdk_web_store_dialog_title)
        } else {
            tvTitle.text = getString(R.string.n_sdk_web_store_dialog_title)
                    .replace("Wellevex163", storeName)
        }

        val btnLogin = findViewById<TextView>(R.id.tv_login)
        btnLogin.text = getString(R.string.n_sdk_web_store_dialog_login_button)
        btnLogin.setOnClickListener(::onLoginClick)

        val tvContent = findViewById<TextView>(R.id.tv_content)
        // Turn the EULA and privacy policy names in the content into links
        val content = getString(R.string.n_sdk_web_store_dialog_content)
        val visitEUAL = "<a href='https://store.example/protocol?article=eula'>" +
                getString(R.string.n_sdk_web_store_eula) + "</a>"
        val visitPrivacy = "<a href='https://store.example/protocol?article=privacypolicy'>" +
                getString(R.string.n_sdk_web_store_privacy) + "</a>"
        // Only exact matches of the localized EULA and privacy names inside the content become
        // links; if the content does not contain them, no link is added.
        val msg = content
                .replace(getString(R.string.n_sdk_web_store_eula), visitEUAL)
                .replace(getString(R.string.n_sdk_web_store_privacy), visitPrivacy)
        tvContent.text = Html.fromHtml(msg)
        // fromHtml turns the anchors into URL spans, and LinkMovementMethod is what makes those
        // spans respond to taps.
        tvContent.movementMethod = LinkMovementMethod.getInstance()

        val btnCancel = findViewById<TextView>(R.id.tv_cancel)
        btnCancel.text = getString(R.string.n_sdk_cancel)
        btnCancel.setOnClickListener(::onCancelClick)
    }

    private fun initWindow() {
        val attrs = window?.attributes
        attrs?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attrs?.height = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = attrs

        val colorDrawable = ColorDrawable(Color.BLACK)
        // The value is 255 × 60 / 100f = 153.0, which rounds to 153, giving a black background at
        // 60% opacity.
        colorDrawable.alpha = (255 * 60 / 100f).roundToInt()
        window?.setBackgroundDrawable(colorDrawable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.n_sdk_dialog_web_store_auth)
        initWindow()
        initView()
        // Called after setContentView so that the window's decor view already exists when the
        // system bars are hidden.
        WindowUtils.hideSystemUI(window)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Focus gain is forwarded to the host activity so that its own focus handling runs
            // while this dialog is in front.
            mActivity.onWindowFocusChanged(true)
        }
    }

    private fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun onCancelClick(v: View) {
        // The dialog is dismissed before cancelCallback runs, so the callback sees it already
        // closed.
        dismiss()
        cancelCallback.invoke()
    }

    private fun onLoginClick(v: View) {
        requestAuthToken()
    }
}
