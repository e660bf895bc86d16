/*
 * Supplies identifiers for ad-revenue logging. The UDID is fetched asynchronously through
 * UDIDUtils. The account id comes from OmniSdkApiManager, which is called only when that class is
 * present.
 */
package com.wellevex.ad.log

import android.content.Context

import com.wellevex.ad.utils.ClassCheckUtils
import com.wellevex.common.utils.UDIDUtils
import com.wellevex.nosdk.OmniSdkApiManager

internal object DeviceInfoManager {
    /**
     * Evaluated once when the object initializes; when false, sdkAccountId returns an empty string
     * without calling OmniSdkApiManager.
     */
    private val omniSdkLibExist = ClassCheckUtils.classIsExist("com.wellevex.nosdk.OmniSdkApiManager")
    private var sdkUDID: String? = ""
    fun getUDID(context: Context, callback: (String) -> Unit) {
        UDIDUtils.getUDID(context) {
            callback.invoke(it)
        }
    }

    val sdkAccountId: String get() {
        if (!omniSdkLibExist) return ""
        val userInfo = OmniSdkApiManager.getUserInfo() ?: return ""
        return userInfo.accountId
    }
}
