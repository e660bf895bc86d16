/*
 * Logs the outcome of a push account registration request under the FcmPushSdk tag at error level,
 * whether it succeeds or fails, and does nothing else.
 */
package com.wellevex.push.manager

import android.util.Log
import org.json.JSONObject

class RegisterAccountCallback : PushRequestManager.PushCallback {
    override fun onSuccess(data: JSONObject?) {
        Log.e("FcmPushSdk", "registerPushAccountId#success, data = $data")
    }

    override fun onFailure(code: Int, desc: String) {
        Log.e("FcmPushSdk", "registerPushAccountId#onFailure, code=$code, desc=$desc")
    }

}
