/*
 * Handles the server's answer to one user's age upload. Success marks that account as uploaded in
 * UserDataStore. Failure only logs and leaves the flag unset, so a later login can upload again.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

/**
 * 上传年龄信息的结果：成功后记下该账号已上传，下次登录不再上传
 */
class AgeInfoUploadCallback(private val user: User) : SdkApiRequests.ResultCallback {
    override fun onSuccess2(data: JSONObject?) {
        LogUtils.d("上传年龄信息成功")
        UserDataStore.getInstance().setUploadedAgeState(user.accountId)
    }

    override fun onFailure(status: Int, msg: String?) {
        LogUtils.e("上传年龄信息失败，下次登录再上传：$msg")
    }
}
