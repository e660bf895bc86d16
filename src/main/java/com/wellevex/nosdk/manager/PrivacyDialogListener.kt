/*
 * Handles agreement in the SDK privacy dialog. It copies the mail-allow choices from the dialog's
 * bean into the pop box. If the stored age-gate item has type 3, it shows a second confirmation
 * first; otherwise it goes on at once. Every path logs privacy_end with an action code, then calls
 * runPrivacyFlow and finally the success runnable. So the caller's continuation waits for the
 * second-dialog choice when there is one.
 */
package com.wellevex.nosdk.manager

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.R
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.callback.OnAgreePrivacyListener
import com.wellevex.nosdk.data.UserDataStore

class PrivacyDialogListener(
    private val popBox: PopBoxBean,
    private val manager: LoginManager2,
    private val user: User,
    private val successRunnable: Runnable
) : OnAgreePrivacyListener {

    override fun onAgree(bean: PopBoxBean?) {
        // A null bean resets both choices to 0 rather than keeping the pop box's earlier values.
        popBox.showMailAllow = bean?.showMailAllow ?: 0
        popBox.defaultMailAllow = bean?.defaultMailAllow ?: 0
        // Action codes logged: 1 when no second dialog is shown, 2 for Confirm, 3 for No thanks.
        val holder = holder@{ action: Int ->
            BiLogger.logSdkEventWithParams(
                "privacy_end",
                EventParams.privacyClickParams(popBox.subType, action)
            )
        }

        //判断是否是预成年，如果是则需要进行二次确认
        val itemBean = UserDataStore.getInstance().ageGateItem
        // The null check smart-casts itemBean, so the Confirm handler can change it directly.
        if (itemBean != null && itemBean.type == 3) {
            LogUtils.d("是预成年，需要进行二次弹框")
            AlertDialog.Builder(manager.activity, R.style.NosdkTipsDialogTheme)
                .setMessage("Under CCPA, please double confirm that you agree your info will be processed by Example Studio and third parties for analytic and advertising purpose.")
                .setNegativeButton("No thanks") { di: DialogInterface, _: Int ->
                    holder.invoke(3)
                    di.dismiss()
                    LogUtils.d("年龄状态不改变")
                    //年龄信息不改变
                    manager.runPrivacyFlow(user, popBox)
                    successRunnable.run()
                }
                .setPositiveButton("Confirm") { di: DialogInterface, _: Int ->
                    holder.invoke(2)
                    di.dismiss()
                    LogUtils.d("年龄状态改成成年")
                    //改成成年
                    itemBean.type = 2
                    UserDataStore.getInstance().saveAgeGateItem(itemBean)
                    manager.runPrivacyFlow(user, popBox)
                    successRunnable.run()
                }
                .setCancelable(false)
                .show()
        } else {
            holder.invoke(1)
            LogUtils.d("不是预成年，不需要进行二次弹框")
            manager.runPrivacyFlow(user, popBox)
            successRunnable.run()
        }
    }
}
