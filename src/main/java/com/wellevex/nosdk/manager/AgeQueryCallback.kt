/*
 * Takes the age query result and, only when the response says isAdult, writes the age, type 2 and
 * rating MA into the given item and saves it; any other outcome is only logged.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.net.SdkApiRequests
import org.json.JSONObject

/**
 * 处理查询年龄信息的结果
 */
class AgeQueryCallback(
    private val item: AgeGateItem
) : SdkApiRequests.ResultCallback {
    override fun onSuccess2(data: JSONObject?) {
        LogUtils.d("查询年龄信息成功，本地记录下来")
        try {
            data?.run {
                // optBoolean returns false for a missing key, so a response without the flag
                // counts as not adult.
                if (optBoolean("isAdult")) {
                    item.age = optString("age")
                    item.type = 2
                    item.ageRating = "MA"
                    UserDataStore.getInstance().saveAgeGateItem(item)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFailure(code: Int, message: String?) {
        LogUtils.e("查询年龄信息失败，下次登录再判断$message")
    }
}
