package com.wellevex.ad.platform.max

import android.content.Context
import com.wellevex.ad.net.RequestCallback
import com.wellevex.ad.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import org.json.JSONObject

/**
 * The user's ad segments from the server, kept for the segment collection that the next MAX
 * initialization is given.
 */
class AdsTagsRequestCallback(private val context: Context, private val manager: MaxAdsManager) : RequestCallback {

    override fun onSuccess(data: JSONObject?) {
        val segments = data?.optJSONObject("segments") ?: JSONObject()
        LogUtils.d("Max asyncUpdateUserAdsTags success, segments = $segments")
        SpUtils.putString(context, "max_segments_config_key", segments.toString())
    }

    override fun onFailure(code: Int, msg: String) {
        LogUtils.e("Max asyncUpdateUserAdsTags failed, code = $code, msg = $msg")
    }
}
