package com.wellevex.ad.platform.protocol

import android.content.Context
import com.wellevex.ad.bean.RemoteAdValueConfig
import com.wellevex.ad.listener.OnCallback
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.SpUtils

/**
 * The end of the user ad value warm-up: once one of the ads of list has filled, the warm-up is marked
 * done (it runs once per install) and the caller's callback gets the user's value level.
 */
class AdValueOnSuccessCallback(
    private val context: Context,
    private val list: List<RemoteAdValueConfig>,
    private val mediation: String,
    private val onCallback: OnCallback<Any>?,
) : OnCallback<Int> {

    override fun onSuccess(data: Int?) {
        LogUtils.d("$mediation, fetch user adValue done, ${list.size} ads, adValue = $data")
        SpUtils.putBoolean(context, UserAdValueManager.USER_AD_VALUE_FLAG, true)
        onCallback?.onSuccess(data)
    }

    override fun onFailed(code: Int, msg: String) {
        onCallback?.onFailed(code, msg)
    }
}
