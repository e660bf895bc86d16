/*
 * Decides how a privacy pop box is handled after login. If a stored record matches this account,
 * box type, subtype and version, the saved forbid flag is restored and the privacy flow runs with
 * false as its third argument, with no UI. Otherwise a game-defined privacy setting hands the box
 * to the game through manager.gamePrivacyBean. If neither applies, the SDK PrivacyDialog is shown
 * and PrivacyDialogListener finishes the flow. successRunnable runs at once in the first two cases
 * but only after agreement in the dialog case.
 */
package com.wellevex.nosdk.manager

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.analytics.BiLogger
import com.wellevex.nosdk.analytics.EventParams
import com.wellevex.nosdk.bean.PopBoxBean
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.database.SdkDatabaseHolder
import com.wellevex.nosdk.view.dialog.PrivacyDialog

suspend fun showPrivacyPopup(
    user: User,
    popBox: PopBoxBean,
    manager: LoginManager2,
    successRunnable: Runnable
) {
    LogUtils.d("Show pp dialog.")
    //判断是否历史同意过隐私协议
    val record =
        SdkDatabaseHolder.getDatabase()?.extraDao()?.querySetting(
            user.accountId,
            popBox.boxType,
            popBox.subType,
            popBox.version
        )
    if (record != null) {
        // Only 1 maps to true; any other stored value gives false.
        popBox.isForbidUploadAllowSell = record.forbidUploadAllowSell == 1
        LogUtils.d("This user(${user.accountId}) had click the popBox. $record")
        manager.runPrivacyFlow(user, popBox, false)
        successRunnable.run()
    } else {
        if (GameConfig.useGameDefinePrivacy) {
            LogUtils.d("Game open define privacy, use game privacy view.")
            manager.gamePrivacyBean = popBox
            successRunnable.run()
        } else {
            //使用sdk隐私弹框
            LogUtils.d("Use sdk privacy view.")
            val privacyDialog = PrivacyDialog(manager.activity)
            // In the TaiWan build a copy with subType 3 is shown, and the caller's popBox is left
            // as it was; the listener and both analytics events still use the original popBox and
            // its subtype.
            val bean = if (GameConfig.isTaiWanSdk) {
                LogUtils.d("It's TaiWanSdk, change the popBoxBean subType => SUB_TYPE_PRIVACY_NORMAL")
                // The copy is field by field, so any PopBoxBean field not listed here keeps its
                // default in the bean that is shown.
                PopBoxBean().apply {
                    this.boxType = popBox.boxType
                    this.version = popBox.version
                    this.isExist = popBox.isExist
                    this.subType = 3
                    this.showMailAllow = popBox.showMailAllow
                    this.defaultMailAllow = popBox.defaultMailAllow
                    this.isForbidUploadAllowSell = popBox.isForbidUploadAllowSell
                    this.url_1 = popBox.url_1
                    this.url_2 = popBox.url_2
                }
            } else {
                popBox
            }
            privacyDialog.setPopBoxBean(bean)
            privacyDialog.setOnAgreePrivacyListener(
                PrivacyDialogListener(
                    popBox,
                    manager,
                    user,
                    successRunnable
                )
            )
            BiLogger.logSdkEventWithParams(
                "privacy_start",
                EventParams.privacyTypeParams(popBox.subType)
            )
            privacyDialog.show()
            //通知隐私页面已显示
            val listener = manager.privacyViewListener
            listener?.onCallback(null)
        }
    }
}
