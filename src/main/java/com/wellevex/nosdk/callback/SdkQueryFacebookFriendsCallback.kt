package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.FacebookUser

/**
 * One page of the Facebook friends list; [after] is the cursor of the next page.
 */
interface SdkQueryFacebookFriendsCallback {
    fun onResult(friends: List<FacebookUser>?, after: String?, hasMore: Boolean)
    fun onFailure(code: Int, message: String?)
}
