/*
 * Relays a friends query outcome to the wrapped callback, posting success and failure separately
 * through ThreadHelper.postGameMainThread; a null delegate turns each posted block into a no-op.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.FacebookUser
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback

/**
 * 把 [SdkQueryFacebookFriendsCallback.onResult]/[onFailure] 投到 Game main。
 */
internal class MainThreadFriendsCallback(
    private val delegate: SdkQueryFacebookFriendsCallback?,
) : SdkQueryFacebookFriendsCallback {

    /**
     * The list, user id and isHead flag are captured together and passed on unchanged, so the
     * delegate sees them as one result.
     */
    override fun onResult(list: List<FacebookUser>?, fb_user_id: String?, isHead: Boolean) {
        ThreadHelper.postGameMainThread { delegate?.onResult(list, fb_user_id, isHead) }
    }

    override fun onFailure(errorCode: Int, errorMsg: String?) {
        ThreadHelper.postGameMainThread { delegate?.onFailure(errorCode, errorMsg) }
    }
}
