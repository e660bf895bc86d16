/*
 * Turns the login screen's callback into an activity result. It registers itself with
 * LoginManager2, starts WellevexLoginActivity, then finishes with RESULT_OK plus the user, or with
 * RESULT_CANCELED. The callback is cleared in onDestroy.
 */
package com.wellevex.platform.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.wellevex.platform.LoginCallback
import com.wellevex.platform.LoginManager2
import com.wellevex.platform.bean.WellevexUser
import com.safedk.android.utils.Logger

class LoginDelegateActivity : Activity(), LoginCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the login screen starts so any result it reports reaches this
        // activity.
        LoginManager2.instance.setCallback(this)
        safedkStartActivity(this, Intent(this, WellevexLoginActivity::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sets the shared callback to null whichever object holds it, so this must not run while
        // another callback is in use.
        LoginManager2.instance.setCallback(null)
    }

    override fun onSuccess(user: WellevexUser?) {
        val data = Intent()
        // Callers read the user from the "user" extra.
        data.putExtra("user", user)
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onFailure(errorMessage: String?) {
        // The error message is dropped; the caller only sees RESULT_CANCELED.
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        // Logs the call, then starts the activity; a null intent is ignored.
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
