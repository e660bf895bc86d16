/*
 * Decides whether the user counts as an adult and reports the answer once through
 * AgeCheckCallback, or as a suspend result. A saved AgeGateItem answers at once. Otherwise,
 * configured age ranges are shown in a dialog that cannot be cancelled, and the confirmed choice
 * is saved and reported. With no configuration, the user is treated as an adult.
 */
package com.wellevex.nosdk.utils

import android.app.Activity
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.AgeGateItem
import com.wellevex.nosdk.config.SdkConfigStore
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.view.dialog.AgeGateDialog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AgeGateChecker {
    companion object {
        fun checkAgeGate(activity: Activity, onCheckResultListener: AgeCheckCallback) {
            // A cached answer wins, so the dialog is shown at most until a choice has been saved
            // once.
            UserDataStore.getInstance().ageGateItem?.let { item ->
                LogUtils.d("年龄信息本地缓存不为空：${item.toJson()}")
                onCheckResultListener.onResult(item.isAdult)
                return
            }

            val ageGateItems = SdkConfigStore.ageGateItems
            if (!ageGateItems.isNullOrEmpty()) {
                LogUtils.d("初始化返回的年龄段配置不为空，需要弹框供用户选择")

                val dialog = AgeGateDialog(activity, ageGateItems)
                // The user cannot dismiss the dialog without choosing, so the only path that calls
                // the callback is confirm.
                dialog.setCancelable(false)
                dialog.setSelectListener(object : AgeGateDialog.SelectListener {
                    override fun onSelect(index: Int, item: AgeGateItem?) {
                        BiLogger.logSdkEventWithParams("age_gate_select", EventParams.ageGateParams(item))
                    }
                })
                dialog.setOnConfirmListener { item ->
                    //点击弹窗确认按钮，触发事件
                    BiLogger.logSdkEventWithParams("age_gate_end", EventParams.ageGateParams(item))
                    // The item is saved before the callback runs, so a later check made from
                    // inside the callback already hits the cache.
                    UserDataStore.getInstance().ageGateItem = item
                    UserDataStore.getInstance().commit()
                    onCheckResultListener.onResult(item.isAdult)
                }

                dialog.show()
                BiLogger.logSdkStep("age_gate_start")
            } else {
                // No item is stored here, so the next call reads the configuration again and may
                // still show the dialog.
                LogUtils.d("初始化返回的年龄段配置为空，不需要显示，用户状态为UNKNOWN,当成年处理")
                UserDataStore.getInstance().commit()
                onCheckResultListener.onResult(true)
            }
        }

        /**
         * The coroutine stays suspended until the user confirms in the dialog. A cached answer or
         * an empty configuration resumes it at once.
         */
        suspend fun checkAgeSuspend(activity: Activity): Boolean {
            return suspendCoroutine { continuation ->
                checkAgeGate(activity, object : AgeCheckCallback {
                    override fun onResult(isAdult: Boolean) {
                        continuation.resume(isAdult)
                    }
                })
            }
        }
    }

    interface AgeCheckCallback {
        fun onResult(isAdult: Boolean)
    }
}
