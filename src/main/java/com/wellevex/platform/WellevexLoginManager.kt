/*
 * Lets a host app run login: constructing the manager initializes the cache, login starts
 * LoginDelegateActivity for a result, and the host must pass its onActivityResult calls here so
 * the outcome reaches the LoginCallback. setLoginCallback must be called before login, which
 * otherwise throws. A RESULT_OK result gives onSuccess the user from the "user" extra, and any
 * other result code gives onFailure "login cancel". The other setters pass the BI listener, age
 * info and captcha switch on to shared singletons.
 */
package com.wellevex.platform

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import com.wellevex.platform.bean.AgeInfo
import com.wellevex.platform.bean.WellevexUser
import com.wellevex.platform.bi.BiLogger
import com.wellevex.platform.bi.WellevexBILogEventListener
import com.wellevex.platform.data.cache.CacheManager
import com.wellevex.platform.util.CaptchaHelper
import com.wellevex.platform.view.activity.LoginDelegateActivity
import com.safedk.android.utils.Logger

class WellevexLoginManager(
    private val context: Context
) {

    /**
     * There is only one callback, and setting it again replaces the earlier one.
     */
    private var loginCallback: LoginCallback? = null

    fun setLoginCallback(loginCallback: LoginCallback) {
        this.loginCallback = loginCallback
    }

    /**
     * 设置 BI 日志上报监听器
     *
     * @param listener WellevexBILogEventListener 监听器
     */
    fun setBILogEventListener(listener: WellevexBILogEventListener?) {
        BiLogger.getInstance().setListener(listener)
    }

    /**
     * 设置用户年龄信息
     *
     * @param ageInfo 用户年龄信息
     */
    fun setUserAgeInfo(ageInfo: AgeInfo) {
        CacheManager.getInstance().saveAgeInfo(ageInfo)
    }

    fun login(activity: Activity) {
        // This is checked before the activity starts, so a missing callback fails at once instead
        // of losing the result later.
        if (loginCallback == null) {
            throw IllegalArgumentException("LoginCallback must not be null.")
        }
        val intent = Intent(activity, LoginDelegateActivity::class.java)
        safedkActivityStartActivityForResult(activity, intent, REQUEST_CODE_OMNI_LOGIN_1001)
    }

    fun login(fragment: Fragment) {
        if (loginCallback == null) {
            throw IllegalArgumentException("LoginCallback must not be null.")
        }
        val intent = Intent(fragment.activity, LoginDelegateActivity::class.java)
        safedkFragmentStartActivityForResult(fragment, intent, REQUEST_CODE_OMNI_LOGIN_1001)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored, so the host can pass all of its results through here.
        if (requestCode == REQUEST_CODE_OMNI_LOGIN_1001) {
            if (resultCode == Activity.RESULT_OK) {
                // If data is null or the extra is missing, the user is null and is still passed to
                // onSuccess.
                val user = data?.getSerializableExtra(EXTRA_USER) as WellevexUser?
                loginCallback?.onSuccess(user)
            } else {
                // Every code other than RESULT_OK, including RESULT_CANCELED, is reported as a
                // cancel.
                loginCallback?.onFailure(LOGIN_CANCEL_MSG)
            }
        }
    }

    companion object {

        /**
         * Both login methods and onActivityResult share this code, so any host request using 1001
         * would be handled here as a login result.
         */
        private const val REQUEST_CODE_OMNI_LOGIN_1001 = 1001

        private const val EXTRA_USER = "user"
        private const val LOGIN_CANCEL_MSG = "login cancel"

        // Logs the call through SafeDK before starting the activity
        @JvmStatic
        fun safedkActivityStartActivityForResult(activity: Activity, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            // A null intent is logged and then skipped; the login methods in this class always
            // pass a non-null one.
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }

        // Logs the call through SafeDK before starting the activity
        @JvmStatic
        fun safedkFragmentStartActivityForResult(fragment: Fragment, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * This runs on every construction, before any method can be called, so the cache is
     * initialized before saveAgeInfo uses it.
     */
    init {
        CacheManager.getInstance().initialize(context.applicationContext)
    }

    /**
     * Enable or disable captcha.
     *
     * @param enable enable when true, disable when false
     */
    fun enableCaptcha(enable: Boolean) {
        // This is a global switch set on CaptchaHelper and is not tied to this instance.
        CaptchaHelper.setCaptchaEnabled(enable)
    }
}
